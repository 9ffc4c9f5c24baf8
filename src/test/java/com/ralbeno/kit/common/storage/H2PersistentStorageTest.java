/*
 * Checks the H2-backed storage. Map writes survive a commit, close and reopen of the same file,
 * and a store already open, or an instance already initialised, is refused with SettingsException.
 */
package com.ralbeno.kit.common.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ralbeno.kit.common.settings.SettingsException;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class H2PersistentStorageTest {

    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void storedMapsAreReadBackAfterReopening() throws Exception {
        String path = folder.getRoot().getPath() + "/data";
        H2PersistentStorage storage = new H2PersistentStorage();
        storage.initMainStorage(path, "main");
        PersistentStorage<String, Integer> map = storage.openMap("counts");
        // store returns the value it replaced: empty for a new key, and 1 when "a" is overwritten
        // with 2.
        assertFalse(map.store("a", 1).isPresent());
        assertEquals(Integer.valueOf(1), map.store("a", 2).get());
        map.store("b", 3);
        // Deleted before the commit, so "a" alone is left to read back.
        map.delete("b");
        storage.commit();
        storage.close();

        // A new instance on the same path and name must see what the first one committed.
        H2PersistentStorage reopened = new H2PersistentStorage();
        reopened.initMainStorage(path, "main");
        PersistentStorage<String, Integer> again = reopened.openMap("counts");
        assertEquals(Integer.valueOf(2), again.retrieve("a").get());
        assertEquals(Collections.singleton("a"), again.keySet());
        reopened.close();
    }

    @Test
    public void aStoreAlreadyOpenOrAnInstanceAlreadyConfiguredIsRefused() throws Exception {
        String path = folder.getRoot().getPath();
        H2PersistentStorage storage = new H2PersistentStorage();
        storage.initMainStorage(path, "main");
        try {
            try {
                // A second instance cannot open the store while the first holds it.
                new H2PersistentStorage().initMainStorage(path, "main");
                fail("opened twice");
            } catch (SettingsException expected) {
            }
            try {
                // Even with another name, an instance already set up refuses a second
                // initMainStorage.
                storage.initMainStorage(path, "other");
                fail("configured twice");
            } catch (SettingsException expected) {
            }
        } finally {
            // Closed in finally, so the store is released even when an assert fails.
            storage.close();
        }
    }
}
