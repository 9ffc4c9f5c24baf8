/*
 * Serves text lines over TCP using blocking sockets: an accept thread binds the port and, for
 * every connection, wraps its streams in a client with its own reader and writer threads. The
 * reader decodes lines with the configured charset and hands each to the client's onReceived
 * callback, while send() queues a string that the writer encodes, appends the send separator to
 * and writes. The two threads take each other down: when either ends, the other is stopped, and
 * the reader's exit removes the client from the shared list and fires onDisconnected. Server
 * listeners hear of each new client before its threads start, and are told stopped() when the
 * accept loop exits.
 */
package fi.sylevik.netlab.net.tcpserver.impl.io;

import com.ralbeno.kit.base.func.F;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.net.tcpserver.Client;
import fi.sylevik.netlab.net.tcpserver.TcpServer;
import fi.sylevik.netlab.net.tcpserver.TcpServerListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingDeque;

public final class StringIoTcpServer implements TcpServer<String> {
	
	// Encapsulated class definitions
	private final class AcceptTask implements Runnable {
		
		// Members
		private final InetAddress bindAddress;
		private final int bindPort;
		/**
		 * Written by the accept thread in run() and read by close() on the thread that calls
		 * stop(), hence volatile; it is assigned only after the bind has succeeded.
		 */
		private volatile ServerSocket socket;
		private volatile boolean stop;
		/**
		 * Set in run()'s finally block, whether the loop ended through close() or through a bind
		 * or accept error.
		 */
		private volatile boolean stopped;
		
		// Methods
		private AcceptTask(InetAddress bindAddress, int bindPort) {
			this.bindAddress = bindAddress;
			this.bindPort = bindPort;
		}
		
		/**
		 * Setting stop before closing the socket lets run() tell the exception from the
		 * interrupted accept() apart from a real failure, so a requested stop logs no error.
		 */
		private void close() {
			stop = true;
			try {
				socket.close();
			}
			catch (IOException e) {
				Util.log_error("Failed to close server socket ("+e.getMessage()+")",
					this);
			}
		}
		
		private boolean isStopped() {
			return stopped;
		}

		@Override
		public void run() {
			try {
				// Binding happens here on the accept thread, so a bind failure lands in the catch
				// below and is logged instead of being thrown from start().
				socket = getServerSocket(bindAddress, bindPort);
				while ( !stop ) {
					Socket client = socket.accept(); // blocks
					if ( client != null) {
						acceptThreadClient(client);
					}
				}
			}
			catch (IOException e) {
				// After close() was called, an exception from accept() is the expected way out of
				// the loop and is not reported.
				if ( !stop ) {
					acceptThreadError(e);
					// The loop is over, so a socket that was bound is released here.
					if ( socket != null )
						close();
				}
			}
			finally {
				// Runs on every exit path, so listeners get stopped() even when the bind itself
				// failed.
				stopped = true;
				acceptThreadExited();
			}
		}
		
		private ServerSocket getServerSocket(InetAddress bindAddress, int bindPort)
				throws IOException {
			// A null bind address gives the wildcard address, so the server then listens on all
			// local interfaces.
			SocketAddress bindTo = new InetSocketAddress(bindAddress, bindPort);
			ServerSocket socket = new ServerSocket();
			try {
				socket.bind(bindTo);
			}
			catch (IOException e) {
				// The unbound socket is closed before rethrowing, so a failed bind leaves nothing
				// open.
				socket.close();
				throw e;
			}
			return socket;
		}
		
	}
	
	/**
	 * Holds one connection's streams, its reader and writer and its callbacks; the callbacks are
	 * volatile because listener code sets them while the reader and writer threads invoke them.
	 */
	private final class ClientImpl implements Client<String> {
		
		// Members
		private final InputStream input;
		private final OutputStream output;
		private final ReaderTask readerTask;
		private final WriterTask writerTask;
		private volatile F.f1v<String> onReceived;
		private volatile F.fv onDisconnected;
		private volatile F.f1v<Throwable> onError;
		private volatile F.f1v<String> onSent;
				
		// Methods
		private ClientImpl(InputStream in, OutputStream out) {
			this.input = in;
			this.output = out;
                        this.readerTask = new ReaderTask(this);
                        // Outgoing lines are encoded with the server's charset and end with its
                        // send separator.
                        this.writerTask = new WriterTask(this, charset, sendSeparator);
		}
		
		
		/**
		 * Exceptions from a user callback are routed to onError, so a throwing callback does not
		 * end the reader loop.
		 */
		private void invokeOnReceived(String data) {
			try {
				if ( onReceived != null )
					onReceived.invoke(data);
			}
			catch (Exception e) {
				invokeOnError(e);
			}
		}
		
