package com.ralbeno.kit.common.storage;

import com.ralbeno.kit.base.func.Optional;

import java.util.Collections;
import java.util.Set;

import org.h2.mvstore.MVMap;

/**
 * Wrapper for the generic H2 persistent storage to serve specialized maps.
 *
 */
public class H2Map<K, V> implements PersistentStorage<K, V> {

	/**
	 * Storage object where the map is stored.
	 */
	private final MVMap<K, V> storage;

	/**
	 * Default Constructor.
	 *
	 * @param map	MVMap where to store the data structure.
	 */
	public H2Map(MVMap map) {
		// The raw MVMap is assigned unchecked, so its entries must really be of types K and V.
		this.storage = map;
	}

	@Override
	public Optional<V> store(K key, V value) {
		// A null backing map turns reads and writes into no-ops that return empty.
		if ( this.storage == null ) { return Optional.empty(); }
		// Wraps the value that put replaced, not the one just stored.
		return Optional.of(this.storage.put(key, value));
	}

	@Override
	public Optional<V> retrieve(K key) {
		if ( this.storage == null ) { return Optional.empty(); }
		return Optional.of(this.storage.get(key));
	}

	@Override
	public void delete(K key) {
		this.storage.remove(key);
	}

	@Override
	public boolean containsKey(K key) {
		if ( this.storage == null ) { return false; }
		return this.storage.containsKey(key);
	}

	@Override
	public Set<K> keySet() {
		if ( this.storage == null ) { return Collections.emptySet(); }
		return this.storage.keySet();
	}
}
