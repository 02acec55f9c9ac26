/*
 * Replaces PdfRenderer under Robolectric with a text scan of the file. The constructor reads the
 * whole descriptor once and fills pageCount, width and height, which getPageCount and every page
 * then read. openPage creates a real PdfRenderer.Page object whose constructor PageHost
 * intercepts, linking the page back to this shadow, so all pages share one size.
 */
package com.talbevan.android.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host setting, a stand-in for Android's native PDF renderer, which Robolectric lacks: it reads the document's page
 * objects and first media box and renders each page as a blank page of that size.
 */
@Implements(PdfRenderer.class)
public class PdfRendererHost {

	@RealObject
	private PdfRenderer real;
	private int pageCount;
	/**
	 * A US Letter page in PDF points, 612 by 792; this size stays when the file has no MediaBox.
	 */
	private int width = 612, height = 792;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(input.getFileDescriptor());
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		// ISO-8859-1 maps each byte to exactly one char, so binary streams survive the conversion
		// and the regexes see the raw file.
		String pdf = bytes.toString("ISO-8859-1");
		if (!pdf.startsWith("%PDF"))
			throw new IOException("not a PDF");
		// The lookahead rejects a following letter, so /Type /Page counts but the page tree's
		// /Type /Pages does not.
		for (Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(pdf); m.find();)
			pageCount++;
		// Only the first MediaBox is used, and its size is upper minus lower corner: [0 0 595.3
		// 841.9] gives 595 by 841 once the int cast truncates.
		Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]").matcher(pdf);
		if (box.find()) {
			width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
			height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
		}
		in.close();
	}

	@Implementation
	protected int getPageCount() {
		return pageCount;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		// Invokes Page's two-argument constructor reflectively; PageHost's __constructor__ takes
		// the call over.
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() {
	}

	@Implements(PdfRenderer.Page.class)
	public static class PageHost {

		private PdfRendererHost document;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			// Fetches the renderer's PdfRendererHost so the page reports the size the document
			// scan found.
			document = Shadow.extract(renderer);
		}

		@Implementation
		protected int getWidth() {
			return document.width;
		}

		@Implementation
		protected int getHeight() {
			return document.height;
		}

		@Implementation
		protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
		}

		@Implementation
		protected void close() {
		}
	}
}
