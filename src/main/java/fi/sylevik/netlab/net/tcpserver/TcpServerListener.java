/*
 * Callbacks a server makes for each newly connected client and when it has stopped.
 */
package fi.sylevik.netlab.net.tcpserver;

public interface TcpServerListener<T> {

	void clientConnected(Client<T> client);

	void stopped();

}
