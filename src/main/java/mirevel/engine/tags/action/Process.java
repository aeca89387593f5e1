/*
 * Runs its child actions as a named process; a return ends it quietly, and other runtime errors
 * are logged and rethrown to the caller.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;
import mirevel.engine.tags.control.TdReturnException;

public class Process extends ContainerAction implements Runnable {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		try {
			runChilds();
		} catch (TdReturnException e) {
			Log.info("执行  [return]");
		} catch (RuntimeException e) {
			Log.error(e, "执行process出错!");
			throw e; // re-throw
		}
	}

	@Override
	public String toString() {
		return "Process [" + name + "]";
	}

}
