/*
 * Declares one run(Runnable) hook; an implementation receives the task instead of being the task.
 */
package mirevel;

/**
 * 包装执行一个Runnable
 */
public interface RunnableFilter {
    void run(Runnable r);
}
