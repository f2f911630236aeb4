package com.eg.jtm.sampling;

import com.eg.btm.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory cache driven by the expiration duration. Every entry in the hashmap is paired with a release time.
 * A CleanupThread is configured to kick in periodically to evict stale entries.
 *
 * @param <K> Key Type
 * @param <V> Value Type
 */

public class ExpiringHashMap<K,V> extends ConcurrentHashMap<K,V>
{
	/**
	 * Unique Id.
	 */
	
	private static final long serialVersionUID = 1L;

	/**
	 * Map to store the insertion times separately.
	 */
	
	private Map<K, Long> insertTimes = new ConcurrentHashMap<K, Long>();

	/**
	 * Listener.
	 */
	
	private ExpiryListener<K, V> listener;

	/**
	 * Amount of time to expire the cache's entries.
	 */
	
	private long expiryMillis;

	/**
	 * Thread operational status.
	 */
	
	private volatile boolean alive = true;

	/**
	 * Log Prefix.
	 */
	
	private static final String LOG_TAG = "[Expiring HashMap]";

	private static final String CLEANUP_THREAD_NAME = "eG BTM CleanUp";
		
	/**
	 * Constructor
	 */
	
	public ExpiringHashMap()
	{
		super();

		// Entries live for 10000 ms by default, and the cleanup thread then runs every 10000 / 4 =
		// 2500 ms.
		this.expiryMillis = 10000;

		startDefaultCleanupThread();
	}

	/**
	 * Constructor.
	 * 
	 * @param listener           listener
	 */
	
	public ExpiringHashMap(ExpiryListener<K, V> listener)
	{
		super();

		this.listener = listener;

		this.expiryMillis = 10000;

		startDefaultCleanupThread();
	}

	/**
	 * Constructor.
	 * 
	 * @param expiryMillis           Amount of time to expire the cache's entries.
	 */
	
	public ExpiringHashMap(long expiryMillis)
	{
		super();

		this.expiryMillis = expiryMillis;

		startDefaultCleanupThread();
	}

	/**
	 * Constructor.
	 * 
	 * @param expiryMillis           Amount of time to expire the cache's entries.
	 * @param listener               listener
	 */
	
