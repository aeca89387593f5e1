/*
 * Declares init, start, stop and destroy plus a running query; only init declares checked
 * exceptions.
 */
package mirevel.core;

public interface Lifecycle {
    void init() throws Exception;
    void start();
    void stop();
    void destroy();
    boolean isRunning();
}
