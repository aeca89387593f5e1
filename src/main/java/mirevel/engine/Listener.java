/*
 * Endpoint placed behind an external IEndPoint on init: the endpoint targets the interceptor,
 * which targets this listener, or targets this listener directly when there is no interceptor.
 */
package mirevel.engine;

import java.util.concurrent.Callable;

import mirevel.engine.endpoint.IEndPoint;

public class Listener extends EndPoint implements Callable {

	private IEndPoint endpoint;

	public void setListener(IEndPoint endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	public void init() {
		super.init();
		if (interceptor != null) {
			interceptor.setTarget(this);
			endpoint.setTarget(interceptor);
		} else
			endpoint.setTarget(this);
	}

	
}
