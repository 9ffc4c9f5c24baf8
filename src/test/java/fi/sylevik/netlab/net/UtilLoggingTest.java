/*
 * Checks Util's logging. Each line carries a timestamp, a level and a tag, lines under the set
 * level are dropped, and a stopped AsyncLogger does not block callers on a full buffer.
 */
package fi.sylevik.netlab.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.sylevik.netlab.util.AsyncLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UtilLoggingTest {

	@Test
	public void linesCarryTimestampLevelAndTagAndLinesUnderTheLevelAreLeftOut() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Util.setLogStream(new PrintStream(bytes, true, "UTF-8"));
		// 2 is NORMAL, so the debug and verbose lines are dropped.
		Util.setLogLevel(2);
		Util.log_debug("hidden debug", this);
		Util.log_verbose("hidden verbose", this);
		// The newline splits the message into two lines, each with its own stamp and tag;
		// log_error without a source gives the empty tag [].
		Util.log_normal("two\nlines", this);
		Util.log_error("last");
		String out = "";
		for (int i = 0; i < 500 && !out.contains("last"); ++i) {
			Thread.sleep(10);
			out = bytes.toString("UTF-8");
		}
		// Restores standard output, so later tests do not write into this buffer.
		Util.setLogStream(System.out);

		String stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: ";
		assertTrue(out, out.matches("(?s)" + stamp + "<NORMAL>  \\[UtilLoggingTest\\] two\\R"
			+ stamp + "<NORMAL>  \\[UtilLoggingTest\\] lines\\R"
			+ stamp + "<ERROR>   \\[\\] last\\R"));
		assertFalse(out.contains("hidden"));
	}

	@Test
	public void loggingAfterStopDoesNotBlockWhenTheBufferIsFull() throws Exception {
		// A blocking logger with room for one line; after stop(), all three calls must still
		// return.
		AsyncLogger logger = new AsyncLogger(new PrintStream(new ByteArrayOutputStream()), true, 1);
		logger.stop();
		Thread caller = new Thread(() -> {
			for (int i = 0; i < 3; ++i) {
				logger.log_normal("tag", "line " + i);
			}
		});
		caller.setDaemon(true);
		caller.start();
		// The thread is a daemon, so a caller stuck on the buffer would not keep the JVM running;
		// isAlive() then fails the test.
		caller.join(5000);
		assertFalse(caller.isAlive());
	}
}
