/*
 * Runs its children a fixed number of times, taken from either a literal digit string or an
 * expression evaluated when the loop starts. Continue skips to the next pass and Break ends the
 * loop.
 */
package mirevel.engine.tags.control;

import org.apache.commons.lang.StringUtils;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

public class Loop  extends ContainerAction {
	private int count;
	private Object expr;
	private String s_expr;

	public void setExpr(String expr) {
		this.s_expr = expr;
		// Only all-digit strings count as literals, so "-2" or "n+1" are parsed as expressions; a
		// digit string too large for int makes parseInt throw NumberFormatException.
		if (StringUtils.isNumeric(expr))
			this.count = Integer.parseInt(expr);
		else
			this.expr = Msg.parseExp(expr);
	}
	public String getExpr(){
		return s_expr;
	}

	public int getLoopCount() {
		if (expr == null)
			return count;
		Integer o = null;
		try {
			o = Msg.getExpValue(expr, Integer.class);
		} catch (TdExprException e) {
			Log.error(e, "表达式[%s]取值失败", this);
			throw e;
		}
		// An expression that yields null is rejected rather than treated as zero.
		if(o==null){
			Log.error("LOOP循环条件不正确[%s]", s_expr);
			throw new IllegalArgumentException("LOOP循环条件不正确");
		}
		try {
			return o;
		} catch (NumberFormatException e) {
			Log.error(e, "LOOP循环条件不正确");
			throw new IllegalArgumentException("LOOP循环条件不正确", e);
		}
	}

	/**
	 * 按循环次数重复执行子元素
	 */
	@Override
	public void run() {
		// Evaluated once, so changes made inside the body don't alter the count; zero or a
		// negative count runs nothing, and "3" runs exactly three passes.
		int  c = getLoopCount();
		for (int i = 0; i< c; i++) {
			if(Log.isInfoEnabled())
				Log.info("执行Loop循环,共"+c+"次,现在第" + (i + 1) +"次");

			try {
				runChilds();
			} catch (TdContinueException e) {
				Log.info("执行[continue]");
			} catch (TdBreakException e) {
				Log.info("执行[break]");
				break;
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Loop [");
		if (expr != null) {
			builder.append("expr=").append(s_expr);
		}
		builder.append("]");
		return builder.toString();
	}
}
