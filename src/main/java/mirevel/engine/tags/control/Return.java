/*
 * Throws one shared TdReturnException, which none of Foreach, Loop, While, If or Switch catch.
 */
package mirevel.engine.tags.control;

public class Return implements Runnable {

	final static RuntimeException e = new TdReturnException();
	@Override
	public void run() {
		throw e;
	}

	@Override
	public String toString() {
		return "Return";
	}
}
