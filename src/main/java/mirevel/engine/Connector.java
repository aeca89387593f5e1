/*
 * Endpoint driven by a separate connector interceptor. init chains connector to interceptor to
 * this endpoint, or connector straight to this when there is no interceptor, so init must run
 * before run.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import mirevel.interceptor.Interceptor;

public class Connector extends EndPoint implements Runnable {
	private Interceptor connector;

	public void setConnector(Interceptor connector) {
		this.connector = connector;
	}

	@Override
	public void init() {
		super.init();
		if (interceptor != null) {
			interceptor.setTarget(this);
			connector.setTarget(interceptor);
		} else
			connector.setTarget(this);
	}

	@Override
	public void run() {
		try {
			connector.call();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

}
