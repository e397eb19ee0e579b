package com.ellaza.android.net.cache;

import java.io.File;

/**
 * Decides which files of a disk cache are to go.
 */
public interface DiskCachePolicy {
	/**
	 * @return true when the cached file is to be deleted
	 */
	boolean eject(File cachedFile);
}
