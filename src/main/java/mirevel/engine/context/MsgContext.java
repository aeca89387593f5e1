/*
 * Per-message metadata: the id, application name, channel name and start time are fixed at
 * construction. The log level and timeout can be changed afterwards. It is a plain value holder.
 */
package mirevel.engine.context;

/**
 * 一个报文的基本信息
 */
public class MsgContext {
    private final String messageId;
    private final String appName;
    private final String channelName;
    private final long startTime;
    /**
     * Null until setLog_level is called.
     */
    private String log_level;
    /** 超时时间(毫秒) */
    private long timeOut = 60000;

    public MsgContext(String messageId, String appName, String channelName, long startTime) {
        this.messageId = messageId;
        this.appName = appName;
        this.channelName = channelName;
        this.startTime = startTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAppName() {
        return appName;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getLog_level() {
        return log_level;
    }

    public void setLog_level(String log_level) {
        this.log_level = log_level;
    }

    public long getTimeOut() {
        return timeOut;
    }

    /**
     * Stored as given with no range check; the default is 60000 ms, which is 60 s.
     */
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public String toString() {
        // Start time, log level and timeout are left out of this text.
        return String.format("MsgContext [messageId=%s, app=%s, channel=%s]", messageId, appName, channelName);
    }
}
