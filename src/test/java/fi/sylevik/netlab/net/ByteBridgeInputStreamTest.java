/*
 * Checks the stream that joins arrays fed through input() into one InputStream: reading order, end
 * of stream after end(), and the errors after end() or close().
 */
package fi.sylevik.netlab.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class ByteBridgeInputStreamTest {

	@Test
	public void fedArraysAreReadAsOneStreamUntilTheEnd() throws Exception {
		ByteBridgeInputStream bridge = ByteBridgeInputStream.builder().build();
		bridge.input(new byte[] { 1, 2 });
		bridge.input(new byte[0]);
		bridge.input(new byte[] { (byte) 0xff });
		bridge.end();

		byte[] read = new byte[8];
		// Three bytes are waiting, but one read returns 2: a read gives no more than the first
		// array's bytes.
		assertEquals(2, bridge.read(read));
		assertEquals(2, read[1]);
		// 0xff comes back as 255, not -1, so it cannot be mistaken for the end of the stream.
		assertEquals(0xff, bridge.read());
		assertEquals(-1, bridge.read());
		try {
			bridge.input(new byte[] { 4 });
			fail("input after end()");
		}
		catch (IllegalStateException expected) {
		}
	}

	@Test
	public void closeDiscardsInputAndMakesReadsAndInputsThrow() throws Exception {
		ByteBridgeInputStream bridge = ByteBridgeInputStream.builder().queueSize(4).build();
		bridge.input(new byte[] { 1 });
		// close() drops the queued byte. Reading then throws instead of returning it, and input()
		// throws IOException rather than the IllegalStateException that follows end().
		bridge.close();
		try {
			bridge.read();
			fail("read after close()");
		}
		catch (IOException expected) {
		}
		try {
			bridge.input(new byte[] { 2 });
			fail("input after close()");
		}
		catch (IOException expected) {
		}
	}
}
