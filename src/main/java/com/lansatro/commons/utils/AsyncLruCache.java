package com.lansatro.commons.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An LRU cache whose values are made on a background thread. get returns the cached value, or a
 * stub while the value is being made; when it is ready a local broadcast with the given action is
 * sent, so the views can ask again.
 */
public abstract class AsyncLruCache<K, V> {

	private final LruCache<K, V> mCache;
	private final String mAction;
	private final Set<K> mPending = new HashSet<K>();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public AsyncLruCache(int maxSize, String broadcastAction) {
		mCache = new LruCache<K, V>(maxSize);
		mAction = broadcastAction;
	}

	/**
	 * Makes the real value; runs on the background thread.
	 */
	public abstract V createValue(K key);

	/**
	 * The placeholder returned while the value is pending.
	 */
	public abstract V createStub(K key);

	public V get(final K key) {
		V value = mCache.get(key);
		if (value != null) {
			return value;
		}
		synchronized (mPending) {
			if (mPending.add(key)) {
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						V made = createValue(key);
						if (made != null) {
							mCache.put(key, made);
						}
						synchronized (mPending) {
							mPending.remove(key);
						}
						LocalBroadcastManager.getInstance(StaticContextHolder.mCtx)
								.sendBroadcast(new Intent(mAction));
					}
				});
			}
		}
		return createStub(key);
	}

	public int size() {
		return mCache.size();
	}
}
