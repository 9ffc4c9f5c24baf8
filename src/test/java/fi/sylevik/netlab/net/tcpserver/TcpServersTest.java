/*
 * Checks the servers built by TcpServers, a line server of strings and a byte server built by
 * nioServerBuilder, against real loopback sockets. Server and client callbacks are recorded as
 * strings, along with each connected Client, in one queue that the test reads in order with a
 * timeout. Several tests then wait briefly to show that no extra event follows.
 */
package fi.sylevik.netlab.net.tcpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

public class TcpServersTest {

	/**
	 * Filled from the servers' threads and read by the test, so it is a blocking, thread-safe
	 * queue.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	/** Records each callback as a string in events, and the connected client itself. */
	private <T> TcpServerListener<T> recorder() {
		// The callbacks are set on each client before it is queued, so the test only ever holds a
		// client whose events are recorded.
		return new TcpServerListener<T>() {
			@Override
			public void clientConnected(Client<T> client) {
				client.onReceived(data -> events.add("received " + text(data)));
				client.onSent(data -> events.add("sent " + text(data)));
				client.onDisconnected(() -> events.add("disconnected"));
				events.add(client);
			}

			@Override
			public void stopped() {
				events.add("stopped");
			}
		};
	}

	private static String text(Object data) {
		// The byte server delivers byte[] and the line server String; both become text for the
		// event.
		return data instanceof byte[] ? new String((byte[]) data) : (String) data;
	}

