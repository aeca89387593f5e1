/*
 * Contract for opening a Client connected to the given host and port.
 */
package mirevel.rpc;

import java.io.IOException;

public interface ClientFactory {

	Client createClient(String host, int port) throws IOException;
}
