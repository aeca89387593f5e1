/*
 * Unpack container; type defaults to "fix" and dataType to "bin", with nothing inherited. It also
 * holds the static check and asc helpers that Pack and PackItem use.
 */
package mirevel.engine.tags;

import org.apache.commons.lang.math.NumberUtils;

import mirevel.engine.context.Err;

/**
 * 解包标签: 依次执行各item从输入流读取字段
 */
public class Unpack extends ContainerAction implements ItemContainer {
	private String type = "fix"; // fix:定长; deli:分隔符
	private String deli;
	private String dataType = "bin";

	@Override
	public UnpackItem createItem() {
		return new UnpackItem(this);
	}

	public void loadAfter() {
		check(this, getType(), getDeli());
	}

	/** 校验type及分隔符 */
	static void check(Object tag, String type, String deli) {
		// Case is ignored; a null type falls to the else branch and is reported as invalid.
		if ("deli".equalsIgnoreCase(type)) {
			if (deli == null)
				Err.addError("[%s]分隔符报文[deli]属性不允许为空", tag);
		} else if (!"fix".equalsIgnoreCase(type)) {
			Err.addError("[%s] [type]配置不合法:%s", tag, type);
		}
	}

	/** 分隔符的ASC码转换为分隔符 */
	static String asc(Object tag, String asc) {
		// Text that is not a number becomes -1 and is rejected; for example " 44 " gives a comma.
		int c = NumberUtils.toInt(asc.trim(), -1);
		if (c < 0 || c > 255) {
			Err.addError("[%s] [deli_asc]配置不合法!", tag);
			return null;
		}
		// Codes 0 to 255 map to a one-character string.
		return String.valueOf((char) c);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDeli() {
		return deli;
	}

	public void setDeli(String deli) {
		this.deli = deli;
	}

	public void setDeli_asc(String deli_asc) {
		this.deli = asc(this, deli_asc);
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Override
	public String toString() {
		return "Unpack [type=" + type + ", deli=" + deli + ", dataType=" + dataType + "]";
	}
}
