/*
 * Lets a handler forward an event, which may be a different one, onward.
 */
package mirevel.handler;

public interface HandlerContext {
    /** 把事件交给下一个Handler */
    void next(Object event);
}
