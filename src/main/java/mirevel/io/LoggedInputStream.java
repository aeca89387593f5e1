/*
 * Passes reads through to the wrapped stream and copies every byte read into a buffer. On the
 * first close it logs the bytes, their count and the message id under the time taken at
 * construction, then clears the buffer. Later closes still close the wrapped stream but log
 * nothing.
 */
package mirevel.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

public final class LoggedInputStream extends FilterInputStream {

	private final ILog logger;
	private final TdByteBuffer cache;
	private boolean open = true;

	private String prefix = null;
	private final long timeStamp;

	public LoggedInputStream(ILog logger, InputStream in) {
		this(logger, in, null);
	}

	public LoggedInputStream(ILog logger, InputStream in, String prefix) {
		super(in);
		this.logger = logger;
		this.prefix = prefix;
		this.cache = new TdByteBuffer(1024);
		this.timeStamp = System.currentTimeMillis();
	}

	@Override
	public int read() throws IOException {
		int c = in.read();
		// -1 marks end of stream and is not data, so it is not cached.
		if (c != -1) {
			cache.append(c);
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int l = in.read(b, off, len);
		if (l != -1) {
			cache.append(b, off, l);
		}
		return l;
	}

	@Override
	public void close() throws IOException {
		// If this close throws, open stays true and nothing is logged, so a later close tries to
		// log again.
		in.close();
		if (open) {
			open = false;

			if (prefix == null) {
				logger.log(timeStamp, TdLoggerLevel.INFO, "[%s]接收报文数据:[%s][%s]",
						Msg.getMessageId(), cache.length(), cache);
			} else {
				logger.log(timeStamp, TdLoggerLevel.INFO,
						"[%s][%s]接收报文数据:[%s][%s]", Msg.getMessageId(), prefix, cache.length(),
						cache);
			}
			cache.clear();
		}
	}
}
