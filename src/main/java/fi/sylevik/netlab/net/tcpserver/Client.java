/*
 * A connected peer that takes outgoing values of type T and reports received data, completed
 * sends, errors and disconnection through callbacks that the caller sets.
 */
package fi.sylevik.netlab.net.tcpserver;

import com.ralbeno.kit.base.func.F;

public interface Client<T> {

	void send(T data) throws InterruptedException;
        
        void onReceived(F.f1v<T> callback);
        
        void onDisconnected(F.fv callback);
        
        void onError(F.f1v<Throwable> callback);
        
        void onSent(F.f1v<T> callback);
        
        void close();
        
}
