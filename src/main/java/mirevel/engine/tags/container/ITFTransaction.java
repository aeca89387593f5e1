/*
 * Describes one interface transaction: code, description, log level, a monitor switch value, and
 * the timeout and pack/unpack steps from ITFBase. Its setMsg methods push the level and timeout
 * into the current message context.
 */
package mirevel.engine.tags.container;

import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.log.ILog;
import mirevel.log.TdLogger;

/**
 * 描述:接口交易. <br>
 */
public class ITFTransaction extends ITFBase{
	private String code;
	private String desc;
	private String log_level;
	private String mon_switch;
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getLog_level() {
		return log_level;
	}
	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}
	public String getMon_switch() {
		return mon_switch;
	}
	public void setMon_switch(String mon_switch) {
		this.mon_switch = mon_switch;
	}
	public void setMsgLogLevel(){
		// Null leaves the logger unchanged; otherwise the Context logger is cast to TdLogger.
		if(log_level!=null){
			TdLogger logger = (TdLogger)Context.getInstance(ILog.class);
			logger.setLogLevel(log_level);
		}
	}
	
	public void setMsgTimeOut(){
		// The timeout is in seconds and Msg takes milliseconds, so 30 becomes 30000; zero or a
		// negative value sets nothing.
		if(timeout>0){
			Log.info("设置交易超时时间%d秒",timeout);
			Msg.setTimeOut(timeout*1000);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ITFTransaction [code=").append(code)
				.append(", log_level=").append(log_level)
				.append(", mon_switch=").append(mon_switch)
				.append(", timeout=").append(timeout).append("]");
		return builder.toString();
	}
	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}
	/**
	 * @param desc the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	
	
	

}
