package mirevel.engine.handler;

/**
 * 交易事件
 *
 */
public interface TranEvent {
	/**
	 * Because EVENT implements TranEvent, its constants can be passed wherever a TranEvent is
	 * expected.
	 */
	public enum EVENT implements TranEvent{
		/** 交易开始 */
		START,
		/** 交易结束 */
		END,
		/** 交易处理中 */
		INTERLEAVE
	}
}
