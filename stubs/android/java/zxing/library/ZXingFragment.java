/*
 * Stand-in for the camera scanner library's ZXingFragment (not the real library, which cannot be had here).
 * There is no camera: while resumed it shows and decodes, with zxing core, the QR image file whose path
 * the system property "zxing.scan.image" names, and hands the DecodeCallback the zxing Result.
 * A scan runs once when the callback is set or the fragment resumes, and again after restartScanningIn(ms).
 * No property, no readable file or no code found: nothing is handed over.
 */
package zxing.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZXingFragment extends Fragment {

	public static final String IMAGE_PROPERTY = "zxing.scan.image";

	private DecodeCallback decodeCallback;
	private ImageView preview;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable scan = new Runnable() {
		@Override
		public void run() {
			scan();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preview = new ImageView(getActivity());
		return preview;
	}

	@Override
	public void onResume() {
		super.onResume();
		restartScanningIn(0);
	}

	@Override
	public void onPause() {
		handler.removeCallbacks(scan);
		super.onPause();
	}

	public void setDecodeCallback(DecodeCallback decodeCallback) {
		this.decodeCallback = decodeCallback;
		restartScanningIn(0);
	}

	public void restartScanningIn(int ms) {
		handler.removeCallbacks(scan);
		handler.postDelayed(scan, ms);
	}

	private void scan() {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (!isResumed() || decodeCallback == null || path == null)
			return;
		Bitmap bitmap;
		try {
			InputStream is = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			return;
		}
		if (bitmap == null)
			return;
		preview.setImageBitmap(bitmap);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
			decodeCallback.handleBarcode(result, bitmap, 1f);
		} catch (ReaderException e) {
			// no code in the image: like a camera that sees none, wait for the next restart
		}
	}
}
