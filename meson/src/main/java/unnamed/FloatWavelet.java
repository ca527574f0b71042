package unnamed;

/**
 * Inverse of the CDF 9/7 lifting in Cdf97Transform, on float planes whose bands are laid out low
 * half first, then high half, on each axis (forward: columns, then rows).
 */
public class FloatWavelet {

	/**
	 * Reconstructs the region of the given level in place: level 1 is the whole width x height,
	 * each further level the low band of the one before.
	 */
	public static void transformTimed(int level, float[] plane, int width, int height) {
		int w = width, h = height;
		for (int i = 1; i < level; i++) {
			w = (w + 1) / 2;
			h = (h + 1) / 2;
		}
		for (int y = 0; y < h; y++) {
			inverse(plane, y * width, w, 1);
		}
		for (int x = 0; x < w; x++) {
			inverse(plane, x, h, width);
		}
	}

	/**
	 * One line of n samples step apart: low band first, then high band; rebuilt in place.
	 */
	private static void inverse(float[] data, int offset, int n, int step) {
		if (n < 2) return;
		int lowCount = (n + 1) / 2, highCount = n / 2;
		float[] low = new float[lowCount], high = new float[highCount];
		for (int i = 0; i < lowCount; i++) low[i] = data[offset + i * step] * Cdf97Transform.inverseScaleFactor;
		for (int i = 0; i < highCount; i++) high[i] = data[offset + (lowCount + i) * step] * Cdf97Transform.scaleFactor;
		undoLowStep(low, high, Cdf97Transform.delta);
		undoHighStep(low, high, Cdf97Transform.gamma);
		undoLowStep(low, high, Cdf97Transform.beta);
		undoHighStep(low, high, Cdf97Transform.alpha);
		for (int i = 0; i < lowCount; i++) data[offset + 2 * i * step] = low[i];
		for (int i = 0; i < highCount; i++) data[offset + (2 * i + 1) * step] = high[i];
	}

	/** low[i] -= c * (high[i-1] + high[i]), mirrored at the ends */
	private static void undoLowStep(float[] low, float[] high, float c) {
		for (int i = 0; i < low.length; i++) {
			float left = i > 0 ? high[i - 1] : high[0];
			float right = i < high.length ? high[i] : high[i - 1];
			low[i] -= c * (left + right);
		}
	}

	/** high[i] -= c * (low[i] + low[i+1]), mirrored at the right end */
	private static void undoHighStep(float[] low, float[] high, float c) {
		for (int i = 0; i < high.length; i++) {
			float right = i + 1 < low.length ? low[i + 1] : low[i];
			high[i] -= c * (low[i] + right);
		}
	}
}
