/*
 * Tests for LogFileOutputStream, which writes to a first "boot-" file and then rotates to new
 * files. Two tests write through the stream and count the files it leaves in a temporary folder by
 * their prefix. The first checks that one boot file is kept, that rotated files are capped at the
 * count given, and how those files are named. The second checks that a count of 0 is refused. The
 * third runs LogFileOutputStreamTester in a child JVM and inspects what that program leaves in its
 * working folder.
 */
package fi.sylevik.netlab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.sylevik.netlab.net.testing.LogFileOutputStreamTester;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileOutputStreamTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects the folder's entries whose names start with prefix; "boot-app_" does not start with
	 * "app_", so boot files and rotated files are counted apart.
	 */
	private static List<String> names(File dir, String prefix) {
		List<String> names = new ArrayList<>();
		for (String name : dir.list()) {
			if (name.startsWith(prefix))
				names.add(name);
		}
		return names;
	}

	@Test
	public void rotatesPastTheSizeKeepingTheBootFileAndAtMostNFiles() throws Exception {
		File dir = folder.getRoot();
		// The fourth argument is the file count, the one the next test shows is refused at 0, and
		// the boot file must grow past the 100 given here.
		PrintStream out = new PrintStream(new LogFileOutputStream("app_", ".log", dir, 2, 100, true,
			true), true, "UTF-8");
		// Ten 14-byte lines and thirty 15-byte lines make about 590 bytes, several times the
		// limit, so the stream has to rotate more than once.
		for (int i = 0; i < 40; ++i) {
			out.println("line number " + i);
		}
		out.close();

		List<String> boot = names(dir, "boot-app_");
		List<String> kept = names(dir, "app_");
		assertEquals(1, boot.size());
		assertEquals(2, kept.size());
		for (String name : kept) {
			// Rotated names are two six-digit groups with an optional numeric suffix between the
			// prefix and the extension.
			assertTrue(name, name.matches("app_\\d{6}-\\d{6}(-\\d+)?\\.log"));
		}
		String first = new String(Files.readAllBytes(new File(dir, boot.get(0)).toPath()),
			StandardCharsets.UTF_8);
		assertTrue(first, first.startsWith("line number 0\n"));
		// The boot file ends up longer than 100 characters, so a file is only left after a write
		// has crossed the limit.
		assertTrue(first.length() > 100);
	}

	@Test(expected = Exception.class)
	public void refusesAFileCountBelowOne() throws Exception {
		new LogFileOutputStream("app_", ".log", folder.getRoot(), 0, 100, false, false);
	}

	@Test
	public void testerProgramLeavesRotatedFilesInTheCurrentFolder() throws Exception {
		File dir = folder.getRoot();
		// The child uses this JVM's classpath and the temporary folder as its working directory,
		// so its relative log files land there and its output shows in this console.
		Process program = new ProcessBuilder(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"),
			LogFileOutputStreamTester.class.getName())
			.directory(dir).inheritIO().start();
		assertEquals(0, program.waitFor());

		// The logger thread is a daemon, so the program may end it between deleting the old file
		// and opening the next one.
		List<String> boot = names(dir, "boot-testlog_");
		assertEquals(1, boot.size());
		// Because of that race, either zero or one rotated file may remain.
		assertTrue(names(dir, "testlog_").size() <= 1);
		String first = new String(Files.readAllBytes(new File(dir, boot.get(0)).toPath()),
			StandardCharsets.UTF_8);
		assertTrue(first, first.contains("] Test log line number 0.\n"));
	}
}
