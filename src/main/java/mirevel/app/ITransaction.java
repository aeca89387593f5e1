/*
 * Runnable transaction that also reports its code and description.
 */
package mirevel.app;

public interface ITransaction extends Runnable {
    String getCode();
    String getDesc();
}
