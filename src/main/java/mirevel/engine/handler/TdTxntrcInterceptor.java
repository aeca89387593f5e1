/*
 * Appends one fixed-width trace row per transaction, both when it ends and when an exception
 * arrives, using TranHandler's hooks. setFmtFile parses an XML format file into items. Each item
 * names an ETF field or a #MSG value and carries a byte width, header text and pad character.
 * setTrcFile builds a supplier that resolves the trace file under a date-named trc directory each
 * time it is called. writeTrace relies on that supplier, writes a header and a dashed rule when
 * the file is new, and then appends the row.
 */
package mirevel.engine.handler;

import com.google.common.base.Supplier;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import mirevel.context.Context;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.module.MsgLoggerFactoryModule;
import mirevel.util.ResourceLocator;

public class TdTxntrcInterceptor extends TranHandler{	
	
    /**
     * Used by the trace-file supplier on every write. It can also be replaced through setResLoc.
     */
    @Inject
	private ResourceLocator resLoc;
	private String fmtFile;
	private String trcFile;
	/**
	 * parseFile fills this in document order. Each setFmtFile call appends items and does not
	 * clear earlier ones.
	 */
	private List<Item> formatList = new ArrayList<Item>();
	private Supplier<File> supplier;

	@Override
	protected void handleException(Exception e) {
		writeTrace();
	}

	@Override
	protected void handleTranEnd() {
		writeTrace();
	}
	
	public void writeTrace() {
		// The file is resolved on each write, so rows go into the directory for the current date.
		File file = supplier.get();

		StringBuilder trcBuf = new StringBuilder(80);
		// The header is written only when the file does not exist yet, so once per dated file.
		if (!file.exists()) {
			//文件不存在，写标题头
			for (Item item : formatList) {
				trcBuf.append(item.getHeader());
			}
			trcBuf.append(SystemUtils.LINE_SEPARATOR);
			// The dash count is the header's byte length plus the line separator, minus one. A
			// 20-byte header with "\n" gives 21 - 1 = 20 dashes; with "\r\n" it gives 21 dashes.
			String padding = StringUtils.leftPad("", (trcBuf.toString().getBytes().length - 1), '-');
			trcBuf.append(padding).append(SystemUtils.LINE_SEPARATOR);
		}
		
		for (Item item : formatList) {	
			trcBuf.append(item.getTrc());
		}
		trcBuf.append(SystemUtils.LINE_SEPARATOR);
		try {
			// This creates the dated directory on the first write. IOException goes to Log.ignore,
			// so a failed write does not propagate to the handler chain.
			Files.createParentDirs(file);
			Files.append(trcBuf, file, Charset.defaultCharset());
		} catch (IOException e) {
			Log.ignore(e);
		}
	}
	
	public void setResLoc(ResourceLocator resLoc){
		this.resLoc = resLoc;
	}

	/**
	 * The path is resolved through the context's ResourceLocator and parsed at once. The locator
	 * must therefore be available when this setter runs.
	 */
	public void setFmtFile(String fmtFile) {
		ResourceLocator locator = Context.getInstance(ResourceLocator.class);
		this.fmtFile = locator.getFile(fmtFile).getAbsolutePath();
		parseFile(this.fmtFile);
	}

	public void setTrcFile(String trcFile) {
		this.trcFile = trcFile;
		supplier = new Supplier<File>(){

			@Override
			public File get() {
				Date startDate = new Date();
				String dateDir = MsgLoggerFactoryModule.dirFmt.format(startDate);
				// The trace path is trc/<date>/<trcFile> under resLoc, with the date formatted by
				// MsgLoggerFactoryModule.dirFmt.
				String absolutePath = resLoc.getFile("trc"+ File.separator+dateDir+File.separator+trcFile ).getAbsolutePath();
				return new File( absolutePath );
			}
			
		};
	}

