/*
 * Sends writes through to the wrapped stream and keeps a copy of each byte. The first close logs
 * the copy, its length and the message id under the construction time, then clears it. Repeat
 * closes only close the wrapped stream.
 */
package mirevel.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLoggerLevel;
import mirevel.util.TdByteBuffer;

public class LoggedOutputStream extends FilterOutputStream {
	private final ILog logger;
	private final TdByteBuffer cache;
	private boolean open = true;

	private String prefix = null;
	private final long timeStamp;

	public LoggedOutputStream(ILog logger, OutputStream out) {
		this(logger, out, null);
	}

	public LoggedOutputStream(ILog logger, OutputStream out, String prefix) {
		super(out);
		this.logger = logger;
		this.prefix = prefix;
		this.cache = new TdByteBuffer(1024);
		this.timeStamp = System.currentTimeMillis();
	}

	@Override
	public void close() throws IOException {
		// If out.close throws, logging is skipped and open stays true, so a later close logs
		// again.
		out.close();
		if (open) {
			open = false;
			if (prefix == null) {
				logger.log(timeStamp, TdLoggerLevel.INFO, "[%s]发送报文数据 :[%s][%s]",
						Msg.getMessageId(), cache.length(), cache);
			} else {
				logger.log(timeStamp, TdLoggerLevel.INFO,
						"[%s][%s]发送报文数据:[%s][%s]", Msg.getMessageId(), prefix,
						cache.length(), cache);
			}
			cache.clear();
		}
	}

	@Override
	public void write(int b) throws IOException {
		// The byte is cached only after the write succeeds, so a byte whose write throws is never
		// logged.
		out.write(b);
		cache.append(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		cache.append(b, off, len);
	}
}
