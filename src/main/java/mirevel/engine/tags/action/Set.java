/*
 * Sets a message field by name to a value taken from a parsed expression when one is given, else
 * from the literal value, else the empty string, and logs the assignment.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;

public class Set implements Runnable {
	
	private String name;
	private String value;
	private Object expr;

	@Override
	public void run() {
		String value = get();
		Msg.set(name, value);
		if(Log.isInfoEnabled())
		Log.info(String.format("执行 Set name=[%s]  value=[%s] ", name,value));
	}
	
	/**
	 * The expression takes precedence over value even when both are set.
	 */
	private String get(){
		String value = "";
		if(expr != null){
			try{
				value = String.valueOf(Msg.getExpValue(expr, String.class));
				if(Log.isInfoEnabled())
				Log.info("执行表达式[%s][%s]", expr,value);
			} catch (TdExprException e) {
				// A failing expression is logged and rethrown, so run sets no field.
				Log.error(e, "表达式[%s]取值失败", expr);
				throw e;
			}
			return value;
		}else{
			// With neither source set, the result stays the empty string.
			if(this.value != null)
				value = this.value;
			return value;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpr() {
		return expr == null?null:expr.toString();
	}

	/**
	 * The expression is parsed once here; getExpr returns the parsed object's text.
	 */
	public void setExpr(String expr) {
		this.expr = Msg.parseExp(expr);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Set [");
		if (name != null) {
			builder.append("name=").append(name);
		}
		if (value != null) {
			builder.append(", value=").append(value);
		}
		if (expr != null) {
			builder.append(", expr=").append(expr);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
