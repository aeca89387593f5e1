/*
 * Runs a function described by arrays of parameter names, types, return types and exceptions.
 */
package mirevel.engine.context;

/**
 * 所有功能函数的抽象接口
 *
 */
public interface IFunction {
	
	public void run(String[] paramNames, String[] paramTypes, 
			String[] returnTypes, String[] exceptions);

}
