/*
 * Appends fields at a cursor into a growable FlexBytes, with each write going to offset plus
 * cursor. Sub-builders share that FlexBytes and start at the parent's cursor. Skipping backward
 * lets earlier bytes be rewritten while length keeps the furthest position reached, and writeTo
 * sends that many bytes from the offset.
 */
package fi.sylevik.netlab.net.binproto;

import fi.sylevik.netlab.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A class for building messages.
 *
 */
public final class Builder {
	/**
	 * Constructor for the top-level message builder.
	 */
	public Builder() {
		buffer = FlexBytes.builder().build();
		bufferOffset = 0;
	}
	
	public final void writeShort(short val) {
		buffer.writeShort(bufferPos + bufferOffset, val);
		bufferPos += FlexBytes.SHORT_SIZE;
	}
	
	public final void writeInt(int val) {
		buffer.writeInt(bufferPos + bufferOffset, val);
		bufferPos += FlexBytes.INT_SIZE;
	}
	
	public final void writeLong(long val) {
		buffer.writeLong(bufferPos + bufferOffset, val);
		bufferPos += FlexBytes.LONG_SIZE;
	}
	
	public final void writeBytes(byte[] bytes) {
		buffer.writeBuffer(bufferPos + bufferOffset, bytes);
		bufferPos += bytes.length;
	}
	
	/**
	 * @return The size as bytes of the built message so far.
	 */
	public final int length() {
		// After skipBackward the message still ends at the furthest byte reached.
		return Math.max(bufferEnd, bufferPos);
	}
	
	public final void skipForward(int count) {
		Preconditions.argumentNonNegative(count, "skip count must be positive");
		bufferPos += count;
	}
	
	public final void skipBackward(int count) {
		Preconditions.argumentInRange(count, 0, bufferPos, "cannot skip backwards that many bytes");
		// After writing an int and skipping back 4, bufferEnd is 4 and bufferPos is 0, so length()
		// still reports 4.
		bufferEnd = Math.max(bufferEnd, bufferPos);
		bufferPos -= count;
	}
	
	/**
	 * The child's writes don't move this cursor, so they count toward this length only after a
	 * skipForward over them.
	 */
	public final Builder subBuilder() {
		return new Builder(buffer, bufferOffset + bufferPos);
	}
	
	public final void writeTo(OutputStream out) throws IOException {
		buffer.writeTo(bufferOffset, out, length());
	}
	
	private Builder(FlexBytes buffer, int offset) {
		this.buffer = buffer;
		this.bufferOffset = offset;
	}
	
	private final FlexBytes buffer;
	private final int bufferOffset;
	private int bufferPos;
	private int bufferEnd;
}
