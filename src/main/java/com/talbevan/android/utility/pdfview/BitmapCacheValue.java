/*
 * Mutable holder that pairs a bitmap with an access time and a priority. The constructor stores
 * millisAdded as millisAccessed.
 */
package com.talbevan.android.utility.pdfview;

import android.graphics.Bitmap;

public class BitmapCacheValue {
	public Bitmap bitmap;
	public long millisAccessed;
	public long priority;

	public BitmapCacheValue(Bitmap bitmap, long millisAdded, long priority) {
		this.bitmap = bitmap;
		this.millisAccessed = millisAdded;
		this.priority = priority;
	}
}
