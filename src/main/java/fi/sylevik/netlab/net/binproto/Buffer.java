package fi.sylevik.netlab.net.binproto;

import fi.sylevik.netlab.util.Preconditions;

import java.io.UnsupportedEncodingException;

/**
 * A class for parsing messages.
 */
public final class Buffer {
	/**
	 * Create a new buffer.
	 * @param buffer The underlying byte buffer. Will not be copied - the buffer users must not modify the buffer after creating this Buffer.
	 */
	public Buffer(byte[] buffer) {
		this.buffer = buffer;
		start = 0;
		length = buffer.length;
	}
	
	/**
	 * Create a buffer using the bytes in buffer[start : start + length - 1]
	 */
	public Buffer(byte[] buffer, int start, int length) {
		this.buffer = buffer;
		this.start = start;
		this.length = length;
	}
	
	/**
	 * Read a field of type short (i16). 
	 * Considers the bytes as big-endian.
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow.
	 */
	public final short readShort() throws ParseException {
		if (available() < SHORT_LEN)
			throw new ParseException("Buffer underflow while parsing a short. " + toString());
		
		// Masking with 0xFF stops sign extension. Bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2.
		short val = (short)(((buffer[start + pos] & 0xFF) << 8) | (buffer[start + pos + 1] & 0xFF));
		pos += SHORT_LEN;
		
		return val;
	}
	
	/**
	 * Read a field of type short (i16), and test its value to be within a particular range.
	 * Considers the bytes as big-endian.
	 * @param minVal Minimum allowed value (inclusive.)
	 * @param maxVal Maximum allowed value (inclusive.)
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow, or if the value is invalid.
	 */
	public final short readShort(short minVal, short maxVal) throws ParseException {
		short val = readShort();
		
		if (val < minVal || val > maxVal) {
			// The position is rewound so a rejected value leaves the buffer where it was before
			// the call.
			pos -= SHORT_LEN;
			throw new ParseException("Invalid value. Expected [" + minVal + ".." + maxVal +  "], found " + val);
		}
		
		return val;
	}
	
	/**
	 * Read a field of type int (i32).
	 * Considers the bytes as big-endian.
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow.
	 */
	public final int readInt() throws ParseException {
		if (available() < INT_LEN)
			throw new ParseException("Buffer underflow while parsing an int. " + toString());
		
		// Bytes 0x00 0x00 0x01 0x00 give 256. Each byte is masked before shifting so a negative
		// byte cannot set the high bits.
		int val = ((buffer[start + pos] & 0xFF) << 24)
				| ((buffer[start + pos + 1] & 0xFF) << 16)
				| ((buffer[start + pos + 2] & 0xFF) << 8)
				| (buffer[start + pos + 3] & 0xFF);
		pos += INT_LEN;
		
		return val;
	}
	
	/**
	 * Read a field of type int (i32), and test its value to be within a particular range.
	 * Considers the bytes as big-endian.
	 * @param minVal Minimum allowed value (inclusive.)
	 * @param maxVal Maximum allowed value (inclusive.)
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow, or if the value is invalid.
	 */
	public final int readInt(int minVal, int maxVal) throws ParseException {
		int val = readInt();
		
		if (val < minVal || val > maxVal) {
			pos -= INT_LEN;
			throw new ParseException("Invalid value. Expected [" + minVal + ".." + maxVal +  "], found " + val);
		}
		
		return val;
	}
	
	/**
	 * Read a field of type long (i64).
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow.
	 */
	public final long readLong() throws ParseException {
		if (available() < LONG_LEN)
			throw new ParseException("Buffer underflow while parsing a long. " + toString());
		
		long val = 0;
		// Each byte is widened to long before shifting. An int shift by 56 would use only the low
		// five bits of the count and put the byte in the wrong place.
		val |= ((long)(buffer[start + pos] & 0xFF) << 56);
		val |= ((long)(buffer[start + pos + 1] & 0xFF) << 48);
		val |= ((long)(buffer[start + pos + 2] & 0xFF) << 40);
		val |= ((long)(buffer[start + pos + 3] & 0xFF) << 32);
		val |= ((long)(buffer[start + pos + 4] & 0xFF) << 24);
		val |= ((long)(buffer[start + pos + 5] & 0xFF) << 16);
		val |= ((long)(buffer[start + pos + 6] & 0xFF) << 8);
		val |= ((long)(buffer[start + pos + 7] & 0xFF));
		pos += LONG_LEN;
		
		return val;
	}
	
