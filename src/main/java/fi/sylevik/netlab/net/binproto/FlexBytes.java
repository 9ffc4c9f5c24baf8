package fi.sylevik.netlab.net.binproto;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes container with flexible size.
 *
 */
final class FlexBytes {
	static final class Builder {
		public Builder initialSize(int size) {
			this.initialSize = size;
			return this;
		}
		
		public Builder minGrow(int size) {
			minGrow = size;
			return this;
		}
		
		public Builder growFraction(double frac) {
			this.growFraction = frac;
			return this;
		}
		
		public FlexBytes build() {
			return new FlexBytes(this);
		}
		
		private int initialSize = DEFAULT_INITIAL_SIZE;
		private int minGrow = DEFAULT_MIN_GROW;
		private double growFraction = DEFAULT_GROW_FRACTION;
	}
	
	public final void writeShort(int start, short val) {
		ensureSpace(start, SHORT_SIZE);
		Util.write2Bytes(buffer, start, val);
	}
	
	public final void writeInt(int start, int val) {
		ensureSpace(start, INT_SIZE);
		Util.write4Bytes(buffer, start, val);
	}
	
	public final void writeLong(int start, long val) {
		ensureSpace(start, LONG_SIZE);
		Util.write8Bytes(buffer, start, val);
	}
	
	public final void writeBuffer(int start, byte[] data) {
		writeBuffer(start, data, 0, data.length);
	}
	
	public final void writeBuffer(int start, byte[] data, int dataStart, int dataLength) {
		// dataStart may equal data.length when nothing is copied, so an empty array is a no-op.
		Preconditions.argumentInRange(dataStart, 0, data.length, "start not in valid range");
		Preconditions.argumentInRange(dataLength, 0, data.length - dataStart, "length not in valid range");
		
		ensureSpace(start, dataLength);
		System.arraycopy(data, dataStart, buffer, start, dataLength);
	}
	
	public final void writeTo(final int start, OutputStream out, final int length) throws IOException {
		// A builder may skip past the allocated array. Those trailing bytes were never stored and
		// are sent as zeros; a sub-builder may even start past it.
		int fromBuffer = Math.max(0, Math.min(buffer.length - start, length));
		int nullBytes = length - fromBuffer;
		
		if (fromBuffer > 0)
			out.write(buffer, start, fromBuffer);
		// Bytes beyond the allocated buffer are written out as zeros.
		if (nullBytes > 0) {
			// Zeros go out in chunks of at most 1024 bytes, so a large gap needs no gap-sized
			// array.
			byte[] nullBuffer = new byte[1024];
			for (int written = 0; written < nullBytes; ) {
				int thisWrite = Math.min(nullBuffer.length, nullBytes - written);
				out.write(nullBuffer, 0, thisWrite);
				written += thisWrite;
			}
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static final int DEFAULT_INITIAL_SIZE = 1500;
	public static final int DEFAULT_MIN_GROW = 1500;
	public static final double DEFAULT_GROW_FRACTION = 0.5;
	
	public static final int SHORT_SIZE = 2;
	public static final int INT_SIZE = 4;
	public static final int LONG_SIZE = 8;
	
	private static byte[] extendBuffer(byte[] original, int minAdd, double addFraction) {
		int actualSize = (int)Math.max(minAdd, original.length * addFraction);
		return extendBuffer(original, actualSize);
	}
	
	private static byte[] extendBuffer(final byte[] original, final int size) {
		Preconditions.argumentPositive(size, "addCount must be positive");
		byte[] newBuffer = new byte[original.length + size];
		System.arraycopy(original, 0, newBuffer, 0, original.length);
		return newBuffer;
	}
	
	private void ensureSpace(int loc, int eSize) {
		// Overflow is how many bytes the write would run past the current array, or 0 if it fits.
		int overflow = Math.max(0, eSize - (buffer.length - loc));
		if (overflow > 0) {
			// Growth is the largest of the overflow, minGrow and a fraction of the needed size.
			// With the defaults, a 1500-byte array and a 4-byte write at 1499 give an overflow of
			// 3 and growth of max(3, 1500, 751.5) = 1500, so the new length is 3000; a 4000-byte
			// write at 0 gives max(2500, 1500, 2000) = 2500.
			int growSize = (int)Math.max(Math.max(overflow, minGrow), growFraction * (buffer.length + overflow)); 
			// The array is replaced, so no caller may keep a reference to the old one.
			buffer = extendBuffer(buffer, growSize);
		}
	}
	
	private FlexBytes(Builder builder) {
		buffer = new byte[builder.initialSize];
		minGrow = builder.minGrow;
		growFraction = builder.growFraction;
	}
	
	private final double growFraction;
	private final int minGrow;
	private byte[] buffer;
}
