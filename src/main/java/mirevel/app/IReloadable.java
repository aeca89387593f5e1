/*
 * Holds a value that can be checked for staleness, reloaded and read back.
 */
package mirevel.app;

public interface IReloadable<T> {
    boolean checkReload();
    void reload();
    T get();
}
