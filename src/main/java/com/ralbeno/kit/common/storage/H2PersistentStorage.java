package com.ralbeno.kit.common.storage;

import com.ralbeno.kit.common.settings.SettingsException;

import java.io.File;

import org.h2.mvstore.MVStore;

/**
 * Makes use of the already utilized H2 MVStore to create a persistent storage. The user can retrieve the MVMaps that
 * contain interesting information. The database should be shut down properly to ensure that the data is correctly written
 * in the filesystem.
 *
 */
public class H2PersistentStorage {

	/**
	 * Standard extension for the database files.
	 */
	public static final String STORAGE_EXTENSION = ".store";

	/**
	 * Storage parent that is used to create all the data structures to store the information.
	 */
	private volatile MVStore parent;

	/**
	 * Directory where the database files are located.
	 */
	private volatile File directory;

	/**
	 * Initializes the main persistent storage and opens the parent store.
	 *
	 * @param path		File path for the main persistent storage directory.
	 * @param parent_name	Name of the parent storage.
	 *
	 * @throws SettingsException	In case something goes wrong during the initialization.
	 */
	public void initMainStorage(final String path, final String parent_name) throws SettingsException {
		// Runs first so that directory is set before the file path is built. If opening then
		// fails, directory stays set and a later retry is rejected.
		this.setupMainStorage(path);
		try {
			// With path "data" and parent_name "main" the store file is "data/main.store".
			this.parent = MVStore.open(this.directory.getPath() + "/" + parent_name + STORAGE_EXTENSION);
		}
		catch ( IllegalStateException ise ) {
			throw new SettingsException("Cannot open the persistent storage: " + ise);
		}
		catch ( IllegalArgumentException iae ) {
			throw new SettingsException("Cannot open the persistent storage: " + iae);
		}
	}

	/**
	 * Allows a module to open an internal map. A module can provide the name of the module itself, but should also add
	 * uniqueness suffixes in case the module opens the same map multiple times.
	 *
	 * @param map_name	Name of the map to open.
	 *
	 * @return		The opened map.
	 */
	public <K,V> PersistentStorage<K,V> openMap(String map_name) {
		// parent exists only after initMainStorage succeeds. Opening the same name twice reaches
		// the same stored data.
		return new H2Map<K, V>(this.parent.<K, V>openMap(map_name));
	}

	/**
	 * Commit the data to the filesystem.
	 */
	public void commit() {
		this.parent.commit();
	}

	/**
	 * Close the parent storage to ensure that the maps are all correctly closed and that the data is correct.
	 */
	public void close() {
		this.parent.close();
	}

	/**
	 * Setups the main persistent storage directory.
	 *
	 * @param path	File path for the main persistent storage directory.
	 *
	 * @throws SettingsException	In case anything goes wrong during the initialization.
	 */
	private void setupMainStorage(final String path) throws SettingsException {
		// Configuration happens once per instance; a second call fails even with the same path.
		if ( this.directory != null ) {
			throw new SettingsException("The persistent storage directory is already configured.");
		}

		if ( path == null) {
			throw new SettingsException("No path is specified for the main persistent storage directory.");
		}

		this.directory = new File(path);

		if ( !this.directory.exists() ) {
			// mkdirs also creates any missing parent directories.
			if ( !this.directory.mkdirs() ) {
				throw new SettingsException("Failed to create the main persistent storage directory.");
			}
		}

		// Also rejects a path that already existed as a regular file.
		if ( this.directory.exists() && !this.directory.isDirectory()) {
			throw new SettingsException("The persistent storage directory " + this.directory.toString()
				+ " is not actually a directory.");
		}
	}
}
