/*
 * Exercises an app's logging on a temporary server home. It covers per-message trace files kept
 * only for failed transactions at the transaction's log level, the channel and app logs, the
 * TdTxntrcInterceptor summary file, console output in the TOOL stage, and an app's reaction to a
 * VM error in its own thread. start writes app a with channels c and b and transactions T1 and T2,
 * registers the failing atom boom and starts the server.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.atom.AtomFactory;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.MsgContext;
import mirevel.engine.module.MsgLoggerFactoryModule;
import mirevel.engine.tpel.TdChannelContainer;

/** 应用、渠道和报文的日志与跟踪文件, 交易跟踪拦截器, 应用线程组的异常 */
public class AppLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start; each test stops server in a finally block.
	 */
	File appDir;
	ServerImpl server;
	AbstractApp app;

	/**
	 * An atom that throws OutOfMemoryError, a VM error, when channel b runs func boom.
	 */
	public static class Boom implements Callable<Integer> {
		public Integer call() {
			throw new OutOfMemoryError("测试");
		}
	}

	void start(String stage) throws Exception {
		appDir = new File(tmp.getRoot(), "app/a");
		// stage selects where logging goes: PRODUCTION writes files under the app directory, while
		// TOOL writes to the console.
		StandardAppTest.write(appDir, "app.xml", "<app desc='a' stage='" + stage + "'><transactions><file>t.ctl</file></transactions>"
				+ "<channels><channel name='c' file='c.xml'/><channel name='b' file='b.xml'/></channels></app>");
		// Channel c calls the transaction named by the message's CODE field.
		StandardAppTest.write(appDir, "c.xml", "<channel><process><do func='callservice'><para name='service' value='$(CODE)'/></do></process></channel>");
		StandardAppTest.write(appDir, "b.xml", "<channel><process><do func='boom'/></process></channel>");
		// T1 succeeds; T2 sets RSP and then calls the missing service NONE, so it fails after RSP
		// is set. The interceptor writes one line per transaction to txn.trc, laid out by fmt.xml.
		StandardAppTest.write(appDir, "t.ctl", "<application><interceptor class='mirevel.engine.handler.TdTxntrcInterceptor'>"
				+ "<para name='fmtFile' value='fmt.xml'/><para name='trcFile' value='txn.trc'/></interceptor>"
				+ "<transaction code='T1'><process><set name='RSP' value='OK'/></process></transaction>"
				+ "<transaction code='T2' log_level='INFO'><process><set name='RSP' value='NO'/>"
				+ "<do func='callservice'><para name='service' value='NONE'/></do></process></transaction></application>");
		// Each column is padded to its length and followed by a space (deli_asc 32): message id to
		// 16, CODE to 6, RSP to 4.
		StandardAppTest.write(appDir, "fmt.xml", "<txntrc><format><item name='#MSG.SID' desc='SID' length='16' deli_asc='32'/>"
				+ "<item name='CODE' length='6' deli_asc='32'/><item name='#ETF.RSP' length='4' deli_asc='32'/></format></txntrc>");
		server = new ServerImpl(tmp.getRoot().getPath());
		// Registered before init so the app can resolve func boom under its pub. name.
		server.putInstance(IAtomFunction.class, "pub.boom", AtomFactory.classToAtom(Boom.class, null));
		server.init();
		server.start();
		app = (AbstractApp) server.getInstance(AppEngine.class).getApp("a");
	}

	StandardChannel channel(String name) {
		return (StandardChannel) app.getInstance(TdChannelContainer.class).getChannel(name);
	}

	/** 像监听器那样让渠道c处理一个报文, 返回报文号 */
	String send(String code) {
		StandardChannel c = channel("c");
		MsgContext ctx = c.createMsg();
		// Passes the channel itself as the work to run, as a listener would.
		c.runWithMsg(ctx, "<ROOT><CODE>" + code + "</CODE></ROOT>", c);
		return ctx.getMessageId();
	}

	String read(String path) throws Exception {
		// DATE becomes today's directory name in MsgLoggerFactoryModule's format; a missing file
		// reads as null.
		File f = new File(appDir, path.replace("DATE", MsgLoggerFactoryModule.dirFmt.format(new Date())));
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	@Test
	public void msgLoggerWritesFromTransactionLevel() throws Exception {
		start("PRODUCTION");
		try {
			String m1 = send("T1"); // 交易级别为默认的ERROR, 成功: 不写跟踪文件
			String m2 = send("T2"); // 级别INFO, 出错
			assertNull(read("trc/DATE/" + m1 + ".trc"));
			String trc = read("trc/DATE/" + m2 + ".trc");
			assertTrue(trc, trc.contains("执行 Do func=[pub.callservice]")); // 设级别前留在内存的记录
			assertTrue(trc, trc.contains("[" + m2 + "]交易出错!未找到交易NONE"));
			String log = read("log/DATE/channel-c.log");
			// The channel log gets the error line but not the step traces that went to the trace
			// file.
			assertTrue(log, log.contains("[" + m2 + "]交易出错!") && !log.contains("执行 Do"));
			// The app-level trace records the loading of channel definitions.
			assertTrue(read("trc/app.trc").contains("装载渠道定义文件：c.xml"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void toolStageLogsToConsole() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Stdout is replaced before the server starts and restored in finally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		String m;
		try {
			start("TOOL");
			m = send("T2");
			// Stopped inside the capture, so shutdown output is caught too and the server is down
			// before stdout is restored.
			server.stop();
		} finally {
			System.setOut(out);
		}
		String console = buf.toString("UTF-8");
		assertTrue(console.contains("[" + m + "]交易出错!") && console.contains("[app:a] 装载渠道定义文件：c.xml"));
		// The TOOL stage creates no trace files and no log directory.
		assertNull(read("trc/DATE/" + m + ".trc"));
		assertNull(read("trc/app.trc"));
		assertFalse(new File(appDir, "log").exists());
	}

	@Test
	public void txntrcWritesLinePerTransaction() throws Exception {
		start("PRODUCTION");
		try {
			String m1 = send("T1");
			String m2 = send("T2");
			// A header, a dash rule as wide as a row, then one row per transaction in order,
			// including the failed T2 with the RSP it set before failing.
			assertEquals("SID             CODE  RSP \n--------------------------\n"
					+ m1 + "  T1    OK  \n" + m2 + "  T2    NO  \n", read("trc/DATE/txn.trc"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void vmErrorInAppThreadIsLoggedAndStopsApps() throws Exception {
		start("PRODUCTION");
		try {
			StandardChannel b = channel("b");
			MsgContext ctx = b.createMsg();
			// Runs channel b on the app's own executor, so boom's error is thrown in an app
			// thread.
			app.execute(() -> b.runWithMsg(ctx, "<ROOT><N>1</N></ROOT>", b));
			// Polls for up to about 5 seconds for the app to stop itself.
			for (int i = 0; i < 100 && app.isRunning(); i++)
				Thread.sleep(50);
			assertFalse(app.isRunning());
			String log = read("log/app.log");
			// app.log names the failing message id and includes the message text.
			assertTrue(log, log.contains("交易" + ctx.getMessageId() + "出错!") && log.contains("<ROOT><N>1</N></ROOT>"));
		} finally {
			server.stop();
		}
	}
}
