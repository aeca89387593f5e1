/*
 * Declares one inject(Object) operation. AtomFactory.classToAtom calls it on each new atom before
 * setting parameters.
 */
package mirevel;

public interface Injector {
    void inject(Object obj);
}