	private void parseFile(String path) {
		SAXReader reader = new SAXReader();
		// 不解析外部实体
		try {
			// These turn off external entity and external DTD loading. A parser that rejects a
			// feature only logs it, and reading continues.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			Log.ignore(e);
		}
		Document doc;
		try {
			doc = reader.read(path);
		} catch (DocumentException e) {
			// A format file that is missing or malformed makes setFmtFile throw an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		Element root = doc.getRootElement();
		// Items are read only from the format element directly under the root.
		root = root.element("format");
		@SuppressWarnings("unchecked")
		List<Element> items = root.elements("item");
		for (Element node : items) {
			Item item = new Item();
			item.name = node.attributeValue("name");
			if (item.name == null) {
				continue;
			}
			if (item.name.startsWith("#ETF.")) {
				// The "#ETF." prefix is stripped, so "#ETF.ABC" is looked up as the plain ETF
				// field "ABC".
				item.name = item.name.substring(5);
			}
			item.desc = node.attributeValue("desc");
			if(item.desc == null) {
				item.desc = item.name;
			}
			// toInt returns 0 for a missing or non-numeric length, and negative lengths are
			// clamped to 0.
			item.length = NumberUtils.toInt(node.attributeValue("length"));
			if(item.length < 0) {
				item.length = 0;
			}
			// deli_asc is a character code used as the pad character, for example "32" gives a
			// space. A missing attribute gives code 0, which is the NUL character.
			item.deli = String.valueOf((char)NumberUtils.toInt(node.attributeValue("deli_asc")));
			formatList.add(item);
		}
	}

	/**
	 * FastDateFormat is thread-safe, so all items share one instance.
	 */
	private static final FastDateFormat sdf = FastDateFormat.getInstance("HH:mm:ss,SSS");
	
	private class Item implements Runnable{
		private String name;
		private String desc;
		private String deli;
		private String deli_asc;
		private int length;
		
		public String getTrc(){
			String value = null;
			// A name with no '#' is an ETF field. A name with '#' that does not start with "#MSG",
			// or that has an unknown #MSG key, gives an empty value.
			if(name.indexOf("#") == -1){
				//不包括#号，是ETF的直接字段
				value = Etf.getChildValue(name);
			}else if(name.startsWith("#MSG")){
				String names = "";
				// substring(5) drops "#MSG" and one separator character, so "#MSG.SID" becomes
				// "SID".
				names = name.substring(5);
				if("SID".equalsIgnoreCase(names)){
					value = Msg.getMessageId();
				}else if("STM".equalsIgnoreCase(names)){
					value = sdf.format(new Date( Context.getInstance(MsgContext.class).getStartTime()));
				}else if ("ETM".equalsIgnoreCase(names)){
					value = sdf.format(new Date());
				}else if("RTM".equalsIgnoreCase(names)){
					// RTM is the elapsed time in seconds, so 1534 ms gives "1.534". RTMMS gives
					// the raw milliseconds.
					value = String.valueOf((System.currentTimeMillis() - 
							Context.getInstance(MsgContext.class).getStartTime())/1000.0);
				}else if("RTMMS".equalsIgnoreCase(names)){
					value = String.valueOf(System.currentTimeMillis() - 
							Context.getInstance(MsgContext.class).getStartTime());
				}else if ("TXNCOD".equalsIgnoreCase(names)){
					value = Msg.getProcessId();
				}else if(("APPNAM".equalsIgnoreCase(names))){
					value = Msg.getAppName();
				}
				
			}
			if(value == null){
				value = "";
			}else {
				value = value.trim();
			}
			byte[] val = value.getBytes();
			int len = length;
			// Width is counted in bytes. For a width of 10 and a 2-character value that takes 6
			// bytes, len = 10 - 6 + 2 = 6 characters, which makes 10 bytes with a one-byte pad.
			// rightPad never truncates, so a longer value overflows its column.
			if(value.length() != val.length){
				len = length - val.length + value.length();
			}
			return StringUtils.rightPad(value , len, deli);
		}
		
		public String getDesc() {
			return desc;
		}
		
		/**
		 * The header text follows the same byte-width rule as getTrc, so headers line up with
		 * their columns.
		 */
		public String getHeader(){
			byte[] val = getDesc().getBytes();
			int len = length;
			if(getDesc().length() != val.length){
				len = length - val.length + getDesc().length();
			}
			return StringUtils.rightPad(getDesc(), len, deli);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Item [");
			if (name != null) {
				builder.append("name=");
				builder.append(name);
				builder.append(", ");
			}
			if (desc != null) {
				builder.append("desc=");
				builder.append(desc);
				builder.append(", ");
			}
			if (deli != null) {
				builder.append("deli=");
				builder.append(deli);
				builder.append(", ");
			}
			if (deli_asc != null) {
				builder.append("deli_asc=");
				builder.append(deli_asc);
				builder.append(", ");
			}
			builder.append("length=");
			builder.append(length);
			builder.append("]");
			return builder.toString();
		}

		@Override
		public void run() {
		}
		
	}
}
