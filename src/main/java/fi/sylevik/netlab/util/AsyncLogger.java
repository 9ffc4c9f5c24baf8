package fi.sylevik.netlab.util;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A logger that asynchronously saves the log lines.
 */
public final class AsyncLogger {
	/** The pattern for the timestamp in the log lines.
	 * The {@link AsyncLogger} class uses {@link SimpleDateFormat}. For
	 * pattern letters and corresponding elements, see that class.
	 * An example would be <code>"yyyy-MM-dd HH:mm:ss.SSS"</code>.
	 */
	private static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	
	/** The logging levels. */
	public enum LogLevel {
		/** Log nothing at all. */
		OFF,
		/** Log only error messages. */
		ERROR,
		/** Also log normal messages. This is default level. */
		NORMAL,
		/** Also log verbose messages. */
		VERBOSE,
		/** Log everything including the debug messages. */
		DEBUG;
		
		/** Whether this log level is enabled at the given level.
		 * @param baseLevel The level to observer against.
		 * @return <code>true</code> if logging at <code>this</code> level
		 * 		should occur.
		 */
		public final boolean logAtLevel(LogLevel baseLevel) {
			// A lower ordinal is more severe. A message passes when its ordinal is at most the
			// logger's, so DEBUG (4) is dropped at NORMAL (2).
			return ordinal() <= baseLevel.ordinal();
		}
	}
	
	/** The lines that are waiting to be written by the logger task. */
	private final BlockingQueue<String> logLines;
	/** The {@link SimpleDateFormat} to generate the timestamps. */
	private final DateFormat timeformatter = new SimpleDateFormat(
		DATE_PATTERN);
	/** The log level of this logger. */
	private volatile LogLevel logLevel = LogLevel.NORMAL;
	/** Whether to wait for space for the actual log line or to skip. */
	private final boolean block;
	/** The one thread that does the logging of the lines. */
	private final ExecutorService executor;
	/** The count of skipped lines. */
	private final AtomicInteger skipCount = new AtomicInteger(0);
	
	/** Creates a new {@link AsyncLogger} object.
	 * @param output The {@link PrintStream} to write to.
	 * @param block Whether to wait for the log line to be taken by the writer
	 * 		thread.
	 * @param lineBufferSize The size of the line buffer.
	 */
	public AsyncLogger(PrintStream output, boolean block, int lineBufferSize) {
		// The fair queue lets blocked callers of put get space in arrival order. lineBufferSize
		// must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException.
		this.logLines = new ArrayBlockingQueue<String>(lineBufferSize, true);
		this.block = block;
		LoggerTask ioTask;
		// Only the non-blocking mode can drop lines, so only that task gets the skip counter to
		// report.
		if (block) {
			ioTask = new LoggerTask(logLines, output);
		} else {
			ioTask = new LoggerTask(logLines, output, skipCount);
		}
		this.executor = getExecutor();
		// The task never returns until interrupted, so it holds the pool's single thread for the
		// logger's lifetime.
		executor.execute(ioTask);
	}
	
	/**
	 * Stops the log executor thread instead of waiting for the thread to
	 * exit. There is no way to restart the logging after this.
	 */
	public final void stop() {
		// Interrupts the writer. A batch already drained is still printed, but lines left in the
		// queue are dropped, so callers waiting for space in blocking mode return.
		executor.shutdownNow();
		logLines.clear();
	}

