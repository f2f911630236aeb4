package com.eg.jtm.sampling;

/**
 * Listener for an ExpiringHashMap implementation.
 *
 * @param <K> Key
 * @param <V> Value
 */

public interface ExpiryListener<K,V>
{

	/**
	 * Method to be invoked when a new key is added.
	 * 
	 * @param key            Key
	 * @param value          Value
	 */
	
	public void onPut(K key, V value);
	
	/**
	 * Method to be invoked when an existing key is removed by the cleanup thread.
	 * 
	 * @param key            Key
	 * @param value          Value
	 */
	
	public void onExpire(K key, V value);
	
}
