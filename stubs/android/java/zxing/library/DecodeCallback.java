/*
 * Stand-in for the camera scanner library's DecodeCallback (not the real library, which cannot be had here).
 */
package zxing.library;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface DecodeCallback {
	void handleBarcode(Result result, Bitmap barcode, float scaleFactor);
}
