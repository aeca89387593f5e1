/*
 * Finds a transaction's pack by code among the configured ITF channels and runs it against a
 * chosen output. setITF collects channel names and loadAfter turns them into suppliers through the
 * TpelParser. call takes the configured code or the message's process id, resolves the
 * destination, and searches the channels in order. It sets the first match's log level and
 * timeout, then runs its pack with the optional charset in the context.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import mirevel.RunnableFilter;
import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.engine.tags.container.ITFTransaction;
import mirevel.exception.TdParseException;
import mirevel.exception.TdTextException;

/**
 * 执行给定pack
 */
@Named("pack")
public class Pack implements Callable<Integer>, IFileParser {
	
	/** 输出目标：OutputStream、File或RunnableFilter */
	@SuppressWarnings("rawtypes")
	private Supplier dest;
	private Supplier<String> code;
	private Supplier<ITFChannel>[] channels;
	private List<String> itfs = Lists.newArrayList();

	public void setITF(String itf) {
		itfs.add(itf);
	}

	@Override
	public void loadAfter() {
		TpelParser parser = Context.getInstance(TpelParser.class);
		// Slots follow the order of setITF calls, which is the search order in call; a name that
		// fails to parse is recorded as an error and its slot stays null.
		channels = new Supplier[itfs.size()];
		int i = 0;
		for (String itf : itfs) {
			try {
				channels[i++] = parser.getSupplier(ITFChannel.class, itf);
			} catch (TdParseException e) {
				Err.addError(e.getMessage());
			}
		}
	}

	public void setCode(Supplier<String> code) {
		this.code = code;
	}

	@SuppressWarnings("rawtypes")
	public void setDest(Supplier dest) {
		this.dest = dest;
	}

	private Charset charset;

	public void setCharset(String c) {
		this.charset = Charset.forName(c);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Integer call() throws Exception {
		String cod = code == null ? Msg.getProcessId() : code.get();

		OutputStream out = null;
		RunnableFilter rf = null;
		// The destination may be an OutputStream, a File opened here for writing, or a
		// RunnableFilter that wraps the run; without one no output is pushed here.
		if (dest != null) {
			Object d = dest.get();
			if (d instanceof OutputStream) {
				out = (OutputStream) d;
			} else if (d instanceof File) {
				out = new FileOutputStream((File) d);
			} else if (d instanceof RunnableFilter) {
				rf = (RunnableFilter) d;
			} else {
				Log.error("不支持的dest类型", d.getClass());
				throw new RuntimeException("pack 不支持的dest类型" + d.getClass());
			}
		}

		ITFTransaction tran = null;
		// The first channel that knows the code wins, so channel order decides between duplicates.
		for (Supplier<ITFChannel> c : channels) {
			tran = c.get().getTransaction(cod);
			if (tran != null) {
				break;
			}
		}

		if (tran == null) {
			Log.error("没有找到交易码[" + cod + "]");
			if (out instanceof FileOutputStream) {
				out.close();
			}
			throw new TdTextException("[%s]Pack未找到交易码%s", Msg.getMessageId(), cod);
		}
		tran.setMsgLogLevel();
		tran.setMsgTimeOut();
		Runnable r = tran.getPack();

		if (r != null) {
			if (out != null) { // 分配了输出流
				// The stream stays pushed only while the pack runs and is popped and closed in
				// finally, whether the pack fails or not and whether it came from a File or was
				// supplied.
				BS.pushOutput(out);
				try {
					runPack(r);
				} finally {
					BS.popOutput();
					out.close();
				}
			} else if (rf != null) {
				rf.run(r);
			} else {
				runPack(r);
			}
		} else if (out instanceof FileOutputStream) {
			out.close();
		}
		return 0;
	}

	/**
	 * 判断charset，可能需要切换
	 * 
	 * @param r
	 */
	void runPack(Runnable r) {
		// The charset is pushed only when configured, and the matching pop in finally keeps the
		// stack balanced even if the pack throws.
		if (charset != null)
			Context.pushInstance(Charset.class, charset);
		try {
			r.run();
		} finally {
			if (charset != null)
				Context.popInstance(Charset.class);
		}
	}
}
