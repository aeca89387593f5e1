/*
 * Runs one flow step, either an atom function or an expression. Setting both func and expr is a
 * configuration error. loadAfter builds the Callable from the named IAtomFunction and the paras,
 * so every Para must be added first. run stores the function's return value as the message return
 * code; a nonzero value runs the registered Error handlers and ends the step. TdReturnException
 * always passes through; other failures propagate unless error is "ignore", in which case they are
 * logged and the return code becomes -1.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;

import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.control.Error;
import mirevel.engine.tags.control.TdReturnException;
import mirevel.expr.functions.TdExprException;

/**
 * 执行原子函数 或 表索式
 */
public class Do implements Runnable{

	private String func;	/**	 * 原子函数名称接口	 */
	private Object expr;	/**	 * 表达式 1、$(var), 2、$(P1)...., $(PN),转换下 3、p1,p2,... 	 */
	private String exprs=null;
	private String error;	/**	 * ignore 忽略错误, 后续动作继续执行，不影规响主流程的执行	 */
	/**
	 * 调用 atomFunction 的参数集合
	 */
	private List<Para> paras = Lists.newArrayList();
	/**
	 * 若是func 方式，存储原子功能实例===>解析时实例化实例，运行时执行这些逻辑
	 */
	private Callable<Integer> atomFunction;

    /** 存储错误注册列表*/
    private List<Error> errors = Lists.newArrayList();

	@Override
	public void run() {
		if (Log.isInfoEnabled()) {
			if (func != null) {
				Log.info("执行 Do func=[%s]  ", func);
			} else if (expr != null) {
				Log.info("执行 Do expr=[%s]  ", exprs);
			}
		}
		try {
			if (func != null) {
				Integer ret = atomFunction.call();
				Log.info(func + "返回:" + ret);
				Msg.setRetCod(ret);
		        // For example, ret 3 sets return code 3, runs each Error in order, then returns;
		        // ret 0 lets the flow go on.
		        if(ret != 0) {
		        	for (Error error : errors) {
		        		error.run();
		        	}
		        	return ;
		        }
			} else if (expr != null) {
				try {
					// The value is discarded; the expression runs only for its effects on the
					// message.
					Msg.getExpValue(expr);
				} catch (TdExprException e) {
					Log.error(e, "表达式[%s]取值失败", expr);
					throw e;
				}
			}
		} catch (TdReturnException e) {
			// Rethrown before the generic catch so that "ignore" never swallows a return.
			throw e;
		} catch (Exception e) {
			if (!"ignore".equalsIgnoreCase(error)) { // 忽略错误
				// 没有错误设置，自然向上抛出
				throw Throwables.propagate(e);
			} else {
				Log.error(e, func + "执行出错!忽略错误，继续执行!" + e.getMessage());
				Msg.setRetCod(-1);
			}
		}
	}

	public void setFunc(String func) {
		if (expr != null) {
			Err.addError(
					" Do 属性 expr/func 不可同时设置 func=%s, expr=%s", func, expr);
		}
		// A name without a dot gets the "pub." prefix: "sum" becomes "pub.sum", while "x.sum" is
		// kept.
		if (func.indexOf(".") == -1) {
			this.func = "pub." + func;
		} else {
			this.func = func;
		}
	}

	public void setExpr(String expr) {
		if (func != null) {
			Err.addError(
					" Do 属性 expr/func 不可同时设置 func=%s, expr=%s", func, expr);
		}
		this.expr = Msg.parseExp(expr);
		this.exprs = expr;
	}

	public String getExpr(){
		return this.exprs;
	}

	public void setError(String error) {
		this.error = error.toLowerCase();
	}
	public void addPara(Para para) {
		paras.add(para);
	}
	
	public void addError(Error error) {
		this.errors.add(error);
	}
	public void loadAfter() {
		if (func != null) {
			atomFunction = getAtomFunction(func, paras);
			if (atomFunction instanceof IFileParser) {
				((IFileParser) atomFunction).loadAfter();
			}
		}
	}

	/**
	 * 根据名称获取原子函数
	 */
	public static Callable<Integer> getAtomFunction(String name, List<Para> paras) {
		// The atom function is found by interface and name; a miss records an error and leaves
		// atomFunction null.
		IAtomFunction f = Context.getInstance(IAtomFunction.class, name);
		if(f == null) {
			Err.addError("没有找到原子函数：%s", name);
			return null;
		}
		return f.get(paras);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Do [");
		if (func != null) {
			builder.append("  func=").append(func);
		}
		if (expr != null) {
			builder.append("  expr=").append(expr);
		}
		if (error != null) {
			builder.append("  error=").append(error);
		}
		builder.append("]");
		return builder.toString();
	}

	public String getFunc() {
		return this.func;
	}

	/**
	 * Sets the callable directly, without the lookup in loadAfter.
	 */
	public void setAtc(Callable<Integer> atomFunction) {
		this.atomFunction = atomFunction;
	}

	public List<Para> getParas() {
		return paras;
	}

	public String getError() {
		return error;
	}

	public List<Error> getErrors() { return errors; }
  
}