	/**
	 * Read a field of type long (i64), and test its value to be within a particular range.
	 * @param minVal Minimum allowed value (inclusive.)
	 * @param maxVal Maximum allowed value (inclusive.)
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow, or if the value is invalid.
	 */
	public final long readLong(long minVal, long maxVal) throws ParseException {
		long val = readLong();
		
		if (val < minVal || val > maxVal) {
			pos -= LONG_LEN;
			throw new ParseException("Invalid value. Expected [" + minVal + ".." + maxVal +  "], found " + val + ".");
		}
		
		return val;
	}
	
	/**
	 * Read a field of type double (f64).
	 * Considers the bytes as big-endian.
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow.
	 */
	public final double readDouble() throws ParseException {
		return Double.longBitsToDouble(readLong());
	}
	
	/**
	 * Read a field of type double (f64) , and test its value to be within a particular range.
	 * Considers the bytes as big-endian.
	 * @param minVal Minimum allowed value (inclusive.)
	 * @param maxVal Maximum allowed value (inclusive.)
	 * @return The value at the current position.
	 * @throws ParseException on buffer underflow, or if the value is invalid.
	 */
	public final double readDouble(double minVal, double maxVal) throws ParseException {
		double val = readDouble();
		
		if (val < minVal || val > maxVal) {
			pos -= LONG_LEN;
			throw new ParseException("Invalid value. Expceted [" + minVal + ".." + maxVal +  "], found " + val + ".");
		}
		
		return val;
	}
	
	/**
	 * Read a string with a UTF-8 encoding and no more than 32767 bytes in length.
	 * The string length is encoded before the string.
	 * The string is assumed to proceed from the current location to a direction of increasing index.
	 * @return The string read from the buffer, UTF-8 encoded.
	 * @throws ParseException On parse errors or buffer underflow.
	 */
	public final String readShortString() throws ParseException {
		return readShortString(Short.MAX_VALUE);
	}
	
	/**
	 * Read a string with a UTF-8 encoding, with the given maximum length.
	 * The string length is encoded before the string, as a short.
	 * The string is assumed to proceed from the current location to a direction of increasing index.
	 * @param maxStringLength The maximum allowed length of the string.
	 * @return The string read from the buffer, UTF-8 encoded.
	 * @throws ParseException On parse errors or buffer underflow.
	 */
	public final String readShortString(short maxStringLength) throws ParseException {
		// The minimum of 0 rejects negative length prefixes. The result is a byte count, not a
		// character count.
		int strLen = readShort((short)0, maxStringLength);
		// This check comes before any string bytes are copied so arraycopy cannot read past this
		// buffer's range.
		if (strLen > available()) {
			pos -= SHORT_LEN;
			throw new ParseException("Buffer underflow while parsing a short string.");
		}
		
		try {
			return readString(strLen);
		} catch (ParseException e) {
			// The length prefix is unread as well, so any failure leaves the position at the start
			// of the field.
			pos -= SHORT_LEN;
			throw e;
		}
	}
	
	/**
	 * Read a string with a UTF-8 encoding.
	 * The string length is encoded before the string, as a int.
	 * The string is assumed to proceed from the current location to a direction of increasing index.
	 * @return The string read from the buffer, UTF-8 encoded.
	 * @throws ParseException On parse errors or buffer underflow.
	 */
	public final String readLongString() throws ParseException {
		return readLongString(Integer.MAX_VALUE);
	}
	
	/**
	 * Read a string with a UTF-8 encoding, with the given maximum length.
	 * The string is assumed to proceed from the current location to a direction of increasing index.
	 * The string length is encoded before the string, in an int.
	 * @param maxStringLength The maximum allowed lenth of the string.
	 * @return The string read from the buffer, UTF-8 encoded.
	 * @throws ParseException On parse errors or buffer underflow.
	 */
	public final String readLongString(int maxStringLength) throws ParseException {
		// With the default limit this accepts any non-negative int length, and the check against
		// available() still bounds it.
		int strLen = readInt(0, maxStringLength);
		if (strLen > available()) {
			pos -= INT_LEN;
			throw new ParseException("Buffer underflow while parsing a long string.");
		}
		
		try {
			return readString(strLen);
		} catch (ParseException e) {
			pos -= INT_LEN;
			throw e;
		}
	}
	