	private Object next() throws InterruptedException {
		// Returns null after 5 s, so a missing event fails the following assert instead of hanging
		// the test.
		return events.poll(5, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private <T> Client<T> nextClient() throws InterruptedException {
		// Throws ClassCastException if the next event is a string rather than a client.
		return (Client<T>) next();
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed so that the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The line server binds on its accept thread, so the first tries may be refused. */
	private static Socket connect(int port) throws Exception {
		// Up to 201 attempts 10 ms apart, about 2 s, before the refusal is rethrown.
		for (int tries = 0; ; ++tries) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			}
			catch (ConnectException e) {
				if (tries == 200)
					throw e;
				Thread.sleep(10);
			}
		}
	}

	private static byte[] read(Socket peer, int count) throws IOException {
		byte[] bytes = new byte[count];
		// readFully waits for exactly count bytes, and throws EOFException if the peer closes
		// first.
		new DataInputStream(peer.getInputStream()).readFully(bytes);
		return bytes;
	}

	/** Each of close() and stop() must be reported once, and the peer sees the end. */
	private void closeThenStop(TcpServer<?> server, Client<?> client, Socket peer) throws Exception {
		client.close();
		assertEquals("disconnected", next());
		assertEquals(-1, peer.getInputStream().read());
		server.stop();
		assertEquals("stopped", next());
		// 200 ms with no further event shows that neither close() nor stop() was reported twice.
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	private TcpServer<byte[]> startedByteServer(int port) throws IOException {
		TcpServer<byte[]> server = TcpServers.nioServerBuilder(port).build();
		server.addListener(recorder());
		server.start();
		return server;
	}

	@Test
	public void lineServerCycleUsesTheCharsetAndSeparator() throws Exception {
		int port = freePort();
		// ISO-8859-1 maps each byte to one char, so 0xe9 reads as é, and å is sent as the single
		// byte 0xe5.
		TcpServer<String> server = TcpServers.ioStringServerBuilder(port)
			.bindAddress(InetAddress.getLoopbackAddress()).charset("ISO-8859-1").sendSeparator("\r\n")
			.build();
		server.addListener(recorder());
		server.start();
		Socket peer = connect(port);
		Client<String> client = nextClient();

		// One write with two '\n' endings must give two received lines, without their separators.
		peer.getOutputStream().write(new byte[] { 'h', (byte) 0xe9, '\n', 'x', '\n' });
		assertEquals("received h\u00e9", next());
		assertEquals("received x", next());
		// The text goes out followed by the "\r\n" send separator, 4 bytes in all.
		client.send("\u00e5t");
		assertEquals("sent \u00e5t", next());
		assertArrayEquals(new byte[] { (byte) 0xe5, 't', '\r', '\n' }, read(peer, 4));

		closeThenStop(server, client, peer);
	}

	@Test
	public void lineServerPeerHangingUpIsReportedOnceAndRemovedListenersHearNothing() throws Exception {
		int port = freePort();
		TcpServer<String> server = TcpServers.ioStringServerBuilder(port).build();
		TcpServerListener<String> removed = new TcpServerListener<String>() {
			@Override
			public void clientConnected(Client<String> client) {
				events.add("removed listener told");
			}

			@Override
			public void stopped() {
				events.add("removed listener told");
			}
		};
		// Removed before start(), so only the recorder is told; a "removed listener told" event
		// would fail the asserts.
		server.addListener(removed);
		server.addListener(recorder());
		server.removeListener(removed);
		server.start();
		Socket peer = connect(port);
		Client<String> client = nextClient();

		// The peer hangs up first. The client's own close() afterwards must not report a second
		// disconnect, which the empty poll after "stopped" checks.
		peer.close();
		assertEquals("disconnected", next());
		client.close();
		server.stop();
		assertEquals("stopped", next());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void byteServerCycle() throws Exception {
		int port = freePort();
		TcpServer<byte[]> server = TcpServers.nioServerBuilder(port)
			.bindAddress(InetAddress.getLoopbackAddress()).build();
		server.addListener(recorder());
		server.start();
		Socket peer = connect(port);
		Client<byte[]> client = nextClient();

		// Expects the 4 bytes to arrive as one received chunk.
		peer.getOutputStream().write("ping".getBytes());
		assertEquals("received ping", next());
		client.send("pong".getBytes());
		assertEquals("sent pong", next());
		assertArrayEquals("pong".getBytes(), read(peer, 4));

		closeThenStop(server, client, peer);
	}

	@Test
	public void byteServerKeepsServingAfterClosingAClientThePeerHungUp() throws Exception {
		int port = freePort();
		TcpServer<byte[]> server = startedByteServer(port);
		Socket peer = connect(port);
		Client<byte[]> client = nextClient();
		peer.close();
		assertEquals("disconnected", next());

		client.close();
		// A new connection still gets a Client, so closing the dead client left the server
		// accepting.
		Socket second = connect(port);
		assertTrue(next() instanceof Client);
		second.close();
		assertEquals("disconnected", next());
		server.stop();
		assertEquals("stopped", next());
	}

	@Test
	public void byteServerKeepsRunningWhenASendFollowsTheClientsClose() throws Exception {
		int port = freePort();
		TcpServer<byte[]> server = startedByteServer(port);
		Socket peer = connect(port);
		Client<byte[]> client = nextClient();
		// Runs on the selector thread, so the send's task is queued behind the close's.
		client.onReceived(data -> {
			client.close();
			try {
				client.send(data);
			}
			catch (InterruptedException e) {
			}
		});

		peer.getOutputStream().write('x');
		assertEquals("disconnected", next());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
		server.stop();
		assertEquals("stopped", next());
	}

	@Test
	public void byteServerSendsWhileThePeerKeepsSending() throws Exception {
		int port = freePort();
		TcpServer<byte[]> server = startedByteServer(port);
		Socket peer = connect(port);
		Client<byte[]> client = nextClient();
		CountDownLatch flooding = new CountDownLatch(1);
		// Replaces the recorder's callback for this client; the latch opens on the first received
		// chunk.
		client.onReceived(data -> {
			flooding.countDown();
			LockSupport.parkNanos(1000000); // a slow reader: the peer's data is always waiting
		});
		// Writes 64 KiB blocks for up to 6 s, stopping early once a write throws.
		Thread sender = new Thread(() -> {
			try {
				OutputStream out = peer.getOutputStream();
				for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; )
					out.write(new byte[65536]);
			}
			catch (IOException closed) {
			}
		});
		sender.start();
		// Waits up to 5 s for data to be flowing before sending.
		flooding.await(5, TimeUnit.SECONDS);

		// The send must go out and be reported while incoming data keeps the server busy.
		client.send("pong".getBytes());
		assertEquals("sent pong", next());
		assertArrayEquals("pong".getBytes(), read(peer, 4));
		peer.close();
		// Closing the peer makes the sender's writes throw, so join() returns without waiting the
		// full 6 s.
		sender.join();
		server.stop();
	}

	@Test
	public void byteServerRefusesPortsOutside1To65535() throws Exception {
		// Both values just outside 1 to 65535 must be refused at build(); an accepted port fails
		// the test.
		for (int port : new int[] { 0, 65536 }) {
			try {
				TcpServers.nioServerBuilder(port).build();
				throw new AssertionError("port " + port + " was accepted");
			}
			catch (IllegalArgumentException expected) {
			}
		}
	}
}
