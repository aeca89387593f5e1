/*
 * Contract for registering named functions and looking them up by name.
 */
package mirevel.engine.tags.container;

import mirevel.engine.context.IFunction;
import mirevel.engine.tags.action.Function;

public interface IFunctionProvider {
	public IFunction getFunction(String name);
	public void addFunction(Function f);
}