	/**
	 * Read the specified number of bytes from the buffer.
	 * @param length Number of bytes to read.
	 * @return An array containing a copy of the desired section of the buffer.
	 */
	public final byte[] readBytes(int length) throws ParseException {
		if (length < 0)
			throw new IllegalArgumentException("Length cannot be negative.");
		if (length > available())
			throw new ParseException("Buffer underflow.");
		
		byte[] bytes = new byte[length];
		
		// Array indices are start + pos because pos is relative to this buffer's own range.
		System.arraycopy(buffer, start + pos, bytes, 0, length);
		pos += length;
		
		return bytes;
	}
	
	/**
	 * Read the specificed number of bytes from the buffer.
	 * Moves the parsing location past the read section.
	 * @param length Number of bytes to read.
	 * @return An sub-Buffer containg the desired section
	 */
	public final Buffer readBuffer(int length) throws ParseException {
		if (length < 0)
			throw new IllegalArgumentException("Length cannot be negative.");
		if (length > available())
			throw new ParseException("Buffer underflow.");
		
		// The sub-buffer shares the underlying array without copying, and its position starts at
		// 0.
		Buffer subBuffer = getSubBuffer(length);
		pos += length;
		
		return subBuffer;
	}
	
	/**
	 * Get a parsing sub-buffer at the current location. The current location is not moved.
	 * @param length The length of the desired sub-buffer.
	 * @return A sub-Buffer containing the desired interval
	 */
	public final Buffer getSubBuffer(int length) throws ParseException {
		if (length > available())
			throw new ParseException("Buffer underflow.");
		
		// The sub-buffer covers only length bytes, so its reads cannot run past that range even
		// where the parent has more data.
		return new Buffer(buffer, start + pos, length);
	}
	
	/**
	 * @return Number of bytes to parse until the end of the buffer.
	 */
	public final int available() {
		// Never negative while pos stays within 0..length, which every method that moves pos
		// checks.
		return length - pos;
	}
	
	/**
	 * Skip parsing forward by {@code count} bytes.
	 */
	public final void skip(int count) {
		Preconditions.argumentInRange(count, 0, available(), "Invalid skip count.");
		pos += count;
	}
	
	/**
	 * Set the current position.
	 * @param position Next position to read.
	 */
	public final void setPosition(int position) {
		Preconditions.argumentInRange(position, 0, length - 1, "Invalid position.");
		this.pos = position;
	}
	
	@Override
	public final String toString() {
		// Size is that of the whole underlying array, not only this buffer's range.
		return "Buffer: size = " + buffer.length + ", start = " + start + ", length = " + length + ", pos = " + pos + ".";
	}
	
	// ----------------------------------------------------------------------------
	// Private methods.
	// ----------------------------------------------------------------------------
	
	private String readString(int strLength) throws ParseException {
		final byte[] strBytes = new byte[strLength];
		
		// Copy the string bytes in a separate array.
		System.arraycopy(buffer, start + pos, strBytes, 0, strLength);
		
		// Create the string.
		try {
			final String str = new String(strBytes, STR_ENCODING);
			// The position advances only after decoding succeeds, so a failure leaves pos at the
			// first string byte.
			pos += strLength;
			return str;
		} catch (UnsupportedEncodingException e) {
			throw new ParseException("Failed to parse a string.", e);
		}
	}
	
	// ----------------------------------------------------------------------------
	// Private data.
	// ----------------------------------------------------------------------------

	private static final int SHORT_LEN = 2;
	private static final int INT_LEN = 4;
	private static final int LONG_LEN = 8;
	private static final String STR_ENCODING = "UTF-8";
	/** Underlying buffer. Starts at start, ends at start + length - 1. */
	private final byte[] buffer;
	/** Start position of this buffer in the byte array the buffer. */
	private final int start;
	/** Length of this buffer. */
	private final int length;
	/** Current position in the buffer. Next byte to read. */
	private int pos;
}