	/**
	 * Starts an asynchronous log event.
	 * 
	 * @param tag The tag to show, typically the name of the class.
	 * @param logLine The log line without a timestamp.
	 * @param level The log level required to get the log line printed.
	 */
	public final void log(final String tag, final String logLine,
			final LogLevel level) {
		// Filtering comes before formatting, so dropped messages never take the formatter lock.
		if (!level.logAtLevel(logLevel)) {
			// Too low log level
			return;
		}
		final String line =
			getLogLine(tag, logLine, level, System.currentTimeMillis());
		// After stop() nothing takes lines any more, so waiting for space would never end.
		if(block && !executor.isShutdown()) {
			try {
				// Waits for space. On interrupt this line is dropped and not counted as skipped.
				logLines.put(line);
			} catch (InterruptedException e) {
				// Never mind, we were anyway 'dropping' the lines; the caller still sees the
				// interrupt.
				Thread.currentThread().interrupt();
			}
		} else {
			// offer fails at once when the queue is full. The count is reported later by the
			// writer thread.
			if (!logLines.offer(line)) {
				skipCount.incrementAndGet();
			}
		}
	}

	/** Prints an error log event to the logging stream.
	 * @param tag The tag to show, typically the name of the class.
	 * @param logLine The log line without a timestamp.
	 */
	public void log_error(String tag, String logLine) {
		log(tag, logLine, LogLevel.ERROR);
	}

	/** Prints a normal log event to the logging stream.
	 * @param tag The tag to show, typically the name of the class.
	 * @param logLine The log line without a timestamp.
	 */
	public void log_normal(String tag, String logLine) {
		log(tag, logLine, LogLevel.NORMAL);
	}
	
	/** Prints a verbose log event to the logging stream.
	 * @param tag The tag to show, typically the name of the class.
	 * @param logLine The log line without a timestamp.
	 */
	public void log_verbose(String tag, String logLine) {
		log(tag, logLine, LogLevel.VERBOSE);
	}
	
	/** Prints a debug log event to the logging stream.
	 * @param tag The tag to show, typically the name of the class.
	 * @param logLine The log line without a timestamp.
	 */
	public void log_debug(String tag, String logLine) {
		log(tag, logLine, LogLevel.DEBUG);
	}
	
	/** Sets the log level for the log stream.
	 * @param logLevel The log level of the stream.
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	
	/** Padding that aligns the tags after level names of different lengths. */
	private static String[] PADDING = {"", " ", "  ", "   "};
	
	/** Generates a log line string.
	 * @param tag The log TAG.
	 * @param logLine The log line itself.
	 * @param level The log level.
	 * @param timestamp The timestamp of the log line.
	 * @return A string that can be sent to the logging stream.
	 */
	private String getLogLine(final String tag, final String logLine,
			final LogLevel level, final long timestamp) {
		final String levelStr = level.toString();
		final String time;
		// SimpleDateFormat is not thread-safe
		synchronized (timeformatter) {
			time = timeformatter.format(timestamp);
		}
		// The padding index is 7 minus the level name length. "ERROR" gives PADDING[2], "<ERROR>
		// [tag] ", and "VERBOSE" gives no padding.
		final String prefix = time + ": " +
			"<" + levelStr + "> " + PADDING[7 - levelStr.length()] + "[" + tag +
			"] ";
		if (logLine.indexOf('\n') < 0) {
			// In multi-line case it is costly to concat strings for each line!
			return prefix + logLine;
		} else {
			final StringBuilder sb = new StringBuilder();
			// Each line of a multi-line message gets the full prefix. split drops trailing empty
			// strings, so "a\nb\n" prints two prefixed lines.
			final String[] lines = logLine.split("\n");
			boolean first = true;
			for (String line : lines) {
				if (!first) {
					sb.append('\n');
				} else {
					first = false;
				}
				sb.append(prefix);
				sb.append(line);
			}
			return sb.toString();
		}
	}
	
	/** The core size of the logging thread.
	 * Should be as small as possible.
	 */
	private static int EXECUTOR_CORE_POOL_SIZE = 1;
	/** The maximum size of the max pool size.
	 * Should be as small as possible.
	 */
	private static int EXECUTOR_MAX_POOL_SIZE = 1;
	/** The time an extra thread has to be idle before it gets a timeout. */
	private static long EXECUTOR_KEEPALIVE = 1;
	/** The time unit of the {@link #EXECUTOR_KEEPALIVE} parameter. */
	private static TimeUnit EXECUTOR_KEEPALIVE_UNIT = TimeUnit.MINUTES;
	/** The size of the processing queue. */
	private static int EXECUTOR_QUEUE_SIZE = 30;
	/** Whether the logger thread is a daemon thread or not. */
	private static boolean EXECUTOR_IS_DAEMON = true;
	