	public ExpiringHashMap(long expiryMillis, ExpiryListener<K, V> listener, String threadName)
	{
		super();

		this.expiryMillis = expiryMillis;

		this.listener = listener;

		startCleanupThread(threadName);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param expiryMillis           Amount of time to expire the cache's entries.
	 * @param listener               listener
	 */
	
	public ExpiringHashMap(long expiryMillis, ExpiryListener<K, V> listener, String threadName, long cleanupInterval)
	{
		super();

		this.expiryMillis = expiryMillis;

		this.listener = listener;

		startCleanupThread(threadName, cleanupInterval);
	}
	
	/**
	 * Start the cleanup thread.
	 * @param threadName 
	 */

	final void startCleanupThread(String threadName, long cleanupInterval)
	{
		try
		{		
			// A cleanupInterval of zero or less is ignored, and the thread falls back to
			// expiryMillis / 4.
			Thread CleanupThread = new CleanupThread(threadName,cleanupInterval);

			CleanupThread.setDaemon(true);

			CleanupThread.start();

			Log.agentLogger.warn("{} CleanupThread Started @ {}",LOG_TAG,new Date());
		}
		catch(ExpiryException eex)
		{
	
		}
	}
	
	
	/**
	 * Start the cleanup thread.
	 * @param threadName 
	 */

	final void startCleanupThread(String threadName)
	{
		try
		{		
			Thread CleanupThread = new CleanupThread(threadName);

			CleanupThread.setDaemon(true);

			CleanupThread.start();

			Log.agentLogger.warn("{} CleanupThread Started @ {}",LOG_TAG,new Date());
		}
		catch(ExpiryException eex)
		{
	
		}
	}	

	/**
	 * Start the default cleanup thread.
	 */
	
	final void startDefaultCleanupThread()
	{
		try
		{
			Thread CleanupThread = new CleanupThread(CLEANUP_THREAD_NAME);

			CleanupThread.start();

			Log.agentLogger.warn("{} CleanupThread Started @ {}",LOG_TAG,new Date());
		}
		catch(ExpiryException eex)
		{
	
		}
	}

	/**
	 * Set the listener.
	 * 
	 * @param listener            listener
	 */
	
	public void setListener(ExpiryListener<K, V> listener)
	{
		try
		{		
			this.listener = listener;
		}
		catch(ExpiryException eex)
		{
	
		}
	}

	/**
	 * Register an entry into the map.
	 * 
	 * @param key               Key
	 * @param value             value
	 */
	
	@Override
	public V put(K key, V value)
	{
		try
		{		
			// After shutdown nothing is stored and null is returned, which looks the same as a key
			// with no previous value.
			if( !this.alive )
			{
				Log.agentLogger.warn("{} - Expiring HashMap is no more alive.. Try creating a new one.",LOG_TAG);

				return null;
			}

			long createdTimeMillis = System.currentTimeMillis();

			// Putting an existing key again resets its insert time, so its expiry countdown starts
			// over.
			this.insertTimes.put(key, createdTimeMillis);

			V oldValue = super.put(key, value);

			if( this.listener != null )
			{
				// The listener is told about every put, including one that replaces an existing
				// value.
				this.listener.onPut(key, value);
			}

			return oldValue;
		}
		catch(ExpiryException eex)
		{
	
		}
		
		return null;
	}

	/**
	 * Register an entry (key/value) into the map.
	 * 
	 * @param map              Map 
	 */
	
	@Override
	public void putAll(Map<? extends K,? extends V> map)
	{
		try
		{	
			if( !this.alive )
			{
				Log.agentLogger.warn("{} - Expiring HashMap is no more alive.. Try creating a new one.",LOG_TAG);

				return;
			}

			for(Iterator<?> iter = map.keySet().iterator(); iter.hasNext(); )
			{
				K key = (K) iter.next();

				V val = map.get(key);

				put(key, val);
			}
		}
		catch(ExpiryException eex)
		{
	
		}
	}

	/**
	 * Put the entry only if the key is absent.
	 * 
	 * @param key              Key
	 * @param value            Value
	 */
	
	@Override
	public V putIfAbsent(K key, V value)
	{
		if( !this.alive )
		{
			Log.agentLogger.warn("{} - Expiring HashMap is no more alive.. Try creating a new one.",LOG_TAG);

			return null;
		}

		// Only a newly added key gets an insert time and an onPut call. An existing key keeps its
		// original expiry.
		V existing = super.putIfAbsent(key, value);

		if( existing == null )
		{
			this.insertTimes.put(key, System.currentTimeMillis());

			if( this.listener != null )
			{
				this.listener.onPut(key, value);
			}
		}

		return existing;
	}

	/**
	 * Shutdown the map.
	 */
	
	public void shutdown()
	{
		try
		{		
			// Only the flag is cleared. Stored entries stay readable, nothing expires any more,
			// and the cleanup thread ends after its current sleep.
			this.alive = false;
		}
		catch(ExpiryException eex)
		{
	
		}
	}
	
	/**
	 * Returns whether the map is alive 
	 */
	
	public boolean isAlive()
	{
		return this.alive;
	}
	

	/**
	 * Cleanup Thread for the map.
	 *
	 */
	
	class CleanupThread extends Thread
	{

		private long interval = 0;
		
		public CleanupThread(String threadName)
		{
			super();

			this.setName(threadName);

			this.setDaemon(true);
		}
		
		public CleanupThread(String threadName, long interval)
		{
			super();

			this.setName(threadName);

			this.setDaemon(true);
			
			this.interval = interval;
		}

		/**
		 * Main operation of the cleanup thread.
		 */
		
		@Override
		public void run()
		{
			// An entry can outlive expiryMillis by up to one interval. For example, with expiry
			// 10000 and interval 2500, an entry may be purged as late as about 12500 ms after
			// insertion.
			long cleanupInterval = expiryMillis / 4;
			
			if( interval > 0 ) {
				cleanupInterval = interval;
			}
			
			// alive is volatile, so a shutdown() call from another thread ends this loop.
			while( alive )
			{
				purgeExpired();

				try
				{
					Thread.sleep( cleanupInterval );
				}
				catch(InterruptedException iex)
				{
					// An interrupt only cuts the sleep short. The loop keeps running until alive
					// is false.
					iex.printStackTrace();
				}
			}
		}

		/**
		 * Purge stale entries.
		 */
		
		private final void purgeExpired()
		{
			try
			{
				long nowMillis = System.currentTimeMillis();

				// The ConcurrentHashMap key set is weakly consistent, so puts made during the
				// purge do not throw ConcurrentModificationException.
				for(Iterator<K> iter = insertTimes.keySet().iterator(); iter.hasNext(); )
				{
					K key = iter.next();

					Long insertTime = insertTimes.get(key);

					// The comparison is strict. An entry inserted at 1000 with expiry 10000 is
					// removed by the first purge after time 11000.
					if( nowMillis > (insertTime + expiryMillis) )
					{
						// The value is removed before the timestamp, so the listener receives the
						// discarded value. That value is null if the key had already left the map.
						V discardedData = remove(key);

						insertTimes.remove(key);

						if( listener != null )
						{
							listener.onExpire(key, discardedData);
						}
					}
				}
			}
			catch(ExpiryException eex)
			{
		
			}
		}
	}
}
