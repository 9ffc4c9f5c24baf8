package fi.sylevik.netlab.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An input stream whose bytes are fed in separate byte arrays.
 * This class is thread-safe.
 *
 */
public final class ByteBridgeInputStream extends InputStream {
	/**
	 * Blocks while the queue is at its capacity. Zero-length arrays are dropped because an empty
	 * array is the end/close marker in the queue.
	 */
	public final void input(final byte[] bytes) throws InterruptedException, IOException {
		if (end)
			throw new IllegalStateException("Bridge has been ended.");
		else if (closed)
			throw new IOException("Bridge has been closed.");
		
		// Empty buffers are not supported.
		if (bytes.length == 0)
			return;
		
		inputQueue.put(bytes);
	}
	
	/**
	 * Indicate that the stream is over.
	 * No further input after that is possible..
	 * @throws InterruptedException
	 */
	public final void end() throws InterruptedException {
		// The flag is set before the marker is queued so a reader that finds the queue empty
		// already sees the stream as ended. The empty array wakes a reader blocked in take().
		end = true;
		inputQueue.put(new byte[0]);
	}
	
	@Override
	public int read() throws IOException {
		if (updateBuffer() == false)
			return -1;
		
		// The mask maps bytes to 0..255, so -1 is returned only at end of stream.
		return (curBuffer[curPos++] & 0xff);
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read(byte[] buffer, int off, int len) throws IOException {
		if (updateBuffer() == false)
			return -1;
		
		// Copies only from the current chunk, so one call never spans two input arrays and may
		// return fewer than len bytes.
		int copyBytes = Math.min(curBuffer.length - curPos, len);
		System.arraycopy(curBuffer, curPos, buffer, off, copyBytes);
		curPos += copyBytes;
		
		return copyBytes;
	}
	
	@Override
	public void close() throws IOException {
		closed = true;
		// Pending input is discarded so the marker queued next is the first thing a blocked
		// reader takes, and it then throws.
		inputQueue.clear();
		try {
			inputQueue.put(new byte[0]);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * @return true if there is available data, false if this stream has ended.
	 */
	private boolean updateBuffer() throws IOException {
		if (curBuffer == null || curPos >= curBuffer.length) {
			// Look for more data. The close marker is taken by the first read only, so later
			// reads throw here instead of waiting.
			if (closed)
				throw new IOException("Bridge has been closed.");
			if (inputQueue.size() == 0 && end) {
				// End of stream and no more data.
				return false;
			}
			
			// Take new data.
			try {
				curBuffer = inputQueue.take();
				curPos = 0;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			
			// A zero-sized buffer indicates the end of the stream, or closed.
			if (curBuffer.length == 0) {
				if (closed)
					throw new IOException("Bridge has been closed.");
				else
					return false;
			}
		}
		
		return true;
	}
	
	// ----------------------------------------------------------------------------
	// Inner classes.
	// ----------------------------------------------------------------------------
	
	public static final class Builder {
		public Builder queueSize(int queueSize) {
			this.queueSize = queueSize;
			return this;
		}
		
		public final ByteBridgeInputStream build() throws IOException {
			return new ByteBridgeInputStream(this);
		}
		
		/**
		 * The default makes the queue effectively unbounded, so input() does not block in
		 * practice.
		 */
		private int queueSize = Integer.MAX_VALUE;
		
		private Builder() { }
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	// ----------------------------------------------------------------------------
	// Private methods.
	// ----------------------------------------------------------------------------
	
	private ByteBridgeInputStream(Builder builder) throws IOException {
		inputQueue = new LinkedBlockingQueue<byte[]>(builder.queueSize);
	}
	
	private final BlockingQueue<byte[]> inputQueue;
	private volatile boolean end;
	private volatile boolean closed;
	/**
	 * Only the reading thread may use these two fields.
	 */
	private byte[] curBuffer; // Not thread-safe
	private int curPos; // Not thread-safe
}
