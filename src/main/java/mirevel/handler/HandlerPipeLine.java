/*
 * Passes an event along an ordered list of handlers, each given a context whose next forwards to
 * the handler after it.
 */
package mirevel.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 依次把事件交给各个Handler,由Handler决定是否继续传递
 */
public class HandlerPipeLine<T extends Handler> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void addLast(T h) {
        handlers.add(h);
    }

    public void handle(Object event) {
        handle(0, event);
    }

    private void handle(final int i, Object event) {
        // A handler that never calls next ends the chain, and next from the last handler does
        // nothing; each next is a nested call, so the stack grows by one handler per step.
        if (i >= handlers.size())
            return;
        handlers.get(i).handle(new HandlerContext() {
            @Override
            public void next(Object e) {
                handle(i + 1, e);
            }
        }, event);
    }
}
