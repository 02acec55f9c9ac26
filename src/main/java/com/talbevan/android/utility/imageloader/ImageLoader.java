/*
 * Loads bitmaps into ImageViews off the main thread. DisplayImage records which key each view now
 * wants, then either sets a bitmap from the memory cache or queues a Loader on a shared pool. The
 * Loader skips work for views that have since been rebound. getBitmap reads the disk file, or
 * downloads it and decodes the result. The bitmap is put in the memory cache and set on the view
 * from the main thread, but only if the view still wants it. The pool, view map and memory cache
 * are static, so all instances share them.
 */
package com.talbevan.android.utility.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.talbevan.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews in the background, through a memory cache and the FileCache on disk.
 * By default images are scaled down to thumbnails; (context, false) loads them at full size and
 * (context, n) divides their sides by n. A URL without a scheme is taken relative to appURL.
 */
public class ImageLoader {

	private static final int THUMBNAIL_SIZE = 240;
	/**
	 * At most three downloads or decodes run at once across every ImageLoader.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let views the UI has dropped be collected. The value is the latest key asked for,
	 * so a reused list row shows only its newest image.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * The budget is one eighth of the maximum heap in bytes, because sizeOf counts bitmap bytes.
	 * Example: a 256 MB heap allows 32 MB of bitmaps.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private FileCache fileCache;
	private Handler handler = new Handler(Looper.getMainLooper());
	private String appURL;
	// 0 scales to a thumbnail, otherwise the fixed sample size
	private int sampleSize;

	public ImageLoader(Context context) {
		this(context, true);
	}

	public ImageLoader(Context context, boolean thumbnail) {
		this(context, thumbnail ? 0 : 1);
	}

	public ImageLoader(Context context, int resizeScaling) {
		fileCache = new FileCache(context);
		appURL = context.getString(R.string.appURL);
		sampleSize = resizeScaling;
	}

	public void DisplayImage(String url, ImageView imageView) {
		// The sample size is part of the key, so thumbnails and full-size copies of one URL are
		// cached separately. Example: "0|a.png" versus "1|a.png".
		String key = sampleSize + "|" + url;
		imageViews.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			executor.submit(new Loader(url, key, imageView));
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFile(url);
		// The disk file holds the original bytes whatever the sampling. Decoding applies this
		// loader's sample size, so one file serves loaders of every size.
		Bitmap bitmap = decode(f);
		if (bitmap != null)
			return bitmap;
		try {
			// A URL without "://" is appended to appURL.
			URLConnection conn = new URL(url.contains("://") ? url : appURL + url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) != -1;)
				os.write(buffer, 0, n);
			os.close();
			is.close();
			return decode(f);
		} catch (Exception e) {
			// Any failure, whether network, file or decode, removes the partly written file so it
			// is not decoded on the next call.
			f.delete();
			return null;
		}
	}

	private Bitmap decode(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A value of 2 or more is used directly; 0 is replaced by the thumbnail search below.
		options.inSampleSize = sampleSize;
		if (sampleSize == 0) {
			// The bounds-only pass fills outWidth and outHeight without decoding pixels.
			options.inJustDecodeBounds = true;
			read(f, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// The factor doubles while both halved sides stay at or above 240. Example: 2000x1500
			// goes to 2 (1000x750), then 4 (500x375); 8 would give 250x187, so it stops at 4.
			while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE && options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE)
				options.inSampleSize *= 2;
		}
		return read(f, options);
	}

	// from a stream the file is closed here; BitmapFactory.decodeFile's own close fails under Robolectric
	private static Bitmap read(File f, BitmapFactory.Options options) {
		try {
			InputStream is = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	private class Loader implements Runnable {
		private String url;
		private String key;
		private ImageView imageView;

		Loader(String url, String key, ImageView imageView) {
			this.url = url;
			this.key = key;
			this.imageView = imageView;
		}

		/**
		 * The check compares with the view's latest request. A view rebound to another URL makes
		 * this Loader stale.
		 */
		private boolean wanted() {
			return key.equals(imageViews.get(imageView));
		}

		@Override
		public void run() {
			// Checked before the download so stale requests cost nothing.
			if (!wanted())
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			// The bitmap is cached even if the view no longer wants it, so a later request for it
			// is served from memory.
			memoryCache.put(key, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked again on the main thread, because the view may have been rebound
					// while the bitmap was being fetched.
					if (wanted())
						imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
