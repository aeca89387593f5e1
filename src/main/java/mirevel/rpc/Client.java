/*
 * Contract for a remote connection that hands out interface proxies and is closed when no longer
 * needed.
 */
package mirevel.rpc;

import java.io.IOException;

public interface Client {

	/** 按接口生成远程调用的代理 */
	<T> T proxy(Class<T> type);

	void close() throws IOException;
}
