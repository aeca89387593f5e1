/*
 * A Callable that wraps another Callable set as its target.
 */
package mirevel.interceptor;

import java.util.concurrent.Callable;

public interface Interceptor extends Callable {
    void setTarget(Callable target);
}
