/*
 * Declares a lookup that maps a name to a Guava Supplier of a Class.
 */
package mirevel;

import com.google.common.base.Supplier;

public interface ClassSupplierLoader {
    Supplier<Class> loadClassSupplier(String name);
}
