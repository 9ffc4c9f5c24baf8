/*
 * Static entry point that hands out builders for two server kinds: a selector-based byte server
 * and a blocking-stream line server with reader and writer threads per client. The private
 * constructor prevents instances.
 */
package fi.sylevik.netlab.net.tcpserver;

import fi.sylevik.netlab.net.tcpserver.impl.io.StringIoTcpServer;
import fi.sylevik.netlab.net.tcpserver.impl.nio.NioTcpServer;

public final class TcpServers {
    
    private TcpServers() { }
    
    public static NioTcpServer.Builder nioServerBuilder(int port) {
        return NioTcpServer.builder(port);
    }
    
    public static StringIoTcpServer.Builder ioStringServerBuilder(int port) {
        return StringIoTcpServer.builder(port);
    }
    
}
