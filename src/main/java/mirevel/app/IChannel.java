/*
 * Named channel that runs as a task, has a start/stop lifecycle, and turns an argument array plus
 * a raw line into a string reply.
 */
package mirevel.app;

import mirevel.core.Lifecycle;

public interface IChannel extends Runnable, Lifecycle {
    String getName();
    String getDesc();
    String process(String[] args, String line);
    void init() throws Exception;
    void start();
    void stop();
    void destroy();
    boolean isRunning();
}
