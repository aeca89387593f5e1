/*
 * Runs a Runnable wired in apart from the connector name. run throws TdTextException naming the
 * connector when nothing was wired.
 */
package mirevel.engine.tags.container;

import mirevel.exception.TdTextException;

/**
 * 调用渠道中声明的调用器(connector)
 */
public class CallConnector implements Runnable {
	private String connector;
	private Runnable runnable;

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void run() {
		// A missing connector shows up only when run is called.
		if (runnable == null)
			throw new TdTextException("没有找到调用器[%s]", connector);
		runnable.run();
	}

	@Override
	public String toString() {
		return "CallConnector [connector=" + connector + "]";
	}
}
