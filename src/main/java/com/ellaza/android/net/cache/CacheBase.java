package com.ellaza.android.net.cache;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache of at most maxSize entries, the least recently used going first, over a disk
 * folder whose files the policy ejects whenever the folder is set.
 */
public class CacheBase<K, V> {

	private final DiskCachePolicy mPolicy;
	private final LinkedHashMap<K, V> mMemory;
	private File mCacheRoot;

	public CacheBase(File cacheRoot, DiskCachePolicy policy, final int maxSize) {
		mPolicy = policy;
		// Access order (true) makes get count as a use, so removeEldestEntry drops the entry least
		// recently read or written.
		mMemory = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked after each put. With maxSize 2, putting a third key evicts the eldest
				// and leaves two.
				return size() > maxSize;
			}
		};
		setCacheRoot(cacheRoot);
	}

	public synchronized V get(K key) {
		return mMemory.get(key);
	}

	public synchronized void put(K key, V value) {
		mMemory.put(key, value);
	}

	/**
	 * @return 1 when the key is in memory, 3 when it is not
	 */
	public synchronized int getStatus(K key) {
		return mMemory.containsKey(key) ? 1 : 3;
	}

	public synchronized File getCacheRoot() {
		return mCacheRoot;
	}

	/**
	 * Sets the disk folder and deletes each of its files that the policy ejects.
	 */
	public synchronized void setCacheRoot(File cacheRoot) {
		mCacheRoot = cacheRoot;
		deleteFiles(false);
	}

	/**
	 * Empties the memory and deletes the files of the disk folder.
	 */
	public synchronized void removeAll() {
		mMemory.clear();
		deleteFiles(true);
	}

	/** Deletes the files of the disk folder: all of them, or those that the policy ejects. */
	private void deleteFiles(boolean all) {
		// A null root, or a folder that cannot be listed, deletes nothing.
		File[] files = mCacheRoot != null ? mCacheRoot.listFiles() : null;
		if (files != null) {
			for (File file : files) {
				// Only plain files are deleted and subfolders are left. With a null policy, only
				// removeAll deletes anything.
				if (file.isFile() && (all || (mPolicy != null && mPolicy.eject(file)))) {
					file.delete();
				}
			}
		}
	}
}
