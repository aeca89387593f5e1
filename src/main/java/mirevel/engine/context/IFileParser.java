/*
 * Callback for setup that needs every file to be parsed first.
 */
package mirevel.engine.context;

public interface IFileParser {

	/**
	 * 所有的文件已经解析，并且可以进行初始化操作
	 */
	public void loadAfter();
}
