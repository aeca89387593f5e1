/*
 * Evaluates its condition as a boolean and runs its own children when it is true. When it is
 * false, it checks the registered ElseIf branches in the order they were added and runs only the
 * first that matches, so later conditions are not evaluated; if none matches, the Else node runs
 * when one was set. ElseIf and Else attach themselves through their setParent methods.
 */
package mirevel.engine.tags.control;

import java.util.ArrayList;
import java.util.List;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

public class If extends ContainerAction implements Runnable{

	private Object condition;
	/**
	 * Filled by ElseIf.setParent in document order; getElseIfs returns this list itself.
	 */
	private List<ElseIf> elseIfs = new ArrayList<ElseIf>();
	private Runnable elseNode;

	public void setCondition(String condition) {
		this.condition = Msg.parseExp(condition);
	}

	public String getCondition() {
		return condition == null ? null : condition.toString();
	}

	@Override
	public void run() {
		boolean c = false;
		try {
			c =  Msg.getExpValue(condition, boolean.class);
		} catch (TdExprException e) {
			// Logged and rethrown, so no branch runs.
			Log.error(e,"[%s]表达式[%s]取值失败", this, condition);
			throw e;
		}
		Log.info("执行判断[%s]->[%s]",  condition, c?"true":"false");
		if (!c) {
			boolean matched = false;
			for (ElseIf eif : elseIfs) {
				if (eif.match()) {
					eif.run();
					matched = true;
					break;
				}
			}
			if (!matched && elseNode != null)
				elseNode.run();
			return;
		}
		runChilds();
	}

	public void addElseIf(ElseIf eif) {
		elseIfs.add(eif);
	}

	public void setElse(Runnable r) {
		elseNode = r;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("If [");
		if (condition != null) {
			builder.append("condition=\"").append(condition).append("\"");
		}
		if (elseIfs.size() > 0) {
			builder.append(", ").append("elseIf=").append(elseIfs);
		}
		if (elseNode != null) {
			builder.append(", ").append("else=").append(elseNode);
		}
		builder.append("]");
		return builder.toString();
	}

	public List<ElseIf> getElseIfs() {
		return elseIfs;
	}

	public Runnable getElse() {
		return elseNode;
	}

	

}
