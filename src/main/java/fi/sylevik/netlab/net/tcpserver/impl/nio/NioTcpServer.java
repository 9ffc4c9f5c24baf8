/*
 * Serves raw bytes over TCP from one selector thread that accepts connections and reads and writes
 * for every client. The constructor opens and binds the port and registers it for accepts, and
 * start() launches the thread. Caller threads do not change keys directly: send() and close()
 * queue small tasks and wake the selector, and the loop runs these tasks before each select().
 * Each client owns a queue of outgoing buffers that the loop drains whenever its channel is
 * writable, and received bytes reach the client's onReceived callback in chunks of at most 8192
 * bytes. When the loop ends, the server channel, the client channels still registered and the
 * selector are closed, and listeners get stopped().
 */
package fi.sylevik.netlab.net.tcpserver.impl.nio;

import com.ralbeno.kit.base.func.F;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.tcpserver.Client;
import fi.sylevik.netlab.net.tcpserver.TcpServer;
import fi.sylevik.netlab.net.tcpserver.TcpServerListener;
import fi.sylevik.netlab.util.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public final class NioTcpServer implements TcpServer<byte[]> {
	
	// Encapsulated classes
	public static final class Builder {
		// Members
		private final int port;
		/**
		 * Null means the wildcard address, listening on all local interfaces.
		 */
		private InetAddress bindAddress = null;
		
		// Methods
		private Builder(int port) {
			this.port = port;
		}
		
		public final Builder bindAddress(InetAddress bindAddress) {
			this.bindAddress = bindAddress;
                        return this;
		}
		
		/**
		 * Opens and binds the channel here, so a port that is already in use fails this call with
		 * an IOException rather than start().
		 */
		public final TcpServer<byte[]> build() throws IOException {
			return new NioTcpServer(this);
		}
	}
	
	public static Builder builder(int port) {
		return new Builder(port);
	}
	
	// Encapsulated classes
	/**
	 * Responsible for the NIO functionality.
	 */
	private final class SelectorTask implements Runnable {
		
		/**
		 * A direct buffer reused for every read; its 8192 bytes cap what one onReceived call can
		 * carry, so 20000 waiting bytes take at least three callbacks.
		 */
		private final ByteBuffer readBuffer;
		/**
		 * Guarded by synchronizing on the list itself; any thread adds to it, and only the
		 * selector thread drains it at the top of each loop round.
		 */
		private final List<F.fv> taskQueue;
		/**
		 * Concurrent because send() looks clients up from caller threads while the selector thread
		 * adds and removes them.
		 */
		private final Map<SocketChannel, ClientImpl> clients;
		
		private SelectorTask() {
			this.readBuffer = ByteBuffer.allocateDirect(8192);
			this.taskQueue = new LinkedList<>();
			this.clients = new ConcurrentHashMap<>(100);
		}
		
		private void send(final SocketChannel channel, byte[] data) throws InterruptedException {
			
			// A client that was closed or disconnected before this call is no longer in the map,
			// so sending to it throws IllegalStateException.
			ClientImpl client = clients.get(channel);
			if ( client == null )
				throw new IllegalStateException("Trying to send to unknown client.");
			// ByteBuffer.wrap shares the caller's array without copying, so changing the array
			// before it is written changes what is sent.
			client.outQueue.put(ByteBuffer.wrap(data));
			
			synchronized (taskQueue) {
				taskQueue.add(new F.fv() {	
					@Override
					public void invoke() {
						// Add to write interest, unless the client was closed before this ran.
						SelectionKey key = channel.keyFor(selector);
						if ( key != null && key.isValid() )
							key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
					}
				});
			}
			
			// Wakes a blocked select() so the queued task runs in the next round instead of
			// waiting for the next network event.
			selector.wakeup();
		}
		
		@Override
		public void run() {
			try {
				// stop() interrupts this thread, which also makes a blocked select() return;
				// Thread.interrupted() clears the flag as it reads it.
				while ( !Thread.interrupted() ) {
				
					// Tasks run while the lock is held, so a send() or close() from another thread
					// waits until this round's tasks are done.
					synchronized (taskQueue) {
						for (F.fv task : taskQueue) {
							task.invoke();
						}
						taskQueue.clear();
					}
					
					try {
						selector.select();
					}
					catch (IOException e) {
						selectFailed(e);
						break;
					}
					
					// Checked after select() because the interrupt from stop() makes select()
					// return, possibly with no keys selected.
					if ( stop )
						break;

					handleKeys(selector.selectedKeys());
				}
			}
			finally {
				// The finally runs on every exit, including a select() failure or an exception
				// escaping a handler.
				serverChannelKey.cancel();
				close(serverChannel);
				close(selector);
				selectorThreadExited();
			}
		}
		
		private void handleKeys(Set<SelectionKey> keys) {
			Iterator<SelectionKey> selectedKeys = keys.iterator();
			while ( selectedKeys.hasNext() ) {
				SelectionKey key = selectedKeys.next();
				// The selector does not remove keys from the selected set itself, so each key is
				// removed here or it would be handled again next round.
				selectedKeys.remove();
				
				// A key cancelled earlier in this round, for example by closeClient, is skipped.
				if ( !key.isValid() )
					continue;
				
				if ( key.isAcceptable() ) {
					try {
						accept(key);
					}
					catch (IOException e) {
						Util.log_error("Failed to accept ("+e.getMessage()+")", this);
					}
				}
				else if ( key.isReadable() ) {
					read(key);
				}
				// Not an else: a peer that keeps sending must not starve the queued output. The
				// read may have closed the client.
				if ( key.isValid() && key.isWritable() ) {
					try {
						write(key);
					}
					catch (IOException e) {
						Util.log_error("Write failed ("+e.getMessage()+")", this);
						closeClient(key);
					}
				}	
			}
		}
		
		private void accept(SelectionKey key) throws IOException {
			
			SelectableChannel channel = key.channel();
			if ( !(channel instanceof ServerSocketChannel) ) {
				Util.log_error("Trying to accept a non-server channel.", this);
				return;
			}
			ServerSocketChannel serverSocketChannel = (ServerSocketChannel) channel;
			SocketChannel socketChannel = serverSocketChannel.accept();
			
			try {
				socketChannel.configureBlocking(false);
				// Registered for reads only; send() adds write interest once output is queued.
				socketChannel.register(selector, SelectionKey.OP_READ);
			}
			catch (IOException e) {
				close(socketChannel);
				throw e;
			}
			
			ClientImpl client = new ClientImpl(socketChannel);
			// The client is in the map before listeners hear of it, so a listener may call send()
			// right away.
			clients.put(socketChannel, client);
			
			acceptedClient(client);
		}
		
		private void read(SelectionKey key) {
			
			SelectableChannel channel = key.channel();
			if ( !(channel instanceof SocketChannel) ) {
				Util.log_error("Trying to read from non-socket channel.", this);
				return;
			}
			SocketChannel socketChannel = (SocketChannel) key.channel();
		
			// clear() resets position and limit, so each read fills the shared buffer from its
			// start.
			readBuffer.clear();
			int numRead;
			try {
				numRead = socketChannel.read(readBuffer);
			}
			catch (IOException e) {
				closeClient(key);
				return;
			}

			// -1 means the peer closed its side; the client is closed and onDisconnected fires.
			if ( numRead == -1 ) {
				closeClient(key);
				return;
			}
			
			ClientImpl client = clients.get(socketChannel);
			if (client != null) {
				// flip() sets the limit to the count just read, so after a 300-byte read the
				// callback copies exactly 300 bytes; a read of 0 bytes delivers an empty array.
				readBuffer.flip();
				client.invokeOnReceived(readBuffer);
			}
			else {
				Util.log_debug("Received data for unknown client.",
					this);
			}
		} 
		
		private void write(SelectionKey key) throws IOException {
			
			SelectableChannel channel = key.channel();
			if ( !(channel instanceof SocketChannel) ) {
				Util.log_error("Trying to read from a non-socket channel.", this);
				return;
			}
			SocketChannel socketChannel = (SocketChannel) key.channel();
			ClientImpl client = clients.get(socketChannel);
			if (client == null)
				throw new IllegalStateException("Trying to write to unknown client.");

			ByteBuffer buffer = client.outQueue.peek();
			if ( buffer != null ) {
				// A non-blocking write may take only part of the buffer, and the rest stays at the
				// head of the queue. Example: of 10000 bytes, 6000 go out, and the remaining 4000
				// are sent on the next writable event.
				socketChannel.write(buffer);
				if ( buffer.remaining() == 0 ) {
					client.outQueue.remove();
					// onSent fires once per buffer, and only after its last byte has been written.
					client.invokeOnSent(buffer);
				}
			}
			
			// No more to send?
			if ( client.outQueue.isEmpty() && key.isValid() ) {
				key.interestOps(SelectionKey.OP_READ); // read only interest
			}
			
		}
		
		/**
		 * Used on the selector thread for read or write errors and end of stream; removing the
		 * client from the map makes later send() calls to it fail.
		 */
		private void closeClient(SelectionKey key) {
			SelectableChannel channel = key.channel();
			if ( !(channel instanceof SocketChannel) ) {
				Util.log_error("Trying to close from a non-socket client.", this);
				return;
			}
			SocketChannel socketChannel = (SocketChannel) key.channel();
			close(socketChannel);
			key.cancel();
			
			ClientImpl client = clients.remove(socketChannel);
			if (client != null) {
				client.invokeOnDisconnected();
			}
		}
		
		/**
		 * Runs only on the selector thread, through the task queued by ClientImpl.close().
		 */
		private void close(ClientImpl client) {
			// A client that is already gone, closed by the peer or an earlier close(), has no key
			// left and was reported already.
			if ( clients.remove(client.channel) == null )
				return;
			SelectionKey key = client.channel.keyFor(selector);
			close(client.channel);
			key.cancel();
			client.invokeOnDisconnected();
		}
		
		private void close(Channel channel) {
			try {
				channel.close();
			}
			catch (IOException e) {
				Util.log_debug("Failed to close channel ("+e.getMessage()+")",
						this);
			}
		}
		
		private void close(Selector selector) {
			// Client keys still registered are closed, and their onDisconnected fires, before the
			// selector itself closes.
			for (SelectionKey key : selector.keys()) {
				closeClient(key);
			}
			try {
				selector.close();
			}
			catch (IOException e) {
				Util.log_debug("Failed to close selector ("+e.getMessage()+")",
						this);
			}
		}
		
	}
	
	private class ClientImpl implements Client<byte[]> {
		// Members
		private final SocketChannel channel;
		
		private volatile F.f1v<byte[]> onReceived;
		private volatile F.fv onDisconnected;
		private volatile F.f1v<byte[]> onSent;
		private volatile F.f1v<Throwable> onError;
		
		/**
		 * Filled by send() from any thread and drained by the selector thread, hence a thread-safe
		 * queue; it is unbounded, so put() does not wait.
		 */
		public final BlockingQueue<ByteBuffer> outQueue = new LinkedBlockingQueue<>();
		
		// Constructor
		private ClientImpl(SocketChannel channel) {
			this.channel = channel;
		}
		
		// Methods
		@Override
		public void send(byte[] data) throws InterruptedException {
			// Checks the server-wide stop flag, so once stop() has been called, send() on any
			// client throws.
			if (stop)
				throw new IllegalStateException("Server has been stopped.");
			selectorTask.send(channel, data);
		}
		
                @Override
		public void onReceived(F.f1v<byte[]> callback) {
			this.onReceived = callback;
		}
                
                @Override
		public void onDisconnected(F.fv callback) {
			this.onDisconnected = callback;
		}
                
                @Override
		public void onError(F.f1v<Throwable> callback) {
			this.onError = callback;
		}
                
                @Override
		public void onSent(F.f1v<byte[]> callback) {
			this.onSent = callback;
		}
                
                @Override
		public void close() {
			// Closing is deferred to the selector thread just like send(), so the map, the channel
			// and the key change on that thread.
			synchronized (selectorTask.taskQueue) {
				selectorTask.taskQueue.add(new F.fv() {
					@Override
					public void invoke() {
						selectorTask.close(ClientImpl.this);
					}
				});
			}
			selector.wakeup();
		}
		
		private void invokeOnReceived(ByteBuffer buffer) {
			try {
				if ( onReceived != null ) {
					// The copy is made only when a callback is set; data read while no callback is
					// set is discarded.
					byte[] data = new byte[buffer.limit()];
					buffer.get(data);
					onReceived.invoke(data);
				}
			}
			catch (Exception e) {
				invokeOnError(e);
			}
		}
		
		private void invokeOnSent(ByteBuffer buffer) {
			try {
				if ( onSent != null ) {
					// array() returns the array wrapped in send(), so the callback gets the same
					// array object that was passed to send().
					onSent.invoke(buffer.array());
				}
			}
			catch (Exception e) {
				invokeOnError(e);
			}
		}
		
		private void invokeOnDisconnected() {
			try {
				if ( onDisconnected != null ) {
					onDisconnected.invoke();
				}
			}
			catch (Exception e) {
				invokeOnError(e);
			}
		}
		
		/**
		 * Exceptions thrown by the error callback are dropped, since there is nowhere left to
		 * report them.
		 */
		private void invokeOnError(Throwable error) {
			try {
				if ( onError != null ) {
					onError.invoke(error);
				}
			}
			catch (Exception ignore) { }
		}
	}
	// Members
	private final ServerSocketChannel serverChannel;
	private final SelectionKey serverChannelKey;
	private final Selector selector;
	private final Thread selectorThread;
	private final SelectorTask selectorTask;
	
	private final CopyOnWriteArraySet<TcpServerListener<byte[]>> listeners =
                new CopyOnWriteArraySet<>();
		
	/**
	 * Set by stop() and never reset, so a stopped server cannot be started again; client threads
	 * read it as well, hence volatile.
	 */
	private volatile boolean stop;
	
	// Methods
	private NioTcpServer(Builder builder) throws IOException {
		// The port is checked before any channel or selector is opened.
		Preconditions.argumentInRange(builder.port, 1, 65535,
			"Invalid port number "+builder.port+", must be 1..65535.");
                
		this.selector = SelectorProvider.provider().openSelector();
		this.serverChannel = ServerSocketChannel.open();
		try {
			this.serverChannel.configureBlocking(false);
			
			SocketAddress bindAddress = new InetSocketAddress(builder.bindAddress,
				builder.port);
			this.serverChannel.socket().bind(bindAddress);
			
			this.serverChannelKey = serverChannel.register(selector,
				SelectionKey.OP_ACCEPT);
		}
		catch (IOException e) {
			// No selector thread will run to release them.
			serverChannel.close();
			selector.close();
			throw e;
		}
		
		this.selectorTask = new SelectorTask();
		// The thread is created but not started; start() or stop() starts it.
		this.selectorThread = new Thread(selectorTask);
	}
	
	private void selectFailed(Exception e) {
		Util.log_error("Selector failed ("+e.getMessage()+")");
	}
	
	private void selectorThreadExited() {
		invokeListenersStopped();
	}
	
	private void acceptedClient(Client<byte[]> client) {
		invokeListenersClientConnected(client);
	}
	
	private void invokeListenersStopped() {
		for (TcpServerListener listener : listeners) {
			listener.stopped();
		}
	}
	
	private void invokeListenersClientConnected(Client<byte[]> client) {
		for (TcpServerListener<byte[]> listener : listeners) {
			listener.clientConnected(client);
		}
	}
	
	@Override
	public final void start() {
		// start() may not follow stop(), and a second start() fails in Thread.start(), since a
		// thread can be started only once.
		if (stop)
			throw new IllegalStateException("stop() has been called before.");
		
		selectorThread.start();
	}

	@Override
	public final void stop() {
		stop = true;
		// A server never started still has its port and selector open, and the selector loop's
		// exit releases them.
		if ( selectorThread.getState() == Thread.State.NEW )
			selectorThread.start();
		// The interrupt wakes select(), the loop then sees stop and ends, releasing the port;
		// stop() returns without waiting for that.
		selectorThread.interrupt();
	}

	@Override
	public final void addListener(TcpServerListener<byte[]> listener) {
		listeners.add(listener);
	}

	@Override
	public final void removeListener(TcpServerListener listener) {
		listeners.remove(listener);
	}

}
