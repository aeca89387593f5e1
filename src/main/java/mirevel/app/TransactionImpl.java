/*
 * Immutable transaction that wraps a runnable and tags it with a code, a description and a source
 * object. Running it delegates to the wrapped runnable on the caller's thread.
 */
package mirevel.app;

import mirevel.HasSource;

public class TransactionImpl implements ITransaction,HasSource {
    protected final String code;
    private final String desc;
    private final Runnable r;
    private final Object src;


    public TransactionImpl(String code, String desc, Runnable r, Object src) {
        this.code = code;
        this.desc = desc;
        this.r = r;
        this.src = src;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public void run() {
        r.run();
    }

    @Override
    public Object getSource() {
        return src;
    }

    @Override
    public String toString() {
        // Renders as "[code:desc] source", so code T01, desc Query and source foo give
        // "[T01:Query] foo". A null source prints as null.
        return String.format("[%s:%s] %s",code,desc,src);
    }
}
