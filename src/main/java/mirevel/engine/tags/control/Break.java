/*
 * Throws one shared TdBreakException, which Foreach, Loop, While and Switch catch to stop early.
 */
package mirevel.engine.tags.control;

public class Break implements Runnable {
	private static final RuntimeException e = new TdBreakException();

	@Override
	public void run() {
		throw e;
	}

	@Override
	public String toString() {
		return "Break";
	}

}
