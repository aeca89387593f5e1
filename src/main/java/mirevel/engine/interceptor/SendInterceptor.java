/*
 * Closes the current output from BS, then calls the target, returning its result or null when no
 * target is set.
 */
package mirevel.engine.interceptor;

import java.util.concurrent.Callable;

import mirevel.engine.context.BS;
import mirevel.interceptor.Interceptor;

/**
 * 用于关闭发送数据的流对象
 */
public class SendInterceptor implements Interceptor {
	private Callable target;

	@Override
	public Object call() throws Exception {
		BS.peekOutput().close();
		return target == null ? null : target.call();
	}

	public void setTarget(Callable target) {
		this.target = target;
	}

}
