/*
 * Tests for Settings, which reads lines of the form "namespace.key = value" from a file or a
 * stream and returns them as typed values. Size suffixes, ranges, int arrays and raw namespace
 * lookups are each checked against expected values. Bad values, missing keys or namespaces, and
 * malformed lines must each raise SettingsException, which assertRefused and the loop below check.
 */
package fi.sylevik.netlab.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralbeno.kit.common.settings.SettingsException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Settings read(String text) throws Exception {
		return new Settings(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void fileSettingsAreReadWithTypesAndSuffixes() throws Exception {
		File file = folder.newFile("net.conf");
		// The comment line, the blank line and the spaces around the dot must all be accepted; k
		// multiplies by 1000 and g by 1000000000, so 3g is 3000000000, which only fits a long.
		Files.write(file.toPath(), ("# comment\n\nnet . port = 8k\nnet.huge = 3g\nnet.on = TRUE\n"
			+ "net.ratio = 0.25\nnet.ports = 1, 2,3\n").getBytes(StandardCharsets.UTF_8));
		// Lookups on this instance name only the key, because "net" is passed here as the
		// namespace.
		Settings settings = new Settings(file.getPath(), "net");

		assertEquals(8000, settings.getIntSetting("port", 1, 65535));
		assertEquals(3000000000L, settings.getLongSetting("huge"));
		assertTrue(settings.getBooleanSetting("on"));
		assertEquals(0.25, settings.getDoubleSetting("ratio", 0, 1), 0);
		assertArrayEquals(new int[] { 1, 2, 3 }, settings.getIntArray("ports"));
		// The namespace view returns the raw text, with the suffix left unexpanded.
		assertEquals("8k", settings.getSettingsForNamespace("net").getSetting("port"));
	}

	/**
	 * Lets each lambda throw the checked SettingsException.
	 */
	private interface Get {
		void from(Settings settings) throws SettingsException;
	}

	/**
	 * The AssertionError from fail is not a SettingsException, so a lookup that does not throw
	 * still fails the test.
	 */
	private static void assertRefused(Settings settings, Get get) {
		try {
			get.from(settings);
			fail("no SettingsException");
		}
		catch (SettingsException expected) {
		}
	}

	@Test
	public void valuesOutOfRangeTooLargeUnparsableOrMissingThrow() throws Exception {
		Settings settings = read("net.port = 8k\nnet.huge = 3g\nnet.on = yes\n");
		// 8k is 8000, one past the maximum of 7999; below, 3g overflows an int, "yes" is not
		// accepted as a boolean, 8k is not a double, and the missing key and the unknown namespace
		// throw too.
		assertRefused(settings, s -> s.getIntSetting("net", "port", 1, 7999));
		assertRefused(settings, s -> s.getIntSetting("net", "huge"));
		assertRefused(settings, s -> s.getBooleanSetting("net", "on"));
		assertRefused(settings, s -> s.getDoubleSetting("net", "port"));
		assertRefused(settings, s -> s.getIntSetting("net", "missing"));
		assertRefused(settings, s -> s.getSettingsForNamespace("other"));
	}

	@Test
	public void malformedLinesThrow() throws Exception {
		// Each line is read alone and is rejected for, in turn, having no equals sign, no
		// namespace, two dots in the key, and a second equals sign in the value.
		for (String line : new String[] { "net.key\n", "key = 1\n", "a.b.c = 1\n", "net.key = a=b\n" }) {
			try {
				read(line);
				fail("accepted " + line);
			}
			catch (SettingsException expected) {
			}
		}
	}
}
