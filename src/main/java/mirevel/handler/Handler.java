/*
 * One pipeline stage, given the event and a context for passing it on.
 */
package mirevel.handler;

public interface Handler {
    void handle(HandlerContext ctx, Object event);
}
