/*
 * Supplier whose value the subclass's create() rebuilds when the watched file's modification time
 * changes. With check on, get() compares timestamps and reloads under the object lock after a
 * second check, so concurrent callers trigger a single rebuild.
 */
package mirevel.util;

import com.google.common.base.Supplier;

import java.io.File;

import mirevel.app.IReloadable;

/**
 * 文件改变后用create()重新生成ref
 */
public abstract class ReloadableSupplier<T> implements Supplier<T>, IReloadable<T> {
    protected volatile T ref;
    private final File file;
    private final boolean check;
    private volatile long lastModified;

    public ReloadableSupplier(T initial, File file, boolean check) {
        this.ref = initial;
        this.file = file;
        this.check = check;
        this.lastModified = file.lastModified();
    }

    /**
     * Expected to rebuild ref from the file; it runs while holding this object's lock.
     */
    public abstract void create();

    public boolean checkReload() {
        return file.lastModified() != lastModified;
    }

    public synchronized void reload() {
        // The timestamp is read before create(), so a change made during the rebuild still differs
        // and triggers another reload.
        long modified = file.lastModified();
        create();
        lastModified = modified;
    }

    public T get() {
        if (check && checkReload()) {
            synchronized (this) {
                if (checkReload())
                    reload();
            }
        }
        return ref;
    }
}
