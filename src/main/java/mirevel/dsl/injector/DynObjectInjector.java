/*
 * Fills the @Inject fields of an object by asking a DynObject for an instance of each field's
 * declared type. It walks from the concrete class up through its superclasses and stops before
 * Object. A field whose lookup returns null keeps its current value.
 */
package mirevel.dsl.injector;

import java.lang.reflect.Field;

import javax.inject.Inject;

import mirevel.Injector;
import mirevel.core.DynObject;

/**
 * 按字段类型从动态对象中取值,填充对象(含父类)中标注了@Inject的字段
 */
public class DynObjectInjector implements Injector {
    private final DynObject dynObject;

    public DynObjectInjector(DynObject dynObject) {
        this.dynObject = dynObject;
    }

    @Override
    public void inject(Object obj) {
        // Subclass fields are handled first; a shadowed field declared in both a subclass and its
        // parent is two separate fields, and each is set.
        for (Class c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                // The lookup uses the raw declared type, so generic parameters play no part;
                // fields without @Inject are skipped by way of null.
                Object v = f.isAnnotationPresent(Inject.class) ? dynObject.getInstance(f.getType()) : null;
                if (v == null)
                    continue;
                try {
                    // Needed so that private fields can be written through reflection.
                    f.setAccessible(true);
                    f.set(obj, v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(String.format("注入字段%s出错!", f), e);
                }
            }
    }
}
