package fi.sylevik.netlab.net.testing;

import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.LogFileOutputStream;

import java.io.PrintStream;

/**
 * A class to test the LogFileOutputStream class.
 * 
 */
public class LogFileOutputStreamTester {
	/**
	 * Starts a log writing session to create several log files.
	 * 
	 * @param args Command line parameters. These parameters are ignored by the
	 * 		method.
	 * @exception Exception On any error.
	 */
	public static void main(String[] args) throws Exception {
		// Keeps one log file of about 1024 bytes, saves the first file under a "boot-" name and
		// rotates only after a newline.
		PrintStream out = new PrintStream(new LogFileOutputStream(
			"testlog_", ".txt", null, 1, 1024, true, true), true, "UTF-8");
		
		Util.setLogStream(out);
		Util.setLogLevel(3);
		
		// Ten thousand lines are far more than 1024 bytes, so this forces many rotations.
		for (int i = 0; i < 10000; ++i) {
			Util.log_normal("Test log line number " + i + ".");
		}
	}
}
