/*
 * Chains injectors along a container hierarchy. inject runs the parent chain first, root first,
 * then this container's own DynObjectInjector. A type found in both an ancestor and this container
 * therefore ends with this container's instance.
 */
package mirevel.dsl.injector;

import mirevel.Injector;
import mirevel.core.DynObject;

/**
 * 容器的注入器:先由上级容器注入,再用本容器的实例覆盖
 */
public class InjectorProvider implements Injector {
    private final Injector injector;
    private InjectorProvider parent;

    public InjectorProvider(DynObject container) {
        injector = new DynObjectInjector(container);
    }

    public void setParent(InjectorProvider parent) {
        this.parent = parent;
    }

    @Override
    public void inject(Object obj) {
        // Recursion reaches the top-most ancestor before any child, so the parent links must form
        // no cycle.
        if (parent != null)
            parent.inject(obj);
        injector.inject(obj);
    }
}
