/*
 * Re-evaluates its boolean condition before every pass and runs its children while it is true,
 * stopping when it turns false or a Break is thrown. Continue goes straight back to the condition
 * check.
 */
package mirevel.engine.tags.control;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

public class While extends ContainerAction {

	private Object condition;

	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	@Override
	public void run() {
		// Without a Break or a false condition this never ends.
		while (true) {
			boolean c = false;

			Log.info("执行while条件[" + condition + "]");
			try {
				c = Msg.getExpValue(condition, boolean.class);
			} catch (TdExprException e) {
				// Logged and rethrown, which ends the loop.
				Log.error(e,"表达式[%s]取值失败。", condition);
				throw e;
			}
			if (!c) {
				Log.info("while条件[" + condition + "][false]");
				break;
			}
			Log.info("while条件[" + condition + "]--->[true]");
			try {
				runChilds();
			} catch (TdContinueException e) {
				Log.info("执行[continue]");
				continue;
			} catch (TdBreakException e) {
				Log.info("执行[break]");
				break;
			}
		}
	}
}
