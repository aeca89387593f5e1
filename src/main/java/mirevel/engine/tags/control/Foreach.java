/*
 * Runs its children once per item of a source that is an Iterable or an Iterator. The source comes
 * from the child elements named by name, else the expr expression, else the supplier. Without
 * iterator, each item must be an Element and is pushed onto the Msg stack for the children and
 * popped afterwards; with iterator, the item is written to that expression instead. The loop
 * position is stored as the temp value "index", and Continue and Break thrown by the children skip
 * to the next item or end the loop.
 */
package mirevel.engine.tags.control;

import com.google.common.base.Supplier;

import java.util.Iterator;

import org.dom4j.Element;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.ContainerAction;
import mirevel.expr.functions.TdExprException;

/**
 * 遍历的数据来源用name指定子元素名，或者用表达式expr，或者用supplier
 * <p>
 * 若用iterator属性指定迭代器名，则不压栈，直接把当前值按表达式存入msg中
 *
 *
 */
public class Foreach extends ContainerAction {
	private String name; //求childs
	private Object expr; //表达式
	private Object iterator; //迭代器
	private Supplier supplier; //供应商
	
	public void setName(String name) {
		this.name = name;
	}

	public void setExpr(String expr) {
		this.expr = Msg.parseExp(expr);
	}

	//可用于特殊场合，如表达式中name取childs(name)结果再复杂一点时，不好取
	public void setSupplier(Supplier s){
		this.supplier = s;
	}

	//按表达式保存当前迭代值
	public void setIterator(String iterator) {
		this.iterator = Msg.parseExp(iterator);
	}

	/**
	 * Checks name first, so when name and expr are both set the expr is ignored; returns null when
	 * none is set, which run rejects.
	 */
	Object getSrc(){
		if(name!=null)
			return Msg.childs(name);
		if(expr!=null){
			try {
				return Msg.getExpValue(expr);
			} catch (TdExprException e) {
				Log.error(e, "表达式[%s]取值失败", expr);
				throw e;
			}
		}
		if(supplier!=null)
			return supplier.get();
		return null;
	}

	@SuppressWarnings("unchecked")
	private Iterator createIterator(Object src) {
		// A source of any other type throws IllegalArgumentException.
		if(src instanceof Iterable){
			return ((Iterable<Object>)src).iterator();
		}else if(src instanceof Iterator){
			return ((Iterator<Object>)src);
		}
		Log.error("表达式配置不正确");
		throw new IllegalArgumentException("表达式配置不正确");
	}
	/**
	 * 迭代的元素可以是子元素类型，也可以是String类型
	 */
	@Override
	public void run() {
		Object src = getSrc();
		if(src==null){
			Log.error("必须配置表达式expr!");
			throw new RuntimeException("必须配置表达式expr!");
		}
		Iterator it = createIterator(src);
		if (Log.isInfoEnabled())
			Log.info("执行  %s", this);
		if(Log.isDebugEnabled())
			Log.debug("src=%s", src);
		// Counts items started: a Break on the second of three items leaves index at 2, which the
		// final log reports.
		int index = 0;
		while (it.hasNext()) {
			Msg.setTmp("index", index++);
			Object nextObj = it.next();
			if(iterator==null){ //不指定迭代器名，迭代的是子元素
				// An item that is not an Element throws ClassCastException here.
				Msg.push((Element) nextObj);

				try {
					runChilds();
				} catch (TdContinueException e) {
					if (Log.isInfoEnabled())
						Log.info("执行  [Continue]");
				} catch (TdBreakException e) {
					if (Log.isInfoEnabled())
						Log.info("执行  [Break]");
					break;
				} finally {
					// Popping in finally keeps the Msg stack balanced even when a Break or any
					// other exception leaves the loop.
					Msg.pop();
				}
				continue;
			}
			//=========不压栈,指定了迭代器名，保存起来
			if(nextObj instanceof CharSequence)
				Log.info("[%s]=[%s]", iterator, nextObj);
			else if(nextObj instanceof Element)
				Log.info("[%s]=[%s]", iterator, ((Element)nextObj).asXML());
			// No push in this branch, so the children read the current item through the iterator
			// expression.
			Msg.setExpValue(iterator, nextObj);
			try {
				runChilds();
			} catch (TdContinueException e) {
				if (Log.isInfoEnabled())
					Log.info("执行  [Continue]");
				continue;
			} catch (TdBreakException e) {
				if (Log.isInfoEnabled())
					Log.info("执行  [Break]");
				break;
			}
		}
		Log.info("foreach完成，迭代%d次!", index);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Foreach [");
		if (name != null) {
			builder.append("name=").append(name);
		}
		if (expr != null) {
			builder.append(", expr=").append(expr);
		}
		if (iterator != null) {
			builder.append(", iterator=").append(iterator);
		}
		if (supplier != null) {
			builder.append(", supplier=").append(supplier);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getName() {
		return name;
	}

	public String getExpr() {
		return expr == null ? null : expr.toString();
	}

	public String getIterator() {
		return iterator == null ? null : iterator.toString();
	}

}
