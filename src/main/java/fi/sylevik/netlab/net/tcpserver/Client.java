package fi.sylevik.netlab.net.tcpserver;

import fi.sylevik.netlab.util.func.Func;

/**
 * A connected peer exchanging messages of type T; each client has its own callbacks.
 */
public interface Client<T> {

	/**
	 * Declared to throw InterruptedException because an implementation may block while queuing the
	 * data.
	 */
	void send(T data) throws InterruptedException;
        
        void onReceived(Func.f1v<T> callback);
        
        void onDisconnected(Func.fv callback);
        
        void onError(Func.f1v<Throwable> callback);
        
        void onSent(Func.f1v<T> callback);
        
        void close();
        
}
