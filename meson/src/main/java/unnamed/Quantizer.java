/*
 * Maps integer samples to quantization indices and back, using a step of defaultScale divided by
 * the requested step. quantizeAt uses a finer step where a QuadTreeEncoder mask marks the pixel.
 */
package unnamed;

public class Quantizer {
    /**
     * Public and static, and read in the constructor, so a change affects every Quantizer created
     * afterwards.
     */
    public static int defaultScale = 128;
    public static boolean floorRounding = false;
    private int divisor;
    private int stepSize;
    private int halfStep;
    private int baseSize;
    private int pixelScale;
    private QuadTreeEncoder mask;
    private int maskScale;

    public Quantizer(int step, int pixelScale2, QuadTreeEncoder qtree, int mscale) {
        if (step <= 0) step = 1;
        divisor = step;
        pixelScale = pixelScale2;
        baseSize = defaultScale;
        // The division is integer: step 3 gives 128/3 = 42 and a half step of 21.
        stepSize = Math.round(baseSize / step);
        if (stepSize == 0) stepSize = 1;
        halfStep = stepSize / 2;
        mask = qtree;
        maskScale = mscale;
    }

    /**
     * Rounds the magnitude to the nearest step and restores the sign: with step 42, 100 gives
     * (100+21)/42 = 2 and -100 gives -2. floorRounding lowers any positive index by one.
     */
    public int quantize(int x) {
        int sign = 1;
        if (x < 0) {
            sign = -1;
            x = -x;
        }
        if (x == 0) return 0;
        int res = (x + halfStep) / stepSize;
        if (floorRounding && res > 0) res--;
        return sign * res;
    }

    public int quantizeAt(int x, int y, int v) {
        int sign = 1;
        if (v < 0) {
            sign = -1;
            v = -v;
        }
        if (v == 0) return 0;
        int adjustedStepSize;
        if (mask != null) {
            // Sample coordinates are multiplied by pixelScale to reach the mask's pixel space.
            int ix = (x) * pixelScale;
            int iy = (y) * pixelScale;
            int scale = 1;
            if (mask.isFilled(ix, iy)) {
                scale = maskScale;
                if (scale <= 0) scale = 1;
            }
            // finer steps where the mask is set
            adjustedStepSize = stepSize / scale;
            if (adjustedStepSize == 0) adjustedStepSize = 1;
            // Step 42, half step 21 and mask scale 2 give a step of 21, so 100 maps to (100+10)/21
            // = 5 instead of 2.
            int res = (v + (halfStep / scale)) / adjustedStepSize;
            if (floorRounding && res > 0) res--;
            return sign * res;
        } else {
            int res = (v + halfStep) / stepSize;
            if (floorRounding && res > 0) res--;
            return sign * res;
        }
    }

    /**
     * Multiplies back by the unmasked step, so index 2 with step 42 gives 84.
     */
    public int dequantize(int q) {
        if (q == 0) return 0;
        int sign = 1;
        if (q < 0) {
            sign = -1;
            q = -q;
        }
        return sign * (q * stepSize);
    }

    public void dequantizeAll(int[] a) {
        for (int i = a.length - 1; i >= 0; --i) {
            a[i] = dequantize(a[i]);
        }
    }

    public int getStepSize() {
        return stepSize;
    }
}
