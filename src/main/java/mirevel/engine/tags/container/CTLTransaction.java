/*
 * Runs one configured transaction. It applies the log level, publishes the pipeline and itself in
 * Context, and fires START. It then runs the optional before hook, the process, and the optional
 * after hook, closes Context's Closeables and fires END. Failures in after or END are logged and
 * ignored; any earlier failure writes an error response into Msg, closes the Closeables and hands
 * the exception to the pipeline.
 */
package mirevel.engine.tags.container;

import java.io.Closeable;
import java.util.List;

import mirevel.app.ITransaction;
import mirevel.context.Context;
import mirevel.engine.HasProperties;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.handler.TranEvent;
import mirevel.engine.handler.TranHandler;
import mirevel.handler.HandlerPipeLine;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

/**
 * 描述: 交易信息. <br>
 */
public class CTLTransaction extends HasProperties implements ITransaction {
	private String code;
	private String desc;
	private String log_level;
	/**
	 * Must be set before run; a null process throws inside the try and is handled as a failed
	 * transaction.
	 */
	private Runnable process = null;
	private Runnable before;
	private Runnable after;
	private HandlerPipeLine<TranHandler> pipeline = new HandlerPipeLine();

	public void run() {
		setMsgLogLevel();
		Context.seed(HandlerPipeLine.class, pipeline);
		Context.pushInstance(CTLTransaction.class,this);
		try {
			pipeline.handle(TranEvent.EVENT.START);
			if(before!=null){
				Log.info("starting before!");
				before.run();
				Log.info("end before!");
			}
			process.run();
			// The after hook has its own try, so its failure cannot turn a completed process into
			// an error response.
			try {
				if(after!=null){
					Log.info("starting after");
					after.run();
					Log.info("end after");
				}
			}catch(Exception e){
				Log.ignore(e);
			}
			closeAllCloseable();
			try{
				pipeline.handle(TranEvent.EVENT.END);
			}catch(Exception e){
				Log.ignore(e);
			}
		} catch (Exception e) {
			Log.error("当前交易ETF树结构为[%s]",Etf.dumpETF());
			// The response fields are overwritten with type E, code 9999 and the exception
			// message, which may be null.
			Msg.set("MsgTyp", "E");
			Msg.set("RspCod", "9999");
			Msg.set("RspMsg", e.getMessage());
			closeAllCloseable();
			// This call is not wrapped, so an exception from the pipeline's error handling leaves
			// run after the finally block executes.
			pipeline.handle(e);
			Log.error(e,"[%s]交易出错!%s",Msg.getMessageId(),e.getMessage());
		}finally{
			// Cleanup mirrors the setup: the seeded pipeline is removed and the pushed transaction
			// is popped.
			Context.removeInstance(HandlerPipeLine.class);
			Context.popInstance(CTLTransaction.class);
		}
	}

	/**
	 * 关闭所有当前上下文中的Closeable对象
	 */
	protected void closeAllCloseable() {
		List<Closeable> closes = Context.getListInstance(Closeable.class);
		if (closes != null) {
			for (Closeable close : closes){
				Log.closeQuietly(close);
			}
		}
	}
	
	public void setMsgLogLevel(){
		// A null level leaves the logger unchanged; otherwise the Context logger is cast to
		// TdLogger.
		if(log_level!=null){
			TdLogger logger = (TdLogger)Context.getInstance(ILog.class);
			logger.setLogLevel(log_level);
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setProcess(Runnable process) {
		this.process = process;
	}
	public Runnable getProcess(){
		return process;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @param before the before to set
	 */
	public void setBefore(Runnable before) {
		this.before = before;
	}

	/**
	 * @param after the after to set
	 */
	public void setAfter(Runnable after) {
		this.after = after;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CTLTransaction [");
		if (code != null) {
			builder.append("code=").append(code).append(", ");
		}
		if (desc != null) {
			builder.append("desc=").append(desc).append(", ");
		}
		if (process != null) {
			builder.append("process=").append(process).append(", ");
		}
		builder.append("]");
		return builder.toString();
	}

	/**
	 * @return the log_level
	 */
	public String getLog_level() {
		return log_level;
	}

	/**
	 * @param log_level the log_level to set
	 */
	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	/**
	 * @return the pipeline
	 */
	public HandlerPipeLine<TranHandler> getPipeline() {
		return pipeline;
	}
	
}
