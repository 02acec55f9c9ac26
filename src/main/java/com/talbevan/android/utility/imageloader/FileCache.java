/*
 * Maps each image URL to a file in an "images" folder under the app's cache directory, named by
 * the URL's String.hashCode. URLs with equal hash codes therefore share one file.
 */
package com.talbevan.android.utility.imageloader;

import android.content.Context;

import java.io.File;

/**
 * Disk cache of downloaded images: one file per url, named by the url's hash, in the app's cache dir.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public File getFile(String url) {
		// Only builds the path; the file may not exist yet.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear(String url) {
		getFile(url).delete();
	}

	public void clear() {
		// listFiles returns null when the folder is missing or unreadable. Only the folder's
		// direct entries are deleted.
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}
}
