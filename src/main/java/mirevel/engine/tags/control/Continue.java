/*
 * Throws one shared TdContinueException; Foreach, Loop and While catch it and move on to the next
 * pass.
 */
package mirevel.engine.tags.control;

public class Continue implements Runnable {

	private static final RuntimeException e = new TdContinueException();

	@Override
	public void run() {
		throw e;
	}

	@Override
	public String toString() {
		return "Continue";
	}
}
