/*
 * Routes exceptions and START and END transaction events to hook methods that do nothing by
 * default. On every path, after the hook, the event is passed on with ctx.next. Subclasses add
 * behaviour only by overriding the hooks.
 */
package mirevel.engine.handler;

import mirevel.handler.Handler;
import mirevel.handler.HandlerContext;

public class TranHandler implements Handler{
	

	@Override
	public void handle(final HandlerContext ctx, final Object event) {
		if(event instanceof Exception){
			handleException((Exception)event);
			ctx.next(event);
		}else if (event instanceof TranEvent){
			handlerTranEvent(ctx, (TranEvent)event);
		}else{
			ctx.next(event);
		}

	}
	
	/**
	 * A hook runs before ctx.next, so a hook that throws keeps the event from reaching later
	 * handlers. INTERLEAVE and any other event are passed on without a hook.
	 */
	protected void handlerTranEvent(HandlerContext ctx, TranEvent event){
		if (event == TranEvent.EVENT.START) {
			handleTranStart();		//如果有需要，子类去实现真正的逻辑
			ctx.next(event);
		}else if (event == TranEvent.EVENT.END) {
			handleTranEnd();
			ctx.next(event);
		} else {
			ctx.next(event);
		}
	}
	
	protected void handleTranStart(){
		
	}
	
	protected void handleException(Exception e) {
		
	}
	
	protected void handleTranEnd(){
		
	}
}
