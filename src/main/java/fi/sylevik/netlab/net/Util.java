package fi.sylevik.netlab.net;

import fi.sylevik.netlab.util.AsyncLogger;

import java.io.PrintStream;

/**
 * Static helpers shared by the networking classes: logging through one {@link AsyncLogger}, and
 * big-endian writes of numbers into byte arrays. Not instantiable.
 */
public final class Util {
	
	private Util() { }
	
	// ----------------------------------------------------------------------------
	// Logging.
	// ----------------------------------------------------------------------------
	
	/**
	 * Sends the log lines to the given stream instead of the current one. The lines still queued
	 * for the previous stream are dropped.
	 */
	public static synchronized void setLogStream(PrintStream stream) {
		AsyncLogger previous = logger;
		logger = newLogger(stream);
		previous.stop();
	}
	
	/**
	 * @param level An {@link AsyncLogger.LogLevel} ordinal: 0 OFF, 1 ERROR, 2 NORMAL, 3 VERBOSE
	 * 		and 4 DEBUG.
	 */
	public static synchronized void setLogLevel(int level) {
		logLevel = AsyncLogger.LogLevel.values()[level];
		logger.setLogLevel(logLevel);
	}
	
	public static void log_error(String message) {
		logger.log_error(NO_TAG, message);
	}
	
	/**
	 * @param source The object logging; its simple class name is the line's tag.
	 */
	public static void log_error(String message, Object source) {
		logger.log_error(source.getClass().getSimpleName(), message);
	}
	
	public static void log_normal(String message) {
		logger.log_normal(NO_TAG, message);
	}
	
	public static void log_normal(String message, Object source) {
		logger.log_normal(source.getClass().getSimpleName(), message);
	}
	
	public static void log_verbose(String message, Object source) {
		logger.log_verbose(source.getClass().getSimpleName(), message);
	}
	
	public static void log_debug(String message, Object source) {
		logger.log_debug(source.getClass().getSimpleName(), message);
	}
	
	// ----------------------------------------------------------------------------
	// Big-endian writes.
	// ----------------------------------------------------------------------------
	
	/**
	 * Writes the value to buffer[start : start + 1], most significant byte first.
	 */
	public static void write2Bytes(byte[] buffer, int start, short value) {
		writeBigEndian(buffer, start, value, 2);
	}
	
	public static void write4Bytes(byte[] buffer, int start, int value) {
		writeBigEndian(buffer, start, value, 4);
	}
	
	public static void write8Bytes(byte[] buffer, int start, long value) {
		writeBigEndian(buffer, start, value, 8);
	}
	
	// ----------------------------------------------------------------------------
	// Private methods.
	// ----------------------------------------------------------------------------
	
	private static void writeBigEndian(byte[] buffer, int start, long value, int count) {
		// The last byte is the least significant: 258 in two bytes gives 0x01 0x02.
		for (int i = count - 1; i >= 0; --i) {
			buffer[start + i] = (byte)value;
			value >>>= 8;
		}
	}
	
	/**
	 * Blocking, so no line is dropped under load; the caller waits for space instead.
	 */
	private static AsyncLogger newLogger(PrintStream stream) {
		AsyncLogger newLogger = new AsyncLogger(stream, true, LOG_BUFFER_SIZE);
		newLogger.setLogLevel(logLevel);
		return newLogger;
	}
	
	// ----------------------------------------------------------------------------
	// Private data.
	// ----------------------------------------------------------------------------
	
	private static final String NO_TAG = "";
	private static final int LOG_BUFFER_SIZE = 1000;
	private static volatile AsyncLogger.LogLevel logLevel = AsyncLogger.LogLevel.NORMAL;
	private static volatile AsyncLogger logger = newLogger(System.out);
}
