/*
 * Looks up the runnable transaction for a given message id.
 */
package mirevel.app;

public interface ITransContainer {
    Runnable getTransaction(String messageId);
}
