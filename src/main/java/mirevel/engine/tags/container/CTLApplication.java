/*
 * Holds transactions keyed by code and functions keyed by name, and copies shared settings into
 * each transaction as it is added. The constructor pushes this object into Context as the
 * IFunctionProvider. loadAfter pops it, builds the handler classes listed under "tranHandler",
 * injects them, and appends every collected handler to each transaction's pipeline. Hooks and the
 * default log level reach a transaction only when it is added, so their setters must run before
 * addTransaction.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import mirevel.Injector;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Err;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.IFunction;
import mirevel.engine.context.Log;
import mirevel.engine.handler.TranHandler;
import mirevel.engine.tags.action.BeforeAfter;
import mirevel.engine.tags.action.Function;

/**
* 描述:交易容器. <br>
*/
public class CTLApplication extends HasProperties  implements IFunctionProvider , ITransContainer {
	private String name;
	private String log_level = "ERROR";
	private Map<String,Function> funcs = Maps.newHashMap();
	/**
	 * The linked map keeps transactions in insertion order, which is the order loadAfter walks
	 * them when it attaches handlers.
	 */
	private Map<String,CTLTransaction> trans = Maps.newLinkedHashMap();
	private BeforeAfter before;
	private BeforeAfter after;
	private List<TranHandler> tranHandlers = Lists.newArrayList();
	public CTLApplication(){
		/**
		 * 内部组件需要使用 IFunctionProvider引用
		 */
		Context.pushInstance(IFunctionProvider.class,this);
	}
	
	public Map<String,CTLTransaction> getTransactions(){
		return trans;
	}

	public void addTransaction(CTLTransaction transaction) {
		// A hook is attached only when its apply accepts this transaction's code, so one hook can
		// target a subset of codes.
		if(before!=null&&before.apply(transaction.getCode()))
			transaction.setBefore(before);
		
		if(after!=null&&after.apply(transaction.getCode()))
			transaction.setAfter(after);
		
		if(transaction.getLog_level()==null)
			transaction.setLog_level(log_level);
		
		// A duplicate code replaces the earlier transaction; put returns the displaced one, which
		// is only logged as a warning.
		CTLTransaction tran = trans.put(transaction.getCode(), transaction);
		if(tran!=null)
			Log.warn("交易[%s]重复定义!!!",tran.getCode());
	}

	@Override
	public void addFunction(Function f) {
		funcs.put(f.getName(), f);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	public void loadAfter() {
		Context.popInstance(IFunctionProvider.class);
		buildTranHandlers((List<Class>) Context.getInstance("tranHandler"));
		// Handlers are appended after any already on each pipeline, in list order. Those added
		// earlier through addInterceptor come before the class-built ones, because
		// buildTranHandlers appends to the same list.
		if(!tranHandlers.isEmpty()){
			for(CTLTransaction tran:trans.values()){
				for(TranHandler h:tranHandlers){
					tran.getPipeline().addLast(h);
				}
			}
		}
	}
	
	public Runnable getTrans(String code){
		return trans.get(code);
	}

	@Override
	public IFunction getFunction(String name) {
		return funcs.get(name);
	}

	public void setBefore(BeforeAfter before) {
		this.before = before;
	}

	public void setAfter(BeforeAfter after) {
		this.after = after;
	}

	public void addInterceptor(Object obj) {
		// A parser-style interceptor gets its loadAfter call whether or not it is also a
		// TranHandler.
		if(obj instanceof IFileParser)
			((IFileParser)obj).loadAfter();
		if(obj instanceof TranHandler){
			tranHandlers.add((TranHandler) obj);
		}else{
			// Anything that is not a TranHandler is reported both to the log and to Err, and is
			// not kept.
			Log.error("不能识别的交易拦截器%s",obj.getClass().getName());
			Err.addError("不能识别的交易拦截器%s", obj.getClass().getName());
		}
	}
	
	private void injectObjects(Iterable<?> objs){
		Injector injector = new DynObjectInjector(Context.getPrototype());
		for(Object obj:objs)
			injector.inject(obj);
	}
	
	private void buildTranHandlers(List<Class> cs){
		if(cs!=null&&!cs.isEmpty()){
			for(Class c:cs){
				Log.info("构造交易Handler : %s",c.getName());
				try {
					// newInstance needs an accessible no-arg constructor. A class that fails to
					// build or to cast is logged and skipped, so the remaining classes still load.
					tranHandlers.add((TranHandler) c.newInstance());
				} catch (Exception e) {
					Log.error(e,"构造交易Handler对象失败%s",c.getName());
				}
			}
			injectObjects(tranHandlers);
		}else{
			Log.info("没有配置公共的交易拦截器!");
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the log_level
	 */
	public String getLog_level() {
		return log_level;
	}

	/**
	 * @return the trans
	 */
	public Map<String, CTLTransaction> getTrans() {
		return trans;
	}

	/**
	 * @return the before
	 */
	public BeforeAfter getBefore() {
		return before;
	}

	/**
	 * @return the after
	 */
	public BeforeAfter getAfter() {
		return after;
	}

	@Override
	public Runnable getTransaction(String code) {
		return trans.get(code);
	}
	
}
