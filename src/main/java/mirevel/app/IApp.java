/*
 * Named application that executes tasks, has a lifecycle and resolves instances by class.
 */
package mirevel.app;

import java.util.concurrent.Executor;

import mirevel.core.Lifecycle;

public interface IApp extends Executor,Lifecycle {
    String getName();
    String getDesc();
    <T> T getInstance(Class<T> cls);
}
