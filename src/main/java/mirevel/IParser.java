/*
 * Declares a parser that reads an InputStream into a T and may throw any Exception.
 */
package mirevel;

import java.io.InputStream;

public interface IParser<T> {
    T parse(InputStream in) throws Exception;
}
