package fi.sylevik.netlab.net.binproto;

/**
 * Thrown when a message cannot be parsed: a buffer underflow or a value out of its range.
 */
public final class ParseException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ParseException(String message) {
		super(message);
	}
	
	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
