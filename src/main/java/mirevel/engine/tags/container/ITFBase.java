package mirevel.engine.tags.container;

/**
 * 描述:接口配置基类. <br>
 */
public class ITFBase {
	/**
	 * Zero means unset, and ITFChannel.addTransaction then fills in the channel's timeout.
	 */
	protected int timeout; //超时时间
	private Runnable pack;
	private Runnable unpack;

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

	public Runnable getPack() {
		return pack;
	}

	public void setPack(Runnable pack) {
		this.pack = pack;
	}

	public Runnable getUnpack() {
		return unpack;
	}

	public void setUnpack(Runnable unpack) {
		this.unpack = unpack;
	}
	
	

}
