/*
 * Checks reading settings from a stream: namespaced names, number suffixes, ranges and defaults,
 * comma lists, the messages for missing settings, and refusal of bad values and of lines without a
 * namespace.
 */
package com.ralbeno.kit.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {

    /**
     * Builds Settings from the text encoded as UTF-8 bytes, as if read from a file.
     */
    private static Settings read(String text) throws Exception {
        return new Settings(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void settingsAreReadWithTypesSuffixesAndDefaults() throws Exception {
        // Suffixes multiply by thousands: 2k reads as 2000 and 5m as 5000000. The list drops the
        // empty item after the trailing comma, and the namespace view lets the later calls leave
        // out "srv.".
        Settings settings = read("# comment\nsrv.port = 2k\nsrv.size = 5m\nsrv.hosts = a, b,\n")
                .getSettingsForNamespace("srv");

        // The arguments after the name are the minimum, the maximum and the default; the default
        // 80 is used only when the name is missing.
        assertEquals(2000, settings.getIntSetting("port", 1, 65535, 80));
        assertEquals(80, settings.getIntSetting("missing", 1, 65535, 80));
        assertEquals(5000000L, settings.getLongSetting("size", 0, Long.MAX_VALUE, 1));
        assertEquals(0.5, settings.getDoubleSetting("missing", 0, 1, 0.5), 0);
        assertEquals(Arrays.asList("a", "b"), settings.getList("hosts"));
        assertTrue(settings.containsSetting("port"));
        assertFalse(settings.containsSetting("other", "port"));
    }

    @Test
    public void aMissingSettingThrowsSettingsExistExceptionWithoutADefault() throws Exception {
        Settings settings = read("srv.port = 2k\n");
        try {
            // Without a default, a missing setting throws, and the message holds the full dotted
            // name.
            settings.getIntSetting("srv", "missing");
            fail("no exception");
        } catch (SettingsExistException expected) {
            assertEquals("Setting 'srv.missing' does not exist.", expected.getMessage());
        }
        try {
            // The given explanation starts the message, followed by a request to add the setting.
            settings.getSetting("srv", "missing", "Needed for startup.", true);
            fail("no exception");
        } catch (SettingsExistException expected) {
            assertEquals("Needed for startup. Please add 'srv.missing' to your configuration.",
                    expected.getMessage());
        }
    }

    @Test
    public void aBadValueStillThrowsWhenADefaultIsGiven() throws Exception {
        // 70k is 70000, above the maximum of 65535; x is not a number; and -3g must not be read as
        // an int.
        Settings settings = read("srv.port = 70k\nsrv.name = x\nsrv.low = -3g\n");
        for (String name : new String[] { "port", "name" }) {
            try {
                // The default does not hide a bad value: the call must throw SettingsException,
                // but not the kind meaning missing.
                settings.getIntSetting("srv", name, 1, 65535, 80);
                fail("no exception for " + name);
            } catch (SettingsExistException e) {
                fail("reported " + name + " as missing");
            } catch (SettingsException expected) {
            }
        }
        try {
            // fail() sits inside the try, so a returned value fails the test; its AssertionError
            // is not a SettingsException and is not caught.
            fail("-3g read as " + settings.getIntSetting("srv", "low"));
        } catch (SettingsException expected) {
        }
    }

    @Test(expected = SettingsException.class)
    public void aLineWithoutANamespaceIsMalformed() throws Exception {
        // A name with no namespace in front is refused when the text is read.
        read("port = 80\n");
    }
}
