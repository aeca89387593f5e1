/*
 * Parses one field of an incoming message, stores it in Msg under the item's name, and can then
 * replace it with the result of an expression. The setters run first. loadAfter then copies type,
 * delimiter and dataType from the owning Unpack, and run depends on those values being set.
 * readBytes chooses where the value comes from: a child of the current XML element if Xml.peek
 * returns one; otherwise text up to the delimiter from the context Reader; otherwise fixed-length
 * bytes from BS, decoded with the context Charset or the platform default.
 */
package mirevel.engine.tags;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

import mirevel.context.Context;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.Xml;
import mirevel.expr.functions.TdExprException;
import mirevel.util.TdByteUtil;

/**
 * 报文Item
 */
public class UnpackItem implements Runnable, IFileParser {

    private String name, desc;
    /** 可为常量或表达式,必须以：$( 作为表达式开始*/
    private Object length, expr;
    private String deli;//分隔符
    private byte b_deli;//分隔符
    /**
     * Equals 5,242,880 bytes; setLength refuses any constant length above this.
     */
    private static final int FIXED_MSG_MAX_LENGTH = 1024*1024*5;//字节
    private String deli_asc;//用于配置分隔符ASC码

    /**
     * Filled only by loadAfter from the owning Unpack; readBytes compares it without case, so
     * loadAfter must run before run.
     */
    private String type;//deli：分隔符;fix:定长(length)

    private final Unpack unpack;//挂靠的 Unpack 

    /**
     * Stays null until loadAfter, yet readBytes compares it for every item that is neither XML nor
     * delimiter based.
     */
    private String dataType = null;

    public UnpackItem(Unpack unpack) {
        this.unpack = unpack;
    }

    /** 若是分隔符的设置方式，这里进行异符界定转换  */
    public void setDeli_asc(String deli_asc) {
        // "-1" stores the Integer -1 in length, which readBytes treats as "read all remaining
        // bytes"; deli and deli_asc are left as they were.
        if("-1".equals(deli_asc)) {//表示读取完本tag中所有的数据，也就是剩余的拟文
            this.length = -1;
            return;
        }
        this.deli_asc = deli_asc;
        deli_asc = deli_asc.trim();
        // NumberUtils.toInt returns 0 for text that does not parse, so such text gives char 0 as
        // the delimiter rather than an error; "44" gives ','.
        int asc = NumberUtils.toInt(deli_asc);
        if(asc >= 0 && asc <= 255) {
            this.deli = String.valueOf((char)asc);
        }else {
            Err.addError("[%s] [deli_asc]配置不合法!", this);
        }
    }
    public void setDeli(String deli) {
        this.deli = deli;
    }

    /** 从当个次通信报文中解析相应字段数据*/
    @Override
    public void run() {
        // The raw value is stored first, so expr can refer to it by the item's name.
        String msg = readBytes();
        String nameValue = name;
        Msg.set(nameValue, msg);
        if(Log.isInfoEnabled()) {
            Log.info(String.format("获取域  [%s] = [%s]", name, msg));
        }
        if(expr != null) {
            try {
                Object value = Msg.getExpValue(expr, String.class);
                if(Log.isInfoEnabled()) {
                    Log.info(String.format("执行表达式[%s]=[%s]->[%s]", nameValue, expr, value));
                }
                // The expression result overwrites the raw value under the same name.
                Msg.set(nameValue, value);
            } catch (TdExprException e) {
                Log.error(e, String.format("执行表达式[%s]失败!", expr));
                throw new IllegalStateException("执行表达式失败", e);
            }
        }
    }

