package fi.sylevik.netlab.util;

/**
 * A helper class for checking preconditions for any class.
 * 
 */
public final class Preconditions {
	/**
	 * We don't want any objects for this class, thus the constructor is private
	 * to protect against that.
	 */
	private Preconditions() {
		// Just to make instantiating this impossible.
	}
	
	/**
	 * Verifies that the argument is not <tt>null</tt>.
	 * 
	 * @param argument The argument to check.
	 * @param message A detail message to be used in the event that this method
	 * 		throws an exception
	 * @exception IllegalArgumentException If <tt>argument</tt> is <tt>null</tt>
	 * 		.
	 */
	public static void argumentNotNull(Object argument, String message) {
		// The message is passed through unchecked and may itself be null.
		if (argument == null) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Verifies that an argument is strictly positive.
	 * 
	 * @param argument The argument to check.
	 * @param message A detail message to be used in the event that this method
	 * 		throws an exception
	 * @exception IllegalArgumentException If <tt>argument</tt> is not
	 * 		positive.
	 */
	public static void argumentPositive(long argument, String message) {
		// Zero is rejected here, unlike in argumentNonNegative.
		if (argument <= 0) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Verifies that an argument is not negative.
	 * 
	 * @param argument The argument to check.
	 * @param message A detail message to be used in the event that this method
	 * 		throws an exception
	 * @exception IllegalArgumentException If <tt>argument</tt> is negative.
	 */
	public static void argumentNonNegative(long argument, String message) {
		// Zero is accepted. Only values below zero fail.
		if (argument < 0) {
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Verifies that an argument is in specified range.
	 * 
	 * @param argument The argument to check.
	 * @param start The start of the range, including the start number.
	 * @param stop The end of the range, including the stop number.
	 * @param message A detail message to be used in the event that this method
	 * 		throws an exception
	 * @exception IllegalArgumentException If <tt>argument</tt> is outside the
	 * 		range.
	 */
	public static void argumentInRange(int argument, int start, int stop,
			String message) {
		// Both bounds are inclusive. If start is greater than stop, every argument fails.
		if (argument < start || argument > stop) {
			throw new IllegalArgumentException(message);
		}
	}
}
