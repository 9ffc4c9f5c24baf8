/*
 * Declares a key-value storage contract; H2Map implements it over an H2 MVMap.
 */
package com.ralbeno.kit.common.storage;

import com.ralbeno.kit.base.func.Optional;

import java.util.Set;

public interface PersistentStorage<K, V> {

	/**
	 * H2Map returns the value previously mapped to the key, per MVMap.put.
	 */
	Optional<V> store(K key, V value);
	Optional<V> retrieve(K key);
	void delete(K key);
	boolean containsKey(K key);
	Set<K> keySet();
}
