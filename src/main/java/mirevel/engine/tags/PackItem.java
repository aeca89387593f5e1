/*
 * Writes one field. The value comes from the evaluated expr or from Msg.get(name), and it is
 * encoded with the Charset in Context or the platform default. Delimited mode writes the value and
 * then the delimiter. Fixed mode pads or cuts the value to length. loadAfter must run before run,
 * because it sets the mode from the owning Pack and fills an inherited delimiter.
 */
package mirevel.engine.tags;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang.math.NumberUtils;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;

/**
 * 组包Item: 把ETF字段/#变量(或表达式)的值写入输出流, 定长右补空格或值+分隔符
 */
public class PackItem implements Runnable, IFileParser {
	private String name, desc, deli;
	/** 可为常量或表达式 */
	private Object length, expr;
	private final Pack pack;
	private boolean isDeli;

	public PackItem(Pack pack) {
		this.pack = pack;
	}

	@Override
	public void run() {
		// expr takes precedence over name when both are set.
		Object v = expr != null ? Msg.getExpValue(expr) : Msg.get(name);
		Charset charset = Context.peekInstance(Charset.class);
		if (charset == null)
			charset = Charset.defaultCharset();
		// A byte[] is written unchanged; null becomes empty, so in fixed mode it gives all spaces.
		byte[] bytes = v instanceof byte[] ? (byte[]) v : (v == null ? "" : v.toString()).getBytes(charset);
		if (isDeli) {
			BS.write(bytes);
			// Relies on a delimiter set on the item or taken from the pack in loadAfter.
			BS.write(deli.getBytes(charset));
		} else {
			// length is either a constant Integer or an expression evaluated for each message.
			int len = length instanceof Integer ? (Integer) length : Msg.getExpValue(length, int.class);
			// For example, "AB" with len 5 becomes "AB   ", and "ABCDEF" with len 4 becomes
			// "ABCD"; a negative len throws NegativeArraySizeException.
			byte[] out = Arrays.copyOf(bytes, len);
			Arrays.fill(out, Math.min(bytes.length, len), len, (byte) ' ');
			BS.write(out);
		}
		// The log shows the whole value, not the padded or cut bytes.
		if (Log.isInfoEnabled())
			Log.info("写入域  [%s] = [%s]", name == null ? expr : name, new String(bytes, charset));
	}

	@Override
	public void loadAfter() {
		if (name == null && expr == null) {
			Err.addError("[%s] [name]或[expr]属性不允许为空", this);
			return;
		}
		// Mode is fixed at load time; any type other than "deli" (in any case) counts as fixed.
		isDeli = "deli".equalsIgnoreCase(pack.getType());
		if (isDeli) {
			// Only delimited mode needs the delimiter; fixed mode checks length instead.
			if (deli == null) // 未设置则采用外围pack的设置
				deli = pack.getDeli();
		} else if (length == null) {
			Err.addError("[%s]非分隔符报文[length]属性不允许为空", this);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLength(String length) {
		length = length.trim();
		// A string of digits becomes an Integer constant, for example " 12 " gives 12; anything
		// else is parsed as an expression.
		this.length = NumberUtils.isDigits(length) ? Integer.valueOf(length) : Msg.parseExp(length);
	}

	public void setExpr(String expr) {
		this.expr = Msg.parseExp(expr);
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setDeli_asc(String deli_asc) {
		this.deli = Unpack.asc(this, deli_asc);
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "PackItem [name=" + name + ", expr=" + expr + ", length=" + length + ", deli=" + deli + ", desc=" + desc + "]";
	}
}
