/*
 * Evaluates expr as a String and runs every Case whose value equals it, without stopping at the
 * first match, then runs the Default if one is set. A Break thrown inside any case or the default
 * ends the whole switch and does not reach an enclosing loop.
 */
package mirevel.engine.tags.control;

import com.google.common.collect.Lists;

import java.util.List;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;

public class Switch implements Runnable {

	private Object expr;
	private List<Case> cases = Lists.newArrayList();
	private Default def;

	public void setExpr(String expression) {
		this.expr = Msg.parseExp(expression);
	}

	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	@Override
	public void run() {
		String v = null;
		try {
			v = Msg.getExpValue(expr, String.class);
		} catch (TdExprException e) {
			Log.error(e, "[%s]表达式取值失败" , this);
			throw e;
		}
		try{
		// Each case's match calls equals on v, so v must be non-null when cases exist; with cases
		// "a", "a" and v "a", both run, then the default.
		for (Case c : cases) {
			if (c.match(v)) {
				if (Log.isInfoEnabled())
					Log.info("执行case条件["+v+"="+c+"][true]");
				c.run();
			}
		}
		if (def != null)
			def.run();
		}catch(TdBreakException e){
			//忽略
		}
	}

	public void addCase(Case c) {
		cases.add(c);
	}

	public void setDefault(Default d) {
		def = d;
	}

	@Override
	public String toString() {
		return "Switch [expr=" + expr + ", cases=" + cases + ", def=" + def + "]";
	}

	public List<Case> getCases() {
		return cases;
	}

	public Default getDefault() {
		return def;
	}

}
