/*
 * Writes an app whose CTL transaction T calls the unpack and pack atoms on u.itf, then runs T
 * inside a message context and checks the ETF, the bytes written and the log lines. load must come
 * before run or runT, since both use the configured app; run sets message id M42 and seeds the
 * shared logger, whose lines collect in logs.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.impl.ServerImpl;
import mirevel.engine.context.BS;
import mirevel.engine.context.Etf;
import mirevel.expr.Exp;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.engine.itf.ITF;
import mirevel.engine.parser.TpelParser;
import mirevel.engine.tags.container.ITFChannel;
import mirevel.exception.TdParseException;
import mirevel.io.LoggedInputStream;
import mirevel.io.LoggedOutputStream;
import mirevel.log.ILog;
import mirevel.log.TdLogger;
import mirevel.log.TdLoggerLevel;

/** ITF的unpack/pack:经真实解析器装载的ITF文件,由CTL交易的do func调用 */
public class ItfPackUnpackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final List<String> logs = new ArrayList<>();
	/**
	 * Each log line is kept as level plus message, so tests can assert exact text, including the
	 * [M42] prefix.
	 */
	final TdLogger log = new TdLogger("msg", TdLoggerLevel.INFO, (t, n, l, m, e) -> logs.add(l + " " + m));
	StandardApp app;

	/**
	 * FIX and DELI only unpack, ONE reads P at width 4 and writes it at width 6, and PK only
	 * packs, ending with a delimited pack that holds another pack.
	 */
	static final String ITF = "<channel log_level='INFO' timeout='7'>"
			+ "<transaction code='FIX'><unpack><item name='L' length='1'/><item name='A' length='$(L)'/>"
			+ "<item name='N' length='3' expr='$(N) + 1'/><item name='REST' deli_asc='-1'/></unpack></transaction>"
			+ "<transaction code='DELI' log_level='WARN' timeout='3'><unpack type='deli' deli='|'>"
			+ "<item name='X'/><item name='Y' deli_asc='44'/><item name='Z'/></unpack></transaction>"
			+ "<transaction code='ONE'><unpack><item name='P' length='4'/></unpack>"
			+ "<pack><item name='P' length='6'/></pack></transaction>"
			+ "<transaction code='PK'><pack><item name='A' length='5'/><item name='#v' length='2'/>"
			+ "<item expr=\"'x' + $(A)\" length='4'/><pack type='deli' deli_asc='124'><item name='A'/>"
			+ "<pack><item name='#v'/></pack></pack></pack></transaction></channel>";

	static String call(String func, String... paras) {
		// Each para is given as "name=value" and split at its first '=', so a value may itself
		// contain '='; an argument without '=' makes substring throw. Values go in double quotes,
		// so $(...) and single quotes in them need no escaping.
		StringBuilder b = new StringBuilder("<do func='" + func + "'><para name='ITF' value='u.itf'/>");
		for (String p : paras)
			b.append("<para name='").append(p.substring(0, p.indexOf('='))).append("' value=\"")
					.append(p.substring(p.indexOf('=') + 1)).append("\"/>");
		return b.append("</do>").toString();
	}

	/** 写应用(CTL交易T + u.itf)并装载 */
	void load(String itf, String process) throws Exception {
		// The temp root doubles as the server home, and the app lives under app/t.
		File dir = new File(tmp.getRoot(), "app/t");
		StandardAppTest.write(dir, "app.xml", "<app stage='TOOL'><transactions><file>t.ctl</file></transactions></app>");
		StandardAppTest.write(dir, "u.itf", itf);
		StandardAppTest.write(dir, "t.ctl", "<application><transaction code='T'><process>" + process
				+ "</process></transaction></application>");
		app = new StandardApp("t", dir.getPath(), new ServerImpl(tmp.getRoot().getPath()));
		app.config();
	}

	/** 在一个报文里执行: 变量成对给出(名,值), 返回ETF */
	Element run(Runnable r, Object... vars) {
		// exit runs in finally, so the app context is left even when r or an assertion inside it
		// throws.
		Context.enter(app);
		try {
			Var.BEGIN();
			Exp.BEGIN();
			Msg.BEGIN("M42", "t", "c");
			Context.seed(ILog.class, log);
			// vars come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
			// on the last name.
			for (int i = 0; i < vars.length; i += 2)
				Var.setVariable((String) vars[i], vars[i + 1]);
			// The ETF starts with A=ab, which packForms writes out.
			Etf.push("<ROOT><A>ab</A></ROOT>");
			r.run();
			return Etf.pop();
		} finally {
			Context.exit();
		}
	}

	Element runT(Object... vars) {
		return run(app.getInstance(ITransContainer.class).getTransaction("T"), vars);
	}

	@Test
	public void unpackForms() throws Exception {
		load(ITF, call("unpack", "code=FIX", "source=$(#b)", "charset=GBK")
				+ call("unpack", "code=DELI", "source=$(#s)", "dataType=asc"));
		// FIX trace: L reads '4', so A takes 4 GBK bytes, '中文'; N reads '041' and its expr adds 1,
		// giving 42; REST has deli_asc -1 and takes what is left, 'tail'. DELI splits '1|2,3' on
		// '|', except for Y, which ends at byte 44, a comma in ASCII.
		Element etf = runT("b", "4中文041tail".getBytes("GBK"), "s", "1|2,3");
		assertEquals("中文", etf.elementText("A"));
		assertEquals("42", etf.elementText("N"));
		assertEquals("tail", etf.elementText("REST"));
		assertEquals("1", etf.elementText("X"));
		assertEquals("2", etf.elementText("Y"));
		assertEquals("3", etf.elementText("Z"));
		// With 'x' in place of the length, A's width cannot be evaluated, and T ends with an error
		// reply carrying RSPCOD 9999 instead of throwing.
		assertEquals("9999", runT("b", "x中文041tail".getBytes("GBK"), "s", "1|2,3").elementText("RSPCOD"));
	}

	@Test
	public void packForms() throws Exception {
		load(ITF, call("pack", "code=PK", "dest=$(#out)", "charset=GBK"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		runT("out", out, "v", "中");
		// PK trace: A='ab' padded to 5, #v='中' fills 2 GBK bytes, 'x' + A = 'xab' padded to 4,
		// then the delimited pack writes A and the inner pack's #v, each followed by byte 124, '|'
		// in ASCII.
		assertEquals("ab   中xab ab|中|", new String(out.toByteArray(), "GBK"));
	}

	@Test
	public void sourcesAndDestinations() throws Exception {
		// Setting #sys.code to ONE lets every call that omits code use ONE. The unpacks read the
		// BS input, a string and an XML element whose child P gives the value; the packs write P
		// padded to 6 to the BS output, a File and a RunnableFilter.
		load(ITF, "<set name='#sys.code' value='ONE'/>" + call("unpack") + "<set name='I' expr='$(P)'/>"
				+ call("unpack", "source=$(#s)") + "<set name='S' expr='$(P)'/>" + call("unpack", "source=$(#x)")
				+ call("pack") + call("pack", "dest=$(#f)") + call("pack", "dest=$(#rf)"));
		ByteArrayOutputStream out = new ByteArrayOutputStream(), filtered = new ByteArrayOutputStream();
		File f = tmp.newFile();
		// The filter runs the pack inside its own BS output, so that pack's bytes go to filtered
		// and not to out.
		RunnableFilter rf = r -> BS.withInputOutput(null, filtered, r);
		Runnable tran = app.getInstance(ITransContainer.class).getTransaction("T");
		Element etf = run(() -> BS.withInputOutput(new ByteArrayInputStream("in01".getBytes()), out, tran), "s",
				"st02", "x", DocumentHelper.createElement("x").addElement("P").addText("xml3").getParent(), "f", f,
				"rf", rf);
		assertEquals("in01", etf.elementText("I"));
		assertEquals("st02", etf.elementText("S"));
		assertEquals("xml3", etf.elementText("P"));
		assertEquals("xml3  ", out.toString());
		assertEquals("xml3  ", new String(Files.readAllBytes(f.toPath())));
		assertEquals("xml3  ", filtered.toString());
	}

	@Test
	public void codeLogLevelAndTimeout() throws Exception {
		load(ITF, call("unpack", "code=$(#c)", "source=$(#s)", "dataType=asc"));
		long[] timeout = new long[1];
		Runnable tran = app.getInstance(ITransContainer.class).getTransaction("T");
		run(() -> {
			tran.run();
			timeout[0] = Context.getInstance(MsgContext.class).getTimeOut();
		}, "c", "DELI", "s", "1|2,3");
		assertEquals(TdLoggerLevel.WARN, log.getLevel());
		// DELI's timeout of 3 comes back from MsgContext as 3000, so the ITF value is in seconds
		// and the context holds milliseconds.
		assertEquals(3000, timeout[0]);
		// An unknown code gives an error reply whose RSPMSG carries the message id and the missing
		// code.
		Element etf = runT("c", "NOPE", "s", "");
		assertEquals("[M42]Unpack未找到交易码NOPE", etf.elementText("RSPMSG"));
	}

	@Test
	public void itfChannelWithLoggedStreams() throws Exception {
		load(ITF, "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(() -> {
			// The parsed ITF comes from the parser's supplier for ITFChannel; the has checks show
			// a transaction offers only the directions it declares.
			ITF itf = app.getInstance(TpelParser.class).getSupplier(ITFChannel.class, "u.itf").get();
			assertTrue(itf.hasUnpacker("ONE") && itf.hasPacker("ONE"));
			assertTrue(!itf.hasPacker("DELI") && !itf.hasUnpacker("NOPE"));
			try (LoggedInputStream in = new LoggedInputStream(log, new ByteArrayInputStream("WXYZ".getBytes()));
					LoggedOutputStream o = new LoggedOutputStream(log, out, "out")) {
				// The logged streams log the data with its length under the message id, as the two
				// log assertions spell out; out gets P padded from 4 to 6.
				itf.unpack("ONE", in);
				itf.pack("ONE", o);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("WXYZ  ", out.toString());
		assertTrue(logs.toString(), logs.contains("INFO [M42]接收报文数据:[4][WXYZ]"));
		assertTrue(logs.toString(), logs.contains("INFO [M42][out]发送报文数据:[6][WXYZ  ]"));
	}

	@Test
	public void itfErrorsFailTheLoadNamingTheFile() throws Exception {
		load(ITF, "");
		// Each body breaks a different rule: an unnamed fixed item, a fixed item with no length, a
		// delimiter code above a byte, an oversized length, and a pack item with neither name nor
		// expr.
		String[] bad = { "<unpack><item length='2'/></unpack>", "<unpack><item name='A'/></unpack>",
				"<unpack type='deli' deli='|'><item name='A' deli_asc='300'/></unpack>",
				"<unpack><item name='A' length='9999999'/></unpack>", "<pack><item length='2'/></pack>" };
		for (String b : bad) {
			// The hash gives each body its own file name.
			String name = "b" + b.hashCode() + ".itf";
			StandardAppTest.write(new File(tmp.getRoot(), "app/t"), name,
					"<channel><transaction code='B'>" + b + "</transaction></channel>");
			run(() -> {
				try {
					app.getInstance(TpelParser.class).parseFile(ITFChannel.class, name, false);
					fail(b);
				} catch (TdParseException e) {
					// Loading fails with TdParseException, whose message names the file only.
					assertEquals("解析文件" + name + "出错!", e.getMessage());
				}
			});
		}
	}
}
