/*
 * Extends the ETF helpers with one key syntax that routes between XML children and temporary
 * variables, expression parsing and evaluation against the current element, and per-message
 * metadata kept in a MsgContext stored in Context. BEGIN seeds that MsgContext with the current
 * time as start time, which leftTime and the other ctx-based getters read later. Return code and
 * process id are kept as temporary variables under fixed names.
 */
package mirevel.engine.context;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

import mirevel.context.Context;
import mirevel.expr.Exp;
import mirevel.expr.TdExpr;

public class Msg extends Etf {

    private static MsgContext ctx() {
        return Context.getInstance(MsgContext.class);
    }

    // Keys prefixed with '#' address temporary variables instead of ETF nodes.
    public static void set(String key, Object v) {
        checkNotNull(key);
        if (key.startsWith("#")) {
            Var.setVariable(key.substring(1), v);
        } else {
            // Values bound for the ETF are cast to String, so any other type throws
            // ClassCastException.
            Etf.setChildValue(key, (String) v);
        }
    }

    public static Object get(String key) {
        checkNotNull(key);
        if (key.startsWith("#")) {
            return Var.getVariable(key.substring(1));
        } else {
            return Etf.getChildValue(key);
        }
    }

    public static Object delete(String key) {
        checkNotNull(key);
        if (key.startsWith("#")) {
            return Var.removeVariable(key.substring(1));
        } else {
            Etf.deleteChild(key);
            return null;
        }

    }

    public static void setTmp(String k, Object v) {
        Var.setVariable(k, v);
    }

    public static Object getTmp(String k) {
        return Var.getVariable(k);
    }

    public static void setVariable(String k, Object v) {
        Var.setVariable(k, v);
    }

    public static Object getVariable(String k) {
        return Var.getVariable(k);
    }

    public static Object removeTmp(String k) {
        return Var.removeVariable(k);
    }


    /**
     * The text is first read as a literal, so "12" yields 12; otherwise it is used as a key, so
     * "#cnt" reads variable cnt and "AMT" reads child AMT. Byte arrays are decoded with the
     * platform charset before parsing, and null or any other type fails checkState with
     * IllegalStateException.
     */
    public static int expInt(String exp) {
        try {
            return Integer.parseInt(exp);
        } catch (NumberFormatException e) {
            Object v = get(exp);
            if (v instanceof byte[])
                return Integer.parseInt(new String((byte[]) v));
            else if (v instanceof String)
                return Integer.parseInt((String) v);
            else
                checkState(false, "类型%s不能转换为int", v == null ? null : v.getClass());
            return 0;
        }
    }
    public static void createAndPushChild(String child) {
        push(addNode(child));
    }


    /**
     * Parse errors are recorded through Err.addError instead of thrown, and null is returned; a
     * blank expression gets its own message.
     */
    public static Object parseExp(String exp) {
        try {
            return TdExpr.parseExp(exp);
        } catch (Exception e) {
            if (StringUtils.isBlank(exp)) {
                Err.addError("表达式[%s]解析失败,表达式配置时,不允许出现空白表达式!", exp);
            } else {
                Err.addError("表达式[%s]解析失败:%s", exp, e.getMessage());
            }

        }
        return null;
    }

    public static Object getExpValue(Object exp) {
        return Exp.getExpValue(exp, Etf.peek());
    }

    public static <T> T getExpValue(Object exp, Class<T> type) {
        return Exp.getExpValue(exp, Etf.peek(), type);
    }


    public static  void setExpValue(Object exp,Object value) {
        Exp.setExpValue(exp, Etf.peek(), value);
    }

    public static void setRetCod(Integer retCod) {
        Msg.setTmp("RetCod", retCod);

    }

    /**
     * An unset return code is stored as 0 before returning, so later reads find it; a stored value
     * that is not an Integer throws ClassCastException.
     */
    public static int getRetCod() {
        Object ret = Msg.getTmp("RetCod");
        if (ret == null) {
            Msg.setTmp("RetCod", 0);
            return 0;
        }
        return (Integer) ret;
    }

    public static void dump() {
        if (Log.isInfoEnabled()) {
            Log.info(Msg.dumpETF());
        }
    }

    public static String getAppName() {
        return ctx().getAppName();
    }

    public static <T> T getInstance(Class<T> type) {
        return Context.getInstance(type);
    }

    /**
     * Start time plus timeout minus now: start 1000, timeout 5000, now 4000 gives 2000 ms; the
     * result goes negative once the timeout has passed.
     */
    public static long leftTime() {
        MsgContext ctx = ctx();
        return ctx.getStartTime() + ctx.getTimeOut() - System.currentTimeMillis();
    }

    public static void setTimeOut(long timeout) {
        // The check rejects zero as well as negative values.
        Preconditions.checkArgument(timeout > 0, "超时时间不能为负数%d", timeout);
        ctx().setTimeOut(timeout);
    }

    public static String getMessageId() {
        return ctx().getMessageId();
    }

    public static long getStartTime() {
        return ctx().getStartTime();
    }

    /**
     * Records the current time as the message start time, the base that leftTime measures from.
     */
    public static void BEGIN(String logName, String appName, String name) {
        MsgContext ctx = new MsgContext(logName, appName, name, System.currentTimeMillis());
        Context.seed(MsgContext.class, ctx);
    }

    /**
     * Stored as the temporary variable "sys.code", so it is also reachable as
     * Msg.get("#sys.code").
     */
    public static String getProcessId() {
        return (String) getTmp("sys.code");
    }

    public static void setProcessId(String id) {
        setTmp("sys.code", id);
    }

}
