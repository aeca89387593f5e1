/*
 * Integration tests for the calling atoms on one server running apps A and B in the TOOL stage.
 * They cover callservice within A and into B with its timeouts, putresponse, callchannel,
 * callconnector through interceptors, a socket listener with SendInterceptor, binary unpack and
 * pack, and TdTransContainer.serviceRunner. The static atoms hold and probe are registered under
 * pub. names before init. hold blocks on latches that are renewed before each test and released
 * after it, so a test can observe a transaction that is still running.
 */
package mirevel.engine;

import static mirevel.engine.StandardAppTest.write;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Named;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Throwables;

import mirevel.IParser;
import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.atom.AtomFactory;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.exception.TdTextException;
import mirevel.interceptor.Interceptor;
import mirevel.log.Loggers;

/** callservice/putresponse/callchannel/connector: 一台服务器上的应用A和B */
public class CallsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerImpl server;
	static IApp appA;
	static StandardChannel main;
	static int port;
	/**
	 * held signals that hold was reached and go releases it; latches() renews both before each
	 * test.
	 */
	static CountDownLatch held, go;

	/** 原子函数hold: 通知已到达, 等待放行 */
	@Named("hold")
	public static int hold() throws InterruptedException {
		held.countDown();
		// Waits at most 5 seconds, so a held transaction ends even if no test releases it.
		go.await(5, TimeUnit.SECONDS);
		return 0;
	}

	/** 原子函数probe: 记下执行的线程 */
	@Named("probe")
	public static int probe() {
		// Stores the thread name in the message so a test can see which pool ran the transaction.
		Msg.set("THREAD", Thread.currentThread().getName());
		return 0;
	}

	/** 拦截器/调用器: 把tag(init时加上应用名)记到PATH */
	public static class Tag implements Interceptor {
		/**
		 * Injected by the app; init appends its name to tag.
		 */
		@Inject
		IApp app;
		String tag;
		Callable target;

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void init() {
			tag += app.getName();
		}

		public void setTarget(Callable target) {
			this.target = target;
		}

		/**
		 * As connector or interceptor, it appends its tag to PATH before delegating to target, so
		 * PATH records the order of the chain.
		 */
		public Object call() throws Exception {
			Msg.set("PATH", Msg.get("PATH") + tag);
			return target.call();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File home = tmp.getRoot();
		// Finds a free port for the listener by binding a socket and closing it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File a = new File(home, "app/A"), b = new File(home, "app/B");
		write(a, "app.xml", "<app stage='TOOL'><transactions><file>a.ctl</file></transactions><channels>"
				+ "<channel name='main' file='main.xml'/><channel name='sub' file='sub.xml'/><channel name='tcp' file='tcp.xml'/><channel name='bin' file='bin.xml'/>"
				+ "</channels></app>");
		// T1 sets R to 'A' plus N; SLOW blocks in hold; EARLY sets R to 1, replies through
		// putresponse, then sets R to 2 and holds.
		write(a, "a.ctl", "<application>"
				+ "<transaction code='T1'><process><set name='R' expr=\"'A' + $(N)\"/></process></transaction>"
				+ "<transaction code='SLOW'><process><do func='hold'/></process></transaction>"
				+ "<transaction code='EARLY'><process><set name='R' value='1'/><do func='putresponse'/>"
				+ "<set name='R' value='2'/><do func='hold'/></process></transaction></application>");
		// main sets #x first so B can read it, then dispatches on OP: svc calls service SVC in app
		// APP with TimOut TO, chn calls channel sub with code X, and con runs connector con whose
		// target is process con.
		write(a, "main.xml", "<channel>"
				+ "<connector name='con' class='mirevel.engine.CallsTest$Tag'><para name='tag' value='C'/>"
				+ "<interceptor class='mirevel.engine.CallsTest$Tag'><para name='tag' value='I'/></interceptor>"
				+ "<interceptor class='mirevel.engine.CallsTest$Tag'><para name='tag' value='J'/></interceptor></connector>"
				+ "<process><set name='#x' value='v'/><switch expr='$(OP)'>"
				+ "<case value='svc'><do func='callservice'><para name='app' value='$(APP)'/>"
				+ "<para name='service' value='$(SVC)'/><para name='TimOut' value='$(TO)'/></do></case>"
				+ "<case value='chn'><do func='callchannel'><para name='channel' value='sub'/><para name='code' value='X'/></do></case>"
				+ "<case value='con'><callconnector connector='con'/></case></switch></process>"
				+ "<process name='con'><set name='PATH' expr=\"$(PATH) + 'p'\"/></process></channel>");
		write(a, "sub.xml", "<channel><process><set name='R' expr=\"'S' + $(N)\"/></process></channel>");
		// bin unpacks a 2-byte N, runs T1 and packs R into 3 bytes, e.g. ab in gives Aab out.
		write(a, "bin.xml", "<channel><process><do func='unpack'><para name='ITF' value='a.itf'/><para name='code' value='E'/></do>"
				+ "<do func='callservice'><para name='service' value='T1'/></do>"
				+ "<do func='pack'><para name='ITF' value='a.itf'/><para name='code' value='E'/></do></process></channel>");
		write(a, "a.itf", "<channel><transaction code='E'><unpack><item name='N' length='2'/></unpack>"
				+ "<pack><item name='R' length='3'/></pack></transaction></channel>");
		// The listener on the free port runs process one, which holds; SendInterceptor sends the
		// reply before that process finishes.
		write(a, "tcp.xml", "<channel><listener name='l' class='mirevel.engine.endpoint.SocketListener' process='one'>"
				+ "<para name='port' value='" + port + "'/>"
				+ "<interceptor class='mirevel.engine.interceptor.SendInterceptor'/></listener>"
				+ "<process name='one'><do func='hold'/></process></channel>");
		write(b, "app.xml", "<app stage='TOOL'><transactions><file>b.ctl</file></transactions></app>");
		// T2 records its thread and sets R to 'B' plus the caller's #x.
		write(b, "b.ctl", "<application><transaction code='T2'><process><do func='probe'/>"
				+ "<set name='R' expr=\"'B' + $(#x)\"/></process></transaction></application>");
		server = new ServerImpl(home.getPath());
		// Each @Named static method becomes atom pub.<name>, registered before init so the apps
		// can resolve it.
		for (Method m : CallsTest.class.getMethods())
			if (m.isAnnotationPresent(Named.class))
				server.putInstance(IAtomFunction.class, "pub." + m.getAnnotation(Named.class).value(),
						AtomFactory.methodToAtom(m));
		server.init();
		server.start();
		appA = server.getInstance(AppEngine.class).getApp("A");
		main = (StandardChannel) appA.getInstance(TdChannelContainer.class).getChannel("main");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static String call(String etf) {
		// Runs the message through main with message id m1, app A, channel main and log level
		// INFO, the same values ctx() uses, and returns the reply text.
		return main.process(new String[] { "m1", "A", "main", "INFO" }, "<ROOT>" + etf + "</ROOT>");
	}

	static MsgContext ctx(long start, long timeOut) {
		// start is the message's start time, and together with timeOut it sets the deadline
		// callservice checks; ctx(now - 2000, 1000) has already expired.
		MsgContext ctx = new MsgContext("m2", "A", "main", start);
		ctx.setLog_level("INFO");
		ctx.setTimeOut(timeOut);
		return ctx;
	}

	static Element run(MsgContext ctx, String etf) {
		return main.runWithMsg(ctx, "<ROOT>" + etf + "</ROOT>", main);
	}

	static Throwable error(MsgContext ctx, String etf) {
		try {
			run(ctx, etf);
		} catch (RuntimeException e) {
			// The root cause lets tests check the original TimeoutException or TdTextException.
			return Throwables.getRootCause(e);
		}
		throw new AssertionError("没有出错");
	}

	@Before
	public void latches() {
		held = new CountDownLatch(1);
		go = new CountDownLatch(1);
	}

	@After
	public void release() {
		// Releases any hold still waiting so its thread does not run into the next test.
		go.countDown();
	}

	@Test
	public void callServiceOfThisAndOtherApp() {
		assertTrue(call("<OP>svc</OP><SVC>T1</SVC><N>1</N>").contains("<R>A1</R>"));
		// B的交易在B的线程池中执行, 看得到调用方的临时变量
		String r = call("<OP>svc</OP><APP>B</APP><SVC>T2</SVC>");
		// B's transaction runs on B's pool and still sees A's #x value v.
		assertTrue(r, r.contains("<THREAD>App-B-thread-pool") && r.contains("<R>Bv</R>"));
	}

	@Test
	public void callServiceErrors() {
		// Through call(), callservice failures come back as replies prefixed with error:.
		assertEquals("error:未找到应用C", call("<OP>svc</OP><APP>C</APP><SVC>T1</SVC>"));
		assertEquals("error:未找到交易T9", call("<OP>svc</OP><SVC>T9</SVC>"));
		long now = System.currentTimeMillis();
		// Started 2000 ms ago with a 1000 ms limit, the message is already late, so callservice
		// fails with TimeoutException.
		assertTrue(error(ctx(now - 2000, 1000), "<OP>svc</OP><SVC>T1</SVC>") instanceof TimeoutException);
		// Passing TimOut overrides the expired message deadline, so T1 runs and R is A2.
		assertEquals("A2", run(ctx(now - 2000, 1000), "<OP>svc</OP><SVC>T1</SVC><TO>1</TO><N>2</N>").elementText("R"));
		// SLOW holds for longer than the 300 ms limit, so callservice gives up with a timeout
		// message that names m2.
		Throwable t = error(ctx(now, 300), "<OP>svc</OP><SVC>SLOW</SVC>");
		assertEquals(TdTextException.class, t.getClass());
		assertEquals("[m2]CallService超时!", t.getMessage());
	}

	@Test
	public void putResponseAnswersAtOnce() throws Exception {
		// The caller gets the ETF from putresponse with R still 1, while EARLY goes on into hold.
		Element etf = run(ctx(System.currentTimeMillis(), 60000), "<OP>svc</OP><SVC>EARLY</SVC>");
		assertTrue(held.await(5, TimeUnit.SECONDS)); // 交易继续执行
		assertEquals("1", etf.elementText("R"));
	}

	@Test
	public void callChannel() {
		assertTrue(call("<OP>chn</OP><N>3</N>").contains("<R>S3</R>"));
	}

	@Test
	public void callConnectorThroughInterceptors() {
		// -CIAJAp traces the chain: the input -, the connector's C, interceptors IA then JA with
		// the app name added by init, then the con process's p.
		String r = call("<OP>con</OP><PATH>-</PATH>");
		assertTrue(r, r.contains("<PATH>-CIAJAp</PATH>"));
	}

	@Test
	public void listenerRunsNamedProcessAfterSendInterceptor() throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(5000);
			// read returns -1 because the listener closed its output before process one finished.
			assertEquals(-1, s.getInputStream().read()); // 输出已关闭, 交易还没有结束
			assertTrue(held.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void bytesThroughChannel() throws Exception {
		StandardChannel bin = (StandardChannel) appA.getInstance(TdChannelContainer.class).getChannel("bin");
		// Bytes ab unpack to N=ab, T1 sets R to Aab, and that is packed back into 3 bytes.
		byte[] out = bin.process(Loggers.consoleLogger("t", "INFO"), "m3", "INFO", "ab".getBytes());
		assertEquals("Aab", new String(out));
		// Parses bin.xml directly with the app's ChannelDeclare parser, with bin entered into
		// Context for the parse and exited afterwards.
		IParser<ChannelDeclare> p = ((StandardApp) appA).getInstance(IParser.class, ChannelDeclare.class);
		Context.enter(bin);
		ChannelDeclare decl;
		try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "app/A/bin.xml"))) {
			decl = p.parse(in);
		} finally {
			Context.exit();
		}
		byte[][] res = new byte[1][];
		// decl.test runs the parsed declaration inside a message context, turning cd into Acd.
		bin.runWithMsg(ctx(System.currentTimeMillis(), 60000), "<ROOT/>", () -> res[0] = decl.test("cd".getBytes()));
		assertEquals("Acd", new String(res[0]));
	}

	@Test
	public void serviceRunner() throws Exception {
		TdTransContainer c = (TdTransContainer) appA.getInstance(ITransContainer.class);
		Element etf = DocumentHelper.parseText("<ROOT><N>5</N></ROOT>").getRootElement();
		// serviceRunner runs T1 against the given ETF, so N of 5 yields R of A5.
		c.serviceRunner("T1", r -> Etf.with(etf, r)).run();
		assertEquals("A5", etf.elementText("R"));
	}
}
