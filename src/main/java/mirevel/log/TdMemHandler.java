/*
 * Keeps records in memory in arrival order until dumpTo forwards them to another handler.
 */
package mirevel.log;

import java.util.ArrayList;
import java.util.List;

/**
 * 把记录留在内存, 之后转给另一个handler
 */
public class TdMemHandler implements ILogHandler {
    private static class Rec {
        final long time;
        final String name;
        final TdLoggerLevel level;
        final String msg;
        final Throwable t;

        Rec(long time, String name, TdLoggerLevel level, String msg, Throwable t) {
            this.time = time;
            this.name = name;
            this.level = level;
            this.msg = msg;
            this.t = t;
        }
    }

    /**
     * Guarded by this object's lock, which publish and dumpTo both hold.
     */
    private final List<Rec> records = new ArrayList<>();

    public synchronized void publish(long time, String loggerName, TdLoggerLevel level, String message, Throwable t) {
        records.add(new Rec(time, loggerName, level, message, t));
    }

    /** 把不低于level的记录交给handler, 然后清空 */
    public synchronized void dumpTo(ILogHandler handler, TdLoggerLevel level) {
        for (Rec r : records) {
            // Records below level are not forwarded but are still cleared afterwards, so they are
            // lost.
            if (r.level.compareTo(level) >= 0)
                handler.publish(r.time, r.name, r.level, r.msg, r.t);
        }
        records.clear();
    }
}