	/** Returns the executor to use for the log.
	 * 
	 * @return A {@link ThreadPoolExecutor} for the logger task.
	 */
	private ExecutorService getExecutor() {
		// Core and maximum size are both 1, so all lines are written by one thread in queue order.
		return new ThreadPoolExecutor(EXECUTOR_CORE_POOL_SIZE,
			EXECUTOR_MAX_POOL_SIZE, EXECUTOR_KEEPALIVE,
			EXECUTOR_KEEPALIVE_UNIT, getQueue(), getThreadFactory(),
			getRejectionHandler());
	}
	
	/** Gets the processing queue for the logger thread.
	 * 
	 * @return The used processing queue.
	 */
	private BlockingQueue<Runnable> getQueue() {
		return new ArrayBlockingQueue<Runnable>(EXECUTOR_QUEUE_SIZE);
	}
	
	/** Returns the {@link ThreadFactory} that creates the threads.
	 * @return The default thread factory that creates the thread with the
	 * 		appropriate name and daemon state.
	 */
	private ThreadFactory getThreadFactory() {
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Print the name of the class into the name of the thread
				Thread t = new Thread(r,
					AsyncLogger.class.getSimpleName() + " thread");
				// As a daemon the logger thread does not keep the JVM alive, so lines still queued
				// at exit can be lost.
				t.setDaemon(EXECUTOR_IS_DAEMON);
				return t;
			}
		};
	}
	
	/** The {@link RejectedExecutionHandler} that discards any rejected
	 * execution. */
	private RejectedExecutionHandler getRejectionHandler() {
		// Rejected tasks are ignored silently. Only the one task from the constructor is ever
		// submitted.
		return new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable runnable,
					ThreadPoolExecutor threadPoolExecutor) {
			}
		};
	}
	
	/** The asynchronous logging task. */
	private static class LoggerTask implements Runnable {
		/** The lines that are waiting to be written to {@link #outStream}. */
		private final BlockingQueue<String> logLines;
		/** The stream to write the log lines to. */
		private final PrintStream outStream;
		/** The count of skipped lines. */
		private AtomicInteger skipCount;

		public LoggerTask(BlockingQueue<String> logLines,
				PrintStream outStream) {
			this.logLines = logLines;
			this.outStream = outStream;
			this.skipCount = null;
		}

		public LoggerTask(BlockingQueue<String> logLines,
				PrintStream outStream, AtomicInteger skipCount) {
			this.logLines = logLines;
			this.outStream = outStream;
			this.skipCount = skipCount;
		}

		@Override
		public void run() {
			// Sized to hold the whole line queue
			final List<String> writeBuffer =
				new ArrayList<String>(logLines.size() +
					logLines.remainingCapacity());
			final Thread thisThread = Thread.currentThread();
			while (!thisThread.isInterrupted()) {
				String line;
				try {
					// Blocks until at least one line exists, then takes the rest in one batch so
					// there is one flush per batch.
					line = logLines.take();
				} catch (InterruptedException e) {
					// An interrupt while waiting ends the task without writing anything more.
					return;
				}
				writeBuffer.clear();
				logLines.drainTo(writeBuffer);
				outStream.println(line);
				for (String s : writeBuffer) {
					outStream.println(s);
				}
				if (skipCount != null) {
					// getAndSet resets the counter, so each skipped line is reported once, after
					// the batch in which it was noticed.
					int skipped = skipCount.getAndSet(0);
					if (skipped > 0) {
						outStream.println("[AsyncLogger] Skipped " + skipped +
							" lines due to heavy load.");
					}
				}
				outStream.flush();
			}
		}
	}
}
