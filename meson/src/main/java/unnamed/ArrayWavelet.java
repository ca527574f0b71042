package unnamed;

/**
 * 5/3 integer lifting in place on a w x h region of a plane, starting at row rowOffset of a
 * plane with the given stride.  Bands are laid out low half first, then high half, on each axis.
 * The forward transform lifts the columns, then the rows; the inverses undo rows, then columns.
 */
public class ArrayWavelet {

	/**
	 * Inverse 2-D transform on ints.
	 */
	public static void liftIntsSeparable(int[] plane, int offset, int rowOffset, int w, int h, int stride) {
		new WaveletTransform().forward(plane, offset, rowOffset, w, h, stride);
	}

	/**
	 * Inverse transform of the rows only.
	 */
	public static void liftIntRows(int[] plane, int offset, int rowOffset, int w, int h, int stride) {
		WaveletTransform transform = new WaveletTransform();
		int[] line = new int[w];
		int low = (w + 1) / 2;
		for (int y = 0, start = offset + rowOffset * stride; y < h; y++, start += stride) {
			System.arraycopy(plane, start, line, 0, w);
			transform.liftLine(line, 0, low, 1, line, low, w / 2, 1, plane, start, 1);
		}
	}

	/**
	 * Inverse 2-D transform on shorts.
	 */
	public static void liftShorts(short[] plane, int offset, int rowOffset, int w, int h, int stride) {
		int[] region = new int[w * h];
		int start = offset + rowOffset * stride;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) region[y * w + x] = plane[start + y * stride + x];
		}
		new WaveletTransform().forward(region, 0, 0, w, h, w);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) plane[start + y * stride + x] = (short)region[y * w + x];
		}
	}

	/**
	 * Forward 2-D transform on ints.
	 */
	public static void liftIntsPlain(int[] plane, int offset, int rowOffset, int w, int h, int stride) {
		int start = offset + rowOffset * stride;
		int[] line = new int[Math.max(w, h)];
		int[] high = new int[line.length];
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) line[y] = plane[start + y * stride + x];
			int low = (h + 1) / 2;
			Lifting53Transform.forwardLift(line, 0, h, 1, plane, start + x, stride, high, 0, 1);
			for (int y = 0; y < h / 2; y++) plane[start + (low + y) * stride + x] = high[y];
		}
		for (int y = 0; y < h; y++) {
			int rowStart = start + y * stride;
			System.arraycopy(plane, rowStart, line, 0, w);
			Lifting53Transform.forwardLift(line, 0, w, 1, plane, rowStart, 1, plane, rowStart + (w + 1) / 2, 1);
		}
	}
}
