/*
 * Conditional branch of an If: it registers itself with the preceding If, and If calls match on
 * each branch in order and runs the first one whose condition is true.
 */
package mirevel.engine.tags.control;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

public class ElseIf extends ContainerAction {
	private Object condition;

	/**
	 * Parsed once here; match evaluates the parsed expression again on every call.
	 */
	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	/**
	 * The parent's last child must be an If, otherwise the cast throws ClassCastException.
	 */
	public void setParent(ContainerAction c) {
		If ifnode = (If) c.getLastChild();
		ifnode.addElseIf(this);
	}

	public boolean match() {
		try {
			return Msg.getExpValue(condition, boolean.class);
		} catch (TdExprException e) {
			Log.error(e, "表达式[%s]取值失败", condition);
			throw e;
		}
	}

	@Override
	public String toString() {
		if (condition == null)
			return "";

		StringBuilder builder = new StringBuilder();
		builder.append("ElseIf [condition=").append(condition).append("]");
		return builder.toString();
	}

}
