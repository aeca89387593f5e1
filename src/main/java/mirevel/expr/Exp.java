/*
 * Static bridge that evaluates or assigns compiled TdExpr expressions against a given node. Values
 * that are not TdExpr pass through reads unchanged, so a field can hold either a literal or an
 * expression. Runtime errors are wrapped in TdExprException with the expression text, and a
 * TdExprException passes through unchanged.
 */
package mirevel.expr;

import java.math.BigDecimal;

import org.dom4j.Element;

import mirevel.expr.functions.TdExprException;

/**
 * 对给定的ETF节点求表达式的值或给表达式赋值
 */
public class Exp {
    /**
     * 报文的表达式状态:临时变量在Var中(Var.BEGIN),当前节点由调用者给出,
     * 编译后的表达式本身无状态,所以这里不需要另外保存什么。
     */
    public static void BEGIN() {
    }

    /** 求值;不是编译后的表达式时(如常量长度)原样返回 */
    public static Object getExpValue(Object exp, Element node) {
        // For example, the Integer 8 is returned as is.
        if (!(exp instanceof TdExpr))
            return exp;
        try {
            return ((TdExpr) exp).eval(node);
        } catch (TdExprException e) {
            // Rethrown as is so that it is not wrapped twice.
            throw e;
        } catch (RuntimeException e) {
            throw new TdExprException(String.format("表达式[%s]取值失败:%s", exp, e), e);
        }
    }

    /** 求值并转换为boolean/Boolean、int/Integer或String(null仍为null) */
    @SuppressWarnings("unchecked")
    public static <T> T getExpValue(Object exp, Element node, Class<T> type) {
        Object v = getExpValue(exp, node);
        Object r = v;
        // Types other than boolean, int and String get the raw value without conversion.
        if (type == boolean.class || type == Boolean.class) {
            r = TdExpr.truth(v);
        } else if (type == int.class || type == Integer.class) {
            BigDecimal n = TdExpr.num(v);
            // A non-null value that is not numeric fails; null goes on to the primitive check.
            if (n == null && v != null)
                throw new TdExprException(String.format("表达式[%s]的值[%s]不能转换为int", exp, v));
            // intValue drops the fraction, so 3.7 gives 3.
            r = n == null ? null : n.intValue();
        } else if (type == String.class) {
            r = TdExpr.str(v);
        }
        // Primitive targets cannot hold null, so null fails for int or boolean but is returned for
        // Integer or Boolean.
        if (r == null && type.isPrimitive())
            throw new TdExprException(String.format("表达式[%s]的值为空", exp));
        return (T) r;
    }

    /** 赋值:$(#name)原样存入临时变量,$(name)以文本存入当前节点的子元素 */
    public static void setExpValue(Object exp, Element node, Object value) {
        // Constants cannot be assigned, only compiled expressions.
        if (!(exp instanceof TdExpr))
            throw new TdExprException(String.format("[%s]不是可赋值的表达式", exp));
        try {
            ((TdExpr) exp).assign(node, value);
        } catch (TdExprException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new TdExprException(String.format("表达式[%s]赋值失败:%s", exp, e), e);
        }
    }
}
