// Stand-in for android.graphics.pdf.PdfRenderer (and its Page) under Robolectric, which has no working
// PDF renderer (the real one needs the native pdfium library). Registered for the tests and the start
// in src/test/resources/robolectric.properties. It reads the page count and each page's MediaBox size
// (in points, inherited from the page tree when a page has none) from a plain, uncompressed PDF
// through the ParcelFileDescriptor's fd, and renders every page as a white sheet with a thin frame and
// its page number. A file it cannot read as a PDF fails like the real class, with an IOException.
package com.elratix.androidchess.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
	static final Pattern KObject = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
	static final Pattern KRef = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
	static final Pattern KMediaBox = Pattern.compile("/MediaBox\\s*\\[\\s*([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s+([-+\\d.]+)\\s*\\]");
	static final Pattern KTypePage = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	static final Pattern KTypePages = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");

	@RealObject
	private PdfRenderer realRenderer;
	/** Width and height in points of every page, in page order. */
	int[][] pageSizes;
	private boolean pageOpen = false;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		if (input == null) {
			throw new NullPointerException("input cannot be null");
		}
		// Not closed: closing the stream would close the descriptor, which belongs to the caller.
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		in.getChannel().position(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[8192];
		int count;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
		}
		// An encrypted PDF is not rejected here, whereas the real constructor throws
		// SecurityException when the file needs a password.
		pageSizes = readPageSizes(out.toByteArray());
	}

	@Implementation
	protected int getPageCount() {
		return pageSizes.length;
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		if (pageOpen) {
			throw new IllegalStateException("Current page not closed");
		}
		if (index < 0 || index >= pageSizes.length) {
			throw new IllegalArgumentException("Invalid page index");
		}
		pageOpen = true;
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
				ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
	}

	/**
	 * Does nothing: the descriptor stays open and the renderer stays usable, whereas
	 * PdfRenderer.close closes the descriptor and throws IllegalStateException on a second call or
	 * while a page is open.
	 */
	@Implementation
	protected void close() {
	}

	@Implementation
	protected void finalize() {
	}

	/** Page sizes from the page tree (Root → Pages → Kids); throws when no page is found. */
	static int[][] readPageSizes(byte[] data) throws IOException {
		String text = new String(data, StandardCharsets.ISO_8859_1);
		if (!text.startsWith("%PDF-")) {
			throw new IOException("file not in PDF format or corrupted");
		}
		Map<Integer, String> objects = new TreeMap<Integer, String>();
		Matcher m = KObject.matcher(text);
		while (m.find()) {
			String body = m.group(2);
			int stream = body.indexOf("stream");
			objects.put(Integer.parseInt(m.group(1)), stream >= 0 ? body.substring(0, stream) : body);
		}
		ArrayList<int[]> sizes = new ArrayList<int[]>();
		Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
		String catalog = null;
		while (root.find()) {
			catalog = objects.get(Integer.parseInt(root.group(1)));
		}
		if (catalog != null) {
			Matcher pages = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R").matcher(catalog);
			if (pages.find()) {
				addPages(objects, Integer.parseInt(pages.group(1)), null, sizes, new HashSet<Integer>());
			}
		}
		if (sizes.isEmpty()) {
			// No readable tree: every page object in file order.
			for (Map.Entry<Integer, String> e : objects.entrySet()) {
				if (KTypePage.matcher(e.getValue()).find()) {
					sizes.add(mediaBox(objects, e.getValue()));
				}
			}
		}
		if (sizes.isEmpty()) {
			throw new IOException("file not in PDF format or corrupted");
		}
		return sizes.toArray(new int[0][]);
	}

	private static void addPages(Map<Integer, String> objects, int num, int[] inherited, ArrayList<int[]> sizes, Set<Integer> seen) {
		String dict = objects.get(num);
		if (dict == null || !seen.add(num)) {
			return;
		}
		int[] box = ownMediaBox(dict);
		if (box == null) {
			box = inherited;
		}
		if (KTypePages.matcher(dict).find()) {
			int kids = dict.indexOf("/Kids");
			if (kids >= 0) {
				int start = dict.indexOf('[', kids);
				int end = dict.indexOf(']', start);
				if (start >= 0 && end > start) {
					Matcher ref = KRef.matcher(dict.substring(start + 1, end));
					while (ref.find()) {
						addPages(objects, Integer.parseInt(ref.group(1)), box, sizes, seen);
					}
				}
			}
		}
		else if (KTypePage.matcher(dict).find()) {
			sizes.add(box != null ? box : new int[] {612, 792});
		}
	}

	/** The page's MediaBox, else the nearest parent's, else US Letter. */
	private static int[] mediaBox(Map<Integer, String> objects, String dict) {
		for (int depth = 0; dict != null && depth < 32; depth++) {
			int[] box = ownMediaBox(dict);
			if (box != null) {
				return box;
			}
			Matcher parent = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R").matcher(dict);
			dict = parent.find() ? objects.get(Integer.parseInt(parent.group(1))) : null;
		}
		return new int[] {612, 792};
	}

	private static int[] ownMediaBox(String dict) {
		Matcher m = KMediaBox.matcher(dict);
		if (!m.find()) {
			return null;
		}
		float x1 = Float.parseFloat(m.group(1));
		float y1 = Float.parseFloat(m.group(2));
		float x2 = Float.parseFloat(m.group(3));
		float y2 = Float.parseFloat(m.group(4));
		return new int[] {Math.round(Math.abs(x2 - x1)), Math.round(Math.abs(y2 - y1))};
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {
		private ShadowPdfRenderer renderer;
		private int index;
		private int width;
		private int height;

		@Implementation
		protected void __constructor__(PdfRenderer owner, int index) {
			this.renderer = (ShadowPdfRenderer) Shadow.extract(owner);
			this.index = index;
			this.width = renderer.pageSizes[index][0];
			this.height = renderer.pageSizes[index][1];
		}

		@Implementation
		protected int getIndex() {
			return index;
		}

		@Implementation
		protected int getWidth() {
			return width;
		}

		@Implementation
		protected int getHeight() {
			return height;
		}

		/** A white page with a thin grey frame and the page number at the bottom. */
		@Implementation
		protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
			// destClip, transform and renderMode are ignored and the page always fills the whole
			// bitmap, whereas the real render throws IllegalArgumentException for an unknown
			// render mode or a clip outside the bitmap.
			if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
				throw new IllegalArgumentException("Unsupported pixel format");
			}
			destination.eraseColor(Color.WHITE);
			int w = destination.getWidth();
			int h = destination.getHeight();
			Canvas canvas = new Canvas(destination);
			Paint paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(4, 4, w - 5, h - 5, paint);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(Math.max(10, h / 30));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(index + 1), w / 2f, h - h / 30f, paint);
		}

		@Implementation
		protected void close() {
			// Only clears the open flag, so closing a page twice does not throw here, unlike
			// PdfRenderer.Page.close, which throws IllegalStateException when the page is already
			// closed.
			renderer.pageOpen = false;
		}

		@Implementation
		protected void finalize() {
		}
	}
}