		/**
		 * Exceptions thrown by the error callback itself are dropped, since there is nowhere left
		 * to report them.
		 */
		private void invokeOnError(Throwable error) {
			try {
				if ( onError != null )
					onError.invoke(error);
			}
			catch (Exception ignore) { }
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
		
		private void invokeOnSent(String data) {
			try {
				if ( onSent != null )
					onSent.invoke(data);
			}
			catch (Exception e) {
				invokeOnError(e);
			}
		}

		@Override
		public void send(String data) throws InterruptedException {
			// Only queues the string; the writer thread encodes and writes it later. An empty
			// string is taken by the writer as its stop marker, so send("") ends the connection:
			// the writer exits, stops the reader, and the client is reported disconnected.
			writerTask.outQueue.put(data);
		}

		@Override
		public void onReceived(F.f1v<String> callback) {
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
		public void onSent(F.f1v<String> callback) {
			this.onSent = callback;
		}

		@Override
		public void close() {
			// The reader's stop flag is set first, so closing the socket under it is not
			// reported as an error.
			readerTask.stop();
			writerTask.stop();
		}
		
	}
	
	private final class ReaderTask implements Runnable {

		private final ClientImpl client;
		private volatile boolean stop;
		private volatile boolean stopped;

		public ReaderTask(ClientImpl client) {
			this.client = client;
		}
		
		/**
		 * Closing a socket's input stream closes the whole socket, which makes a blocked
		 * readLine() throw; the flag set first keeps that exception from reaching onError.
		 */
		public void stop() {
			stop = true;
			try {
				client.input.close();
			}
			catch (IOException e) {
				Util.log_verbose("Failed to close client input stream ("+
					e.getMessage()+")", this);
			}
		}
		
		public boolean isStopped() {
			return stopped;
		}
		
		@Override
		public void run() {
			try {
				// Decodes with the server's charset; an unknown charset name is reported as an
				// error, like a failed read.
				InputStreamReader inputReader = new InputStreamReader(client.input, charset);
				BufferedReader reader = new BufferedReader(inputReader);
				String line;
				// readLine() splits on \n, \r or \r\n and strips the ending, and returns null once
				// the peer closes its side. Example: the bytes a\r\nb\n arrive as the lines a and
				// b.
				while ( (line = reader.readLine()) != null ) {
					if ( Thread.currentThread().isInterrupted() )
						break;
					client.invokeOnReceived(line);
				}
			}
			catch (IOException e) {
				if ( !stop ) {
					client.invokeOnError(e);
				}
			}
			finally {
				try {
					client.input.close(); // try to make sure
				}
				catch (IOException e) {
					client.invokeOnError(e);
				}
				stopped = true;
				clientReaderExited(client);
			}
		}
		
	}
	
	private final class WriterTask implements Runnable {

		/**
		 * Unbounded, so send() never waits for space; strings leave it in the order they were put.
		 */
		private final BlockingQueue<String> outQueue = new LinkedBlockingDeque<>();
		private final ClientImpl client;
		private final String encoding;
		private final String lineEnding;
		private volatile boolean stop;

		public WriterTask(ClientImpl client, String encoding, String lineEnding) {
			this.client = client;
			this.encoding = encoding;
			this.lineEnding = lineEnding;
		}
		
		public void stop() {
			stop = true;
			// Pending strings are discarded, not flushed; the empty string added next is also the
			// marker that makes run() leave its loop.
			outQueue.clear();
			outQueue.add(""); // wakes the thread
			try {
				client.output.close();
			}
			catch (IOException e) {
				Util.log_verbose("Failed to close client output stream ("+
					e.getMessage()+")", this);
			}
		}
		
		@Override
		public void run() {
			try {
				OutputStream out = client.output;
				while ( !Thread.currentThread().isInterrupted() ) {
					String line = outQueue.take();
					// An empty string ends the loop, whether it came from stop() or from send("").
					if (line == null || line.length() == 0)
						break;
					// Example with the defaults UTF-8 and "\n": sending "hé" writes the bytes of
					// "hé\n", four bytes in all since é takes two in UTF-8.
					byte[] outBuff = (line + lineEnding).getBytes(encoding);
					out.write(outBuff);
					// onSent gets the string without its separator, after its bytes were handed to
					// the stream.
					client.invokeOnSent(line);
				}
			}
			catch (UnsupportedEncodingException e) {
				client.invokeOnError(e);
			}
			catch (IOException e) {
				if ( !stop ) {
					client.invokeOnError(e);
				}
			}
			catch (InterruptedException ignore) { }
			finally {
				try {
					client.output.close(); // for safety
				}
				catch (IOException e) {
					client.invokeOnError(e);
				}
				clientWriterExited(client);
			}
		}
		
	}
	
	// Encapsulated static classes
	public static final class Builder {
		// Members
		private final int port;
		/**
		 * Null by default, which binds to the wildcard address.
		 */
		private InetAddress bindAddress;
		/**
		 * Used both to decode incoming and to encode outgoing text; the name is only resolved when
		 * a client's threads run, so an unknown name surfaces there as an error, not in build().
		 */
		private String charset = "UTF-8";
		/**
		 * Appended to every outgoing string; incoming lines are split by readLine() whatever this
		 * value is.
		 */
		private String sendSeparator = "\n";
		
		// Methods
		public Builder(int port) {
			this.port = port;
		}
		
		public Builder bindAddress(InetAddress bindAddress) {
			this.bindAddress = bindAddress;
                        return this;
		}
		
		public Builder charset(String charset) {
			this.charset = charset;
                        return this;
		}
		
		public Builder sendSeparator(String separator) {
			this.sendSeparator = separator;
                        return this;
		}
		
		/**
		 * The server comes back unbound; the port is bound only once start() runs the accept
		 * thread.
		 */
		public TcpServer<String> build() {
			return new StringIoTcpServer(this);
		}
	}
	
	public static Builder builder(int port) {
		return new Builder(port);
	}
	
	// Members
	private AcceptTask acceptTask;
	/**
	 * Guarded by synchronizing on the list itself, since the accept thread adds clients and each
	 * reader thread removes its own.
	 */
	private final Collection<Client> clients = new LinkedList<>();
	private final String charset;
	private final String sendSeparator;
	
	/**
	 * Copy-on-write, so the accept thread can iterate while other threads add or remove listeners;
	 * adding the same listener twice keeps a single entry.
	 */
	private final CopyOnWriteArraySet<TcpServerListener<String>> listeners =
		new CopyOnWriteArraySet<>();
		
	// Methods
	private StringIoTcpServer(Builder builder) {
		this.acceptTask = new AcceptTask(builder.bindAddress, builder.port);
		this.charset = builder.charset;
		this.sendSeparator = builder.sendSeparator;
	}
	
	/**
	 * The reader ends once for each client, whoever closed the connection, so the disconnect is
	 * reported here.
	 */
	private void clientReaderExited(ClientImpl client) {
		// Trace for ClientImpl.close(): the reader's input is closed, readLine() throws, the
		// reader ends and lands here, the writer is stopped, the client leaves the list and
		// onDisconnected fires.
		client.writerTask.stop();
		synchronized (clients) {
			clients.remove(client);
		}
		client.invokeOnDisconnected();
	}
	
	/**
	 * A writer that ends on its own, after a write error or an empty line, takes the reader down
	 * with it.
	 */
	private void clientWriterExited(ClientImpl client) {
		// Closing the input makes the reader exit as well, which runs clientReaderExited and
		// reports the disconnect.
		client.readerTask.stop();
	}
	
	private void acceptThreadError(Throwable error) {
		Util.log_error("Accept failed ("+error.getMessage()+")", this);
	}
	
	/**
	 * Also runs when binding failed, so a listener can receive stopped() without ever having seen
	 * a client.
	 */
	private void acceptThreadExited() {
		for (TcpServerListener<String> listener : listeners) {
			listener.stopped();
		}
	}
	
	private void acceptThreadClient(Socket client) {
		ClientImpl clientImpl;
		try {
			// getInputStream() or getOutputStream() throws on a socket that is already closed; the
			// socket is then dropped without creating a client.
			clientImpl = new ClientImpl(client.getInputStream(), client.getOutputStream());
		}
		catch (IOException e) {
			Util.log_error("Failed to open client streams ("+e.getMessage()+")", this);
			try {
				client.close();
			}
			catch (IOException ignore) { }
			return;
		}
		synchronized (clients) {
			clients.add(clientImpl);
		}
		// Listeners are told before the reader starts, so callbacks they set see the first line.
		for (TcpServerListener<String> listener : listeners) {
			listener.clientConnected(clientImpl);
		}
		// Each client gets two threads, one blocked on the outgoing queue and one on the socket,
		// and both live until the connection ends.
		new Thread(clientImpl.writerTask).start();
		new Thread(clientImpl.readerTask).start();
	}
	
	// Overrides
	@Override
	public void start() {
		// Returns at once; binding and accepting happen on the new thread.
		new Thread(acceptTask).start();
	}

	@Override
	public void stop() {
		// Closing the server socket ends the accept loop; open connections do not depend on it, so
		// they are closed separately below.
		acceptTask.close();
		Collection<Client> open;
		synchronized (clients) {
			// Copied under the lock and closed outside it, because each close leads a reader
			// thread to remove its client from this same list.
			open = new LinkedList<>(clients);
		}
		for (Client client : open) {
			// Returns without waiting; client threads and their disconnect callbacks finish on
			// their own threads.
			client.close();
		}
	}

	@Override
	public void addListener(TcpServerListener<String> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(TcpServerListener<String> listener) {
		listeners.remove(listener);
	}
	
}
