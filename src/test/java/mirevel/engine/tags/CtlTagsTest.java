/*
 * Writes an app with a t.ctl, configures it and runs single transactions the way a channel would,
 * checking the resulting ETF, the log level or the recorded events. app must come before run,
 * since run uses the app and refills msgLog; each app call makes a fresh folder, so a test may
 * call it again, as reload does. The server gets a test.ret atom backed by Ret for the do tests.
 */
package mirevel.engine.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.collect.Lists;

import mirevel.ToXML;
import mirevel.app.ITransContainer;
import mirevel.atom.AtomFactory;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.HasProperties;
import mirevel.engine.StandardApp;
import mirevel.engine.StandardAppTest;
import mirevel.engine.TpelModule;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Var;
import mirevel.engine.handler.TranHandler;
import mirevel.engine.tags.action.MacroSupport;
import mirevel.engine.tags.container.CTLTransaction;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.expr.Exp;
import mirevel.log.Loggers;
import mirevel.log.TdLogger;
import mirevel.parser.DigestParserBuilder;

/** CTL文件经TpelCTLModule解析后, 按交易运行各个标签 */
public class CtlTagsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StandardApp app;
	TdLogger msgLog;
	File dir;

	/** 原子函数: 返回para code */
	public static class Ret implements Callable<Integer> {
		int code;

		public void setCode(int code) {
			this.code = code;
		}

		/**
		 * The returned value is the do result: 3 takes the error branch and sets #RetCod, 0 does
		 * not.
		 */
		public Integer call() {
			return code;
		}
	}

	/** 交易拦截器: 记录事件 */
	public static class Rec extends TranHandler {
		/**
		 * Static, so events from every Rec instance land in one list, and a test must clear it
		 * first.
		 */
		static List<String> events = Lists.newArrayList();
		String tag;

		public void setTag(String tag) {
			this.tag = tag;
		}

		protected void handleTranStart() {
			events.add(tag + "START");
		}

		protected void handleTranEnd() {
			events.add(tag + "END");
		}

		protected void handleException(Exception e) {
			events.add(tag + "ERR");
		}
	}

	public static class MacroModule {
		/**
		 * Runs while the CTL parser is being configured, adding macro rules under
		 * application/transaction/process so macros can sit inside a process.
		 */
		@TpelModule.ConfigCTLParser
		public void config() {
			Context.getInstance(DigestParserBuilder.class).config(new MacroSupport.MacroParserConfig("application/transaction/process"));
		}
	}

	/** 写应用(app.xml的stage与附加内容, t.ctl, 其它文件名与内容成对)并配置 */
	void app(String stage, String extra, String ctl, String... files) throws Exception {
		dir = tmp.newFolder();
		// stage goes into app.xml, and extra is placed before the transactions list.
		StandardAppTest.write(dir, "app.xml", "<app stage='" + stage + "'>" + extra + "<transactions><file>t.ctl</file></transactions></app>");
		StandardAppTest.write(dir, "t.ctl", ctl);
		for (int i = 0; i < files.length; i += 2)
			StandardAppTest.write(dir, files[i], files[i + 1]);
		ServerImpl server = new ServerImpl(tmp.getRoot().getPath());
		// test.ret is registered on the server before the app is configured, so parsing t.ctl can
		// resolve do func='test.ret'.
		server.putInstance(IAtomFunction.class, "test.ret", AtomFactory.classToAtom(Ret.class, null));
		app = new StandardApp("t", dir.getPath(), server);
		app.config();
	}

	/** 如同渠道那样在报文上下文中运行交易, 返回ETF */
	Element run(String code, String etf) {
		Context.enter(app);
		try {
			Msg.BEGIN("m", "t", "c");
			Var.BEGIN();
			Exp.BEGIN();
			// msgLog is replaced on each run, so a test reads the level left by the transaction it
			// last ran.
			Log.seed(msgLog = Loggers.consoleLogger("msg", "INFO"));
			Etf.push(etf);
			app.getInstance(ITransContainer.class).getTransaction(code).run();
			return Etf.pop();
		} finally {
			Context.exit();
		}
	}

	static String ctl(String body) {
		return "<application>" + body + "</application>";
	}

	static String tran(String code, String process) {
		return "<transaction code='" + code + "'><process>" + process + "</process></transaction>";
	}

	@Test
	public void branches() throws Exception {
		app("TOOL", "", ctl(tran("IF", "<if condition='$(A) == 1'><set name='R' value='one'/></if>"
				+ "<elseif condition='$(A) == 2'><set name='R' value='two'/></elseif><else><set name='R' value='other'/></else>")
				+ tran("SW", "<switch expr='$(K)'><case value='A'><set name='R' value='a'/></case>"
						+ "<case value='B'><set name='R' value='b'/><break/></case><default><set name='D' value='d'/></default></switch>")));
		// IF tries if, then elseif, then else, in that order.
		assertEquals("one", run("IF", "<R><A>1</A></R>").elementText("R"));
		assertEquals("two", run("IF", "<R><A>2</A></R>").elementText("R"));
		assertEquals("other", run("IF", "<R><A>3</A></R>").elementText("R"));
		// Case B sets R and breaks, so default is skipped; K=Z matches no case, so only default
		// runs.
		Element b = run("SW", "<R><K>B</K></R>");
		assertEquals("b", b.elementText("R"));
		assertNull(b.element("D"));
		Element z = run("SW", "<R><K>Z</K></R>");
		assertNull(z.element("R"));
		assertEquals("d", z.elementText("D"));
	}

	@Test
	public void loops() throws Exception {
		app("TOOL", "", ctl(tran("L", "<set name='#i' value='0'/><while condition='$(#i) &lt; 10'>"
				+ "<set name='#i' expr='$(#i) + 1'/><if condition='$(#i) == 2'><continue/></if><if condition='$(#i) == 5'><break/></if>"
				+ "<set name='W' expr=\"$(W) + 'x' + $(#i)\"/></while>"
				+ "<loop expr='3'><set name='L' expr=\"$(L) + 'a'\"/></loop><loop expr='$(N)'><set name='L' expr=\"$(L) + 'b'\"/></loop>"
				+ "<foreach name='ITEM'><set name='D' expr='$(V) * 2'/></foreach>"
				+ "<foreach expr=\"childs('S')\" iterator='$(#it)'><if condition=\"$(#it) == 'c'\"><break/></if>"
				+ "<set name='F' expr=\"$(F) + '-' + $(#it)\"/></foreach>"
				+ "<block desc='b'><if condition='true'><return/></if></block><set name='NOT' value='Y'/>")));
		Element e = run("L", "<R><N>2</N><ITEM><V>1</V></ITEM><ITEM><V>2</V></ITEM><S>a</S><S>b</S><S>c</S><S>d</S></R>");
		// While trace: #i=1 adds x1, 2 continues, 3 and 4 add x3 and x4, and 5 breaks, giving
		// x1x3x4. loop 3 adds aaa and loop $(N)=2 adds bb.
		assertEquals("x1x3x4", e.elementText("W"));
		assertEquals("aaabb", e.elementText("L"));
		// foreach over ITEM evaluates V inside each item, so the second ITEM gets D = 2 * 2.
		assertEquals("4", ((Element) e.elements("ITEM").get(1)).elementText("D"));
		// The iterator loop breaks at 'c', so only a and b are appended.
		assertEquals("-a-b", e.elementText("F"));
		// return inside block ends the whole transaction, so the set after it never runs.
		assertNull(e.element("NOT"));
	}

	@Test
	public void actions() throws Exception {
		app("TOOL", "", ctl(tran("A", "<set name='A' value='1'/><set name='#v' expr='$(A) + 1'/><set name='B' expr='$(#v)'/>"
				+ "<delete name='A'/><delete name='#v'/><set name='C' expr='$(#v) == null'/>"
				+ "<do func='test.ret'><para name='code' value='3'/><error><set name='E' expr='$(#RetCod)'/></error></do>"
				+ "<do func='test.ret'><para name='code' value='0'/><error><set name='H' value='bad'/></error></do>"
				+ "<do expr='$(B) * 2'/><do expr='$(Z) * 2' error='ignore'/><set name='G' expr='$(#RetCod)'/>")));
		// Trace: A=1 gives #v=2 and B=2; deleting #v makes C true; test.ret 3 runs its error
		// branch with #RetCod 3; test.ret 0 skips it; 'q' * 2 fails, but error='ignore' goes on
		// and leaves #RetCod -1.
		Element e = run("A", "<R><Z>q</Z></R>");
		assertNull(e.element("A"));
		assertEquals("2", e.elementText("B"));
		assertEquals("true", e.elementText("C"));
		assertEquals("3", e.elementText("E"));
		assertNull(e.element("H"));
		assertEquals("-1", e.elementText("G"));
	}

	@Test
	public void functionsAndCall() throws Exception {
		app("TOOL", "", ctl("<function name='dbl'><input>X</input><output>Y</output><process>"
				+ "<set name='Y' expr='$(X) * 2'/><set name='X' value='0'/></process></function>"
				+ "<function name='sum' inputGroup='ROW' outputGroup='OUT'><process><set name='#t' value='0'/>"
				+ "<foreach name='ROW'><set name='#t' expr='$(#t) + $(V)'/></foreach><set name='OUT' expr='$(#t)'/></process></function>"
				+ "<function name='skip'><process><continue/></process></function>"
				+ tran("F", "<call func='dbl'><input>X</input><output>Y</output></call><call func='sum' inputGroup='ROW' outputGroup='OUT'/>"
						+ "<call func='dbl'><input>W</input><output>D</output></call><call func='sum' inputGroup='LINE' outputGroup='TOT'/>"
						+ "<loop expr='60'><call func='skip'/></loop>")));
		Element e = run("F", "<R><X>7</X><W>5</W><ROW><V>1</V></ROW><ROW><V>2</V></ROW><LINE><V>4</V></LINE></R>");
		// dbl gets the caller's X and returns Y=14; its own set of X to 0 does not reach the
		// caller, who keeps 7. sum adds V over each ROW, 1 + 2 = 3.
		assertEquals("14", e.elementText("Y"));
		assertEquals("7", e.elementText("X"));
		assertEquals("3", e.elementText("OUT"));
		// The call's input and output names map onto the function's X and Y, so W=5 gives D=10;
		// inputGroup LINE feeds sum and gives TOT=4.
		assertEquals("10", e.elementText("D"));
		assertEquals("4", e.elementText("TOT"));
		// continue inside a function, called 60 times from a loop, leaves no error code.
		assertNull(e.element("RSPCOD"));
	}

	@Test
	public void beforeAfterAndLogLevel() throws Exception {
		app("TOOL", "", "<application log_level='DEBUG'><before><set name='B' value='all'/></before>"
				+ "<after code='T2,T3'><set name='A' value='t2'/></after>"
				+ "<transaction code='T1' log_level='WARN'><process><set name='P' expr=\"$(B) + '1'\"/></process></transaction>"
				+ tran("T2", "<return/><set name='P' value='no'/>") + "</application>");
		Element t1 = run("T1", "<R/>");
		// before runs for every code; after runs only for the codes it lists, so T1 gets no A.
		assertEquals("all1", t1.elementText("P"));
		assertNull(t1.element("A"));
		// T1's log_level replaces the application's DEBUG while T1 runs.
		assertEquals("WARN", msgLog.getLevel().name());
		Element t2 = run("T2", "<R/>");
		assertEquals("all", t2.elementText("B"));
		// return skips the rest of T2's process, but after still runs and sets A.
		assertNull(t2.element("P"));
		assertEquals("t2", t2.elementText("A"));
		assertEquals("DEBUG", msgLog.getLevel().name());
	}

	@Test
	public void includeMacroQuote() throws Exception {
		app("TOOL", "", ctl("<include file='inc.xml'/><macro name='m'><set name='M' expr=\"$(M) + 'm'\"/></macro>"
				+ tran("P", "<quote name='m'/><quote name='m'/>")),
				"inc.xml", "<x>" + tran("Q", "<quote name='m'/>") + "</x>");
		// The macro is defined once in t.ctl and also quoted from a transaction in the included
		// file; each quote adds one m.
		assertEquals("mm", run("P", "<R/>").elementText("M"));
		assertEquals("m", run("Q", "<R/>").elementText("M"));
	}

	@Test
	public void interceptorAndFailure() throws Exception {
		app("TOOL", "", ctl("<interceptor class='" + Rec.class.getName() + "'><para name='tag' value='r'/></interceptor>"
				+ "<interceptor class='" + Rec.class.getName() + "'><para name='tag' value='s'/></interceptor>"
				+ tran("OK", "<set name='A' value='1'/>") + tran("BAD", "<set name='A' expr='$(X) * 2'/>")));
		Rec.events.clear();
		run("OK", "<R/>");
		Element e = run("BAD", "<R><X>x</X></R>");
		// Interceptors start and end in declaration order; a failing expression reaches
		// handleException in both, instead of END.
		assertEquals("[rSTART, sSTART, rEND, sEND, rSTART, sSTART, rERR, sERR]", Rec.events.toString());
		// The failure becomes an error reply: MSGTYP E, RSPCOD 9999 and a message that shows the
		// operands.
		assertEquals("E", e.elementText("MSGTYP"));
		assertEquals("9999", e.elementText("RSPCOD"));
		assertTrue(e.elementText("RSPMSG").contains("[x] * [2]"));
	}

	@Test
	public void macroParserConfigAndWriter() throws Exception {
		app("TOOL", "<module class='" + MacroModule.class.getName() + "'/>", ctl("<transaction code='M'><process>"
				+ "<macro name='a' desc='d'><set name='M' expr=\"$(M) + 'a'\"/></macro><macro name='b'><quote name='a'/><quote name='a'/></macro>"
				+ "<quote name='b'/><quote name='a'/></process></transaction>"));
		// b quotes a twice, then a is quoted once more, giving aaa.
		assertEquals("aaa", run("M", "<R/>").elementText("M"));
		CTLTransaction t = (CTLTransaction) app.getInstance(ITransContainer.class).getTransaction("M");
		HasProperties p = (HasProperties) t.getProcess();
		// The macros are kept among the process's properties; MacroWriter turns them back into
		// XML, writing a with its attributes only and b with its quotes.
		Element xml = ToXML.write(new MacroSupport.MacroWriter(), "macros", p.getInstance(MacroSupport.MacroContainer.class));
		assertEquals("<macros><macro name=\"a\" desc=\"d\"/><macro name=\"b\"><quote name=\"a\"/><quote name=\"a\"/></macro></macros>", xml.asXML());
	}

	@Test
	public void reload() throws Exception {
		for (String stage : new String[] { "TOOL", "PRODUCTION" }) {
			app(stage, "", ctl(tran("T", "<set name='V' value='1'/>")));
			File f = new File(dir, "t.ctl");
			StandardAppTest.write(dir, "t.ctl", ctl(tran("T", "<set name='V' value='2'/>")));
			// The modification time is moved 2 seconds ahead so the edited file counts as newer.
			f.setLastModified(f.lastModified() + 2000);
			// TOOL picks up the edited file on the next run; PRODUCTION keeps the loaded version
			// until reload.
			assertEquals(stage, stage.equals("TOOL") ? "2" : "1", run("T", "<R/>").elementText("V"));
			// reload needs the app context, hence enter and exit around it.
			Context.enter(app);
			((TdTransContainer) app.getInstance(ITransContainer.class)).reload("t.ctl");
			Context.exit();
			assertEquals("2", run("T", "<R/>").elementText("V"));
		}
	}

	@Test
	public void parseErrorsNameTheFile() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The console logger writes to System.out, so config errors are captured here; the old
		// stream is restored in finally.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			app("TOOL", "", ctl(tran("T", "<set name='A' expr='1 +'/><do func='no.such'/><call func='nf'/>")));
			fail();
		} catch (RuntimeException e) {
		} finally {
			System.setOut(out);
		}
		String log = buf.toString("UTF-8");
		// All three errors appear, so config reports each bad tag with its file instead of
		// stopping at the first.
		for (String s : new String[] { "解析文件t.ctl出错", "[t.ctl]表达式[1 +]", "原子函数：no.such", "Function: [nf]" })
			assertTrue(s, log.contains(s));
	}
}