    /** 根据type从流中取出值 */
    private String readBytes()
    {
        int len = 0;
        Element xml = Xml.peek();
        // For XML input the child element with the item's name is returned at once; dom4j's
        // elementText gives null when there is no such child.
        if(xml != null) return xml.elementText(name);//XML来源:取同名子元素
        if(type.equalsIgnoreCase("deli"))return readDeli();//按分隔符读取

        // An Integer is a constant from setLength or the -1 from setDeli_asc; anything else is a
        // parsed expression, evaluated again for each message.
        if(length instanceof Integer) {
            len = (Integer)length;
        }else {
            try {
            	len = Msg.getExpValue(length, int.class);
            } catch (TdExprException e) {
            	Log.error(e, "获取[%s]长度时出错!", this);
            	throw e;
            }
        }
        String result = null;

        Charset charset  =  Context.peekInstance(Charset.class);
        if(charset == null) {
        	charset = Charset.defaultCharset();
        }
        if(dataType.equalsIgnoreCase("bin")) {
            try {
            	// A length of -1 takes everything left in BS; any other length reads exactly that
            	// many bytes.
            	if(len != -1) {
            		byte[] bytes = BS.read(len);
            		if(Log.isDebugEnabled()) {
            			Log.debug("字符编码%s, 原始字节%s", charset.toString(),  TdByteUtil.toHex(bytes));
            		}
            		result = new String(bytes, charset.toString());
            	}else {//读取全部剩余报文
            		Log.info("从当前通讯报文中读取全部剩余报文！");
            		result = new String(BS.readAll(), charset.toString());
            	}
            } catch (UnsupportedEncodingException e) {
            	Log.error(e, "不支持的字符集%s!", charset);
            }

        }else {
            Log.error("平台马上就要实现的功能!!!!!!!!!!!!!!!!!!");
        }

        return result;
    }

    /** 读取分隔符*/
    @SuppressWarnings("resource")
    private String readDeli()
    {
        Reader reader = Context.peekInstance(Reader.class);
        StringBuilder sb = new StringBuilder(256);

        // Only the first character of deli is used, so a deli of "||" ends the field at the first
        // '|'.
        char c_deli = deli.charAt(0);
        try {
            while(true) {
                // Reading stops at the delimiter or end of stream; the delimiter is consumed and
                // is not part of the value.
                int ch = reader.read();
                if(ch == -1 || ch == c_deli) {
                    break;
                }
                sb.append((char)ch);
            }
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }

        return sb.toString();
    }

    /** 在 Unpack 时间点确定子元素宽度*/
    int len()
    {
        // Evaluates length through Msg for the current message when Unpack needs the width.
        return Msg.getExpValue(length, int.class);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLength(String length) {
        length = length.trim();
        // isNumeric accepts digits only, so values such as "-1" or "$(...)" take the expression
        // branch.
        if(StringUtils.isNumeric(length)) {//常量
            if(Integer.parseInt(length) > FIXED_MSG_MAX_LENGTH) {
                Err.addError("length 长度[%s]>[%d]", length, FIXED_MSG_MAX_LENGTH);
                // A constant that is too large records an error and leaves length unset; loadAfter
                // then also reports it for non-delimiter items.
                return;
            }
            this.length = Integer.parseInt(length);
        }else {
            this.length = Msg.parseExp(length);
        }
    }

    public void setExpr(String expr) {
        this.expr = Msg.parseExp(expr);
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return new StringBuilder("UnpackItem [")
                .append(name != null ? "name=" + name : "")
                .append(expr != null ? ", expr=" + expr : "")
                .append(desc != null ? ", desc=" + desc : "")
                .append(length != null ? ", length=" + length : "")
                .append(deli != null ? ", deli=" + deli : "")
                .append(type != null ? ", type=" + type : "")
                .append(deli_asc != null ? ", deli_asc=" + deli_asc : "")
                .append("]")
                .toString();
    }
    @Override
    public void loadAfter() {
        if(name == null) {
            Err.addError("[%s] [name]属性不允许为空", this);
            return;
        }
        // The type always comes from the Unpack; an item cannot override it.
        type = unpack.getType();
        if(!"deli".equalsIgnoreCase(type)) {
            if(length == null) {
                Err.addError("[%s]非分隔符报文[length]属性不允许为空", this);
                return;
            }
        }else {
            // A delimiter set on the item wins; otherwise the Unpack's is used, and its first byte
            // in the platform encoding goes to b_deli.
            if(deli == null) {//如果当前为设置，则采用外围tag的设置
                deli = unpack.getDeli();
                byte[] bytes = deli.getBytes();
                b_deli = bytes[0];
            }
        }
        dataType = unpack.getDataType();
        Log.info("设置当前Item [%s] dataType属性[%s]", this, dataType);
    }
    public String getName() {
        return name;
    }
    public String getLength() {
        return length == null ? null : length.toString();
    }
    public String getExpr() {
        return expr == null ? null : expr.toString();
    }
    public String getDesc() {
        return desc;
    }
    public String getDeli() {
        return deli;
    }
}
