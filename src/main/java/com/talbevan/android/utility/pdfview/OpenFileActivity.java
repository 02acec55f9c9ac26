/*
 * Shows a remote PDF as a vertical list of page images. onCreate builds a list with a centred
 * spinner and starts OpenTask. On a background thread the task downloads the file to
 * "document.pdf" in the cache and opens a PdfRenderer on it. onPostExecute hides the spinner; on
 * failure it shows the error as a toast and finishes, otherwise it keeps the renderer and attaches
 * PageAdapter. getView then renders pages on demand through getPage on the main thread, and
 * onDestroy closes the renderer. The fixed file name means each opening overwrites the previous
 * download.
 */
package com.talbevan.android.utility.pdfview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talbevan.android.utility.EvletoMGR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads the PDF at "URL" into the cache and shows its pages one under the other, titled
 * "titleBar". Rendered pages are kept in a small cache.
 */
public class OpenFileActivity extends Activity {

	/**
	 * The largest number of rendered pages held at once.
	 */
	private static final int CACHE_SIZE = 4;
	private ListView pages;
	private ProgressBar bar;
	private PdfRenderer renderer;
	/**
	 * Keyed by page index. getPage reads each entry's bitmap, priority and millisAccessed.
	 */
	private HashMap<Integer, BitmapCacheValue> cache = new HashMap<Integer, BitmapCacheValue>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("titleBar"));
		FrameLayout root = new FrameLayout(this);
		pages = new ListView(this);
		root.addView(pages);
		bar = new ProgressBar(this);
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);
		new OpenTask().execute(getIntent().getStringExtra("URL"));
	}

	@Override
	protected void onDestroy() {
		// The renderer is still null if the download failed or the activity is destroyed before
		// the task ends.
		if (renderer != null)
			renderer.close();
		super.onDestroy();
	}

	private PdfRenderer open(String url) throws ApplicationException {
		File file = new File(getCacheDir(), "document.pdf");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 is reported with the URL and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new ApplicationException(url + ": " + conn.getResponseCode());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			conn.disconnect();
			return new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException e) {
			// I/O failures are rethrown with the URL, and that message is what the toast shows.
			throw new ApplicationException(url + ": " + e.getMessage());
		}
	}

	private class OpenTask extends AsyncTask<String, Void, PdfRenderer> {
		private ApplicationException error;

		@Override
		protected PdfRenderer doInBackground(String... url) {
			try {
				return open(url[0]);
			} catch (ApplicationException e) {
				// The error is kept for onPostExecute; a null result signals failure.
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(PdfRenderer result) {
			bar.setVisibility(View.GONE);
			if (result == null) {
				// error is set whenever result is null, because doInBackground returns null only
				// from its catch.
				EvletoMGR.toastInCenter(OpenFileActivity.this, error.getMessage());
				finish();
				return;
			}
			renderer = result;
			pages.setAdapter(new PageAdapter());
		}
	}

	/**
	 * When the cache is full, the page farthest from the one asked for goes first, then the one
	 * seen longest ago. Evicted bitmaps are not recycled, as a row may still show them.
	 */
	private Bitmap getPage(int position) {
		BitmapCacheValue value = cache.get(position);
		if (value == null) {
			if (cache.size() >= CACHE_SIZE) {
				Integer evict = null;
				for (Integer key : cache.keySet()) {
					if (evict == null) {
						evict = key;
						continue;
					}
					// A positive far means the examined entry's priority lies farther from the
					// requested position than the current pick's. Ties go to the entry accessed
					// earlier. Example: priorities 0, 1, 2, 3 with position 7 give distances 7, 6,
					// 5, 4, so the first is evicted.
					long far = Math.abs(cache.get(key).priority - position) - Math.abs(cache.get(evict).priority - position);
					if (far > 0 || (far == 0 && cache.get(key).millisAccessed < cache.get(evict).millisAccessed))
						evict = key;
				}
				cache.remove(evict);
			}
			PdfRenderer.Page page = renderer.openPage(position);
			// Before layout the list's width is 0, so the screen width is used instead.
			int width = pages.getWidth() > 0 ? pages.getWidth() : getResources().getDisplayMetrics().widthPixels;
			// The height keeps the page's aspect ratio. Multiplying before dividing keeps
			// precision: a 612x792 page at width 1080 gives 1080*792/612 = 1397.
			Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
			// Painting the new bitmap white gives pages a paper background under the rendered
			// content.
			bitmap.eraseColor(Color.WHITE);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			// The page is closed before any later openPage, because the renderer holds one open
			// page at a time.
			page.close();
			value = new BitmapCacheValue(bitmap, System.currentTimeMillis(), position);
			cache.put(position, value);
		}
		// The access time is refreshed on hits too, so the tie-break reflects the latest viewing.
		value.millisAccessed = System.currentTimeMillis();
		return value.bitmap;
	}

	private class PageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return renderer.getPageCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused rows keep the adjust-bounds setting, so it is set only on new ones.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(OpenFileActivity.this);
				image.setAdjustViewBounds(true);
			}
			image.setImageBitmap(getPage(position));
			return image;
		}
	}
}
