/*
 * Links the given objects, each cast to Interceptor, so that each targets the next, and returns a
 * wrapper whose call starts at the first one.
 */
package mirevel.interceptor;

import java.util.concurrent.Callable;

/**
 * 把多个拦截器串成一个:每个调用下一个,最后一个调用目标
 */
public class InterceptorFactory {
    public Interceptor createInterceptor(final Object... objects) {
        final Interceptor[] chain = new Interceptor[objects.length];
        for (int i = 0; i < objects.length; i++)
            chain[i] = (Interceptor) objects[i];
        for (int i = 0; i + 1 < chain.length; i++)
            chain[i].setTarget(chain[i + 1]);
        return new Interceptor() {
            @Override
            public Object call() throws Exception {
                return chain[0].call();
            }

            @Override
            public void setTarget(Callable target) {
                // The wrapper's setTarget reaches only the last interceptor, the one whose target
                // ends the chain.
                chain[chain.length - 1].setTarget(target);
            }
        };
    }
}
