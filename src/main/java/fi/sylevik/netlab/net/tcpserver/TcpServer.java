/*
 * Lifecycle of a server: start and stop it, and register or remove listeners that receive its
 * events.
 */
package fi.sylevik.netlab.net.tcpserver;

public interface TcpServer<T> {
        
        void start();
        
        void stop();
        
        void addListener(TcpServerListener<T> listener);
        
        void removeListener(TcpServerListener<T> listener);
        
}
