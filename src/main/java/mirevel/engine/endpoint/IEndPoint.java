/*
 * Endpoint that is given its Callable target and an Executor through setters.
 */
package mirevel.engine.endpoint;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public interface IEndPoint {

	public void setTarget(Callable target);
	
	public void setExecutor(Executor executor);
}
