/*
 * Checks the binary message Builder against Buffer. Fields read back in the order written, an
 * earlier field can be rewritten without losing later ones, and range checks or underflow throw
 * ParseException without moving the read position.
 */
package fi.sylevik.netlab.net.binproto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BinprotoTest {

	/**
	 * Also checks that length() matches the number of bytes actually written.
	 */
	private static Buffer written(Builder builder) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		builder.writeTo(out);
		assertEquals(builder.length(), out.size());
		return new Buffer(out.toByteArray());
	}

	@Test
	public void builderFieldsReadBackWithBuffer() throws Exception {
		Builder builder = new Builder();
		builder.writeShort((short) -2);
		// Layout so far: a 2-byte short, then this 4-byte int at offset 2, then 8 + 3 bytes,
		// ending at offset 17.
		builder.writeInt(0); // length prefix, rewritten below
		builder.writeLong(Long.MIN_VALUE + 5);
		builder.writeBytes(new byte[] { 1, 2, 3 });
		// The sub builder's 4 bytes land at offset 17. Skipping 6 passes them and leaves 2 zero
		// bytes, so length() is 23.
		Builder sub = builder.subBuilder();
		sub.writeInt(7);
		builder.skipForward(sub.length() + 2);
		// Going back 21 from 23 reaches offset 2, the int written above. 17 is then the count of
		// bytes after it (23 - 6), and skipping 17 returns to the end.
		builder.skipBackward(builder.length() - 2);
		builder.writeInt(17);
		builder.skipForward(17);

		Buffer buffer = written(builder);
		assertEquals(-2, buffer.readShort());
		assertEquals(17, buffer.readInt());
		assertEquals(Long.MIN_VALUE + 5, buffer.readLong());
		assertArrayEquals(new byte[] { 1, 2, 3 }, buffer.readBytes(3));
		assertEquals(7, buffer.readInt());
		assertArrayEquals(new byte[2], buffer.readBytes(2));
		assertEquals(0, buffer.available());
	}

	@Test
	public void rewritingAnEarlierFieldKeepsTheWholeMessage() throws Exception {
		Builder builder = new Builder();
		builder.writeInt(0);
		builder.writeInt(9);
		// Goes back 8 to offset 0. Writing there replaces the first int, but length() stays 8 and
		// the 9 survives.
		builder.skipBackward(8);
		builder.writeInt(4);

		assertEquals(8, builder.length());
		Buffer buffer = written(builder);
		assertEquals(4, buffer.readInt());
		assertEquals(9, buffer.readInt());
	}

	@Test
	public void fieldLargerThanTheGrowthStepRoundTrips() throws Exception {
		byte[] field = new byte[4000];
		Arrays.fill(field, (byte) 0x5a);
		Builder builder = new Builder();
		builder.writeInt(1);
		builder.writeBytes(field);
		builder.writeInt(2);

		Buffer buffer = written(builder);
		assertEquals(1, buffer.readInt());
		assertArrayEquals(field, buffer.readBytes(4000));
		assertEquals(2, buffer.readInt());
	}

	/**
	 * Lets the lambdas below throw the checked ParseException.
	 */
	private interface Read {
		void from(Buffer buffer) throws ParseException;
	}

	/**
	 * A refused read must leave available() unchanged, so the next read starts at the same byte.
	 */
	private static void assertRefusedInPlace(Buffer buffer, Read read) {
		int available = buffer.available();
		try {
			read.from(buffer);
			fail("no ParseException");
		}
		catch (ParseException expected) {
			assertEquals(available, buffer.available());
		}
	}

	@Test
	public void rangeChecksAndUnderflowThrowAndKeepThePosition() throws Exception {
		Builder builder = new Builder();
		// Eleven bytes in all: short 300, int 11, the length 5 and three characters.
		builder.writeShort((short) 300);
		builder.writeInt(11);
		builder.writeShort((short) 5); // string length past the end
		builder.writeBytes("abc".getBytes("UTF-8"));
		Buffer buffer = written(builder);

		// 300 is over 255; read as a string length, 300 is more than the 9 bytes that follow it.
		assertRefusedInPlace(buffer, b -> b.readShort((short) 0, (short) 255));
		assertRefusedInPlace(buffer, b -> b.readShortString());
		buffer.skip(2);
		// 11 is over the maximum of 10.
		assertRefusedInPlace(buffer, b -> b.readInt(0, 10));
		buffer.skip(4);
		// From offset 6, five bytes remain: too few for a long, for a 5-byte string after its
		// 2-byte length, or for 6 bytes.
		assertRefusedInPlace(buffer, b -> b.readLong());
		assertRefusedInPlace(buffer, b -> b.readShortString());
		assertRefusedInPlace(buffer, b -> b.readBytes(6));
	}
}
