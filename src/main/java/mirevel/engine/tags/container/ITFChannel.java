/*
 * Groups interface transactions by code and supplies defaults. addTransaction copies the channel
 * timeout into a transaction whose timeout is 0 and the channel log level into one that has none,
 * then stores it, replacing any earlier entry with the same code. pack and unpack expose the given
 * stream in Context while the transaction's step runs and pop it even on failure. Both assume that
 * the code and its step exist.
 */
package mirevel.engine.tags.container;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import mirevel.context.Context;
import mirevel.engine.itf.ITF;

/**
 * 描述:接口通道定义. <br>
 */
public class ITFChannel implements ITF {
	private String log_level = "ERROR";
	private int timeout;
	private Map<String,ITFTransaction> trans = Maps.newHashMap();

	public void addTransaction(ITFTransaction tran) {
		// Defaults are fixed at add time; changing the channel timeout later does not reach
		// transactions already added.
		if(tran.timeout==0)
			tran.setTimeout(timeout);
		if(tran.getLog_level()==null)
			tran.setLog_level(log_level);
		trans.put(tran.getCode(), tran);
	}

	public void setLog_level(String log_level) {
		this.log_level = log_level;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ITFChannel [log_level=").append(log_level)
				.append(", trans=").append(trans).append("]");
		return builder.toString();
	}

	public ITFTransaction getTransaction(String tranCode) {
		return trans.get(tranCode);
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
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
	public Map<String, ITFTransaction> getTrans() {
		return trans;
	}

	/**
	 * Returns false both for an unknown code and for a known code without a pack step.
	 */
	public boolean hasPacker(String code) {
		ITFTransaction t = trans.get(code);
		if(t==null)
			return false;
		if(t.getPack()!=null)
			return true;
		return false;
	}

	public boolean hasUnpacker(String code) {
		ITFTransaction t = trans.get(code);
		if(t==null)
			return false;
		if(t.getUnpack()!=null)
			return true;
		return false;
	}

	public void pack(String code,OutputStream out) {
		Context.pushInstance(OutputStream.class, out);
		try{
			trans.get(code).getPack().run();
		}finally{
			Context.popInstance(OutputStream.class);
		}
		
	}

	public void unpack(String code, InputStream in) {
		Context.pushInstance(InputStream.class, in);
		try{
			trans.get(code).getUnpack().run();
		}finally{
			Context.popInstance(InputStream.class);
		}
	}
	
	

}
