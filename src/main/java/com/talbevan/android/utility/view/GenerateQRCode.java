/*
 * Encodes the text with ZXing into a size by size module matrix and copies it row by row into an
 * ARGB bitmap, black for set modules and white otherwise, returning null when the writer rejects
 * the input.
 */
package com.talbevan.android.utility.view;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a text as a black on white QR code bitmap of size x size pixels (null if it cannot be encoded).
 */
public class GenerateQRCode {

	public static Bitmap encode(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			// Pixels are stored row-major at y*size+x, matching the stride of size passed to
			// setPixels. Example: with size 3, x=2 and y=1 lands at index 5.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			return bitmap;
		} catch (WriterException e) {
			return null;
		}
	}
}
