/*
 * Declares one accessor, getSource, which returns an untyped Object.
 */
package mirevel;

public interface HasSource {
    Object getSource();
}
