/*
 * Runs one level of a four-step float lifting transform on a strided run of samples, splitting it
 * into low and high outputs. Samples are read at offset + i*step; odd-indexed ones produce high
 * values and even-indexed ones low values, each pass reading what the previous pass wrote. At
 * either end a missing neighbour is replaced by the mirrored one, which is why those terms use a
 * doubled coefficient. A final pass scales lows and highs by a reciprocal pair of factors.
 */
package unnamed;

public class Cdf97Transform {
    /**
     * The two scale factors are reciprocals: 0.8128931 * 1.2301741 is about 1.
     */
    static final public float alpha = -1.5861343F;
    static final public float beta = -0.052980117F;
    static final public float gamma = 0.8829111F;
    static final public float delta = 0.44356853F;
    static final public float scaleFactor = 0.8128931F;
    static final public float inverseScaleFactor = 1.2301741F;

    /**
     * For arrayLength 5, samples 1 and 3 fill high[0..1] and samples 0, 2 and 4 fill low[0..2]; in
     * general high gets floor(n/2) entries and low gets ceil(n/2).
     */
    public static void forwardLift(float[] input, int offset, int arrayLength,
            int step, float[] low, int low_offset, int low_step,
            float[] high, int high_offset, int high_step) {
        int k;

        k = 2 * step;

        /* alpha and beta lifting steps */
        int s = 1;
        int low_pos = low_offset;
        int high_pos = high_offset;
        int pos = offset + step;

        // Each odd sample is updated from its two even neighbours; the loop stops before an odd
        // sample that has no right neighbour.
        for (s = 1; s < arrayLength - 1; s += 2) {
            high[high_pos] = input[pos] + alpha * (input[pos - step] + input[pos + step]);
            pos += k;
            high_pos += high_step;
        }

        // With an even length the last sample is odd and lacks a right neighbour, so its left one
        // is counted twice.
        if ((arrayLength % 2) == 0) {
            high[high_pos] = input[pos] + 2 * alpha * input[pos - step]; 
            // change ends for symmetric extension
        }

        // The first even sample has only high[0] beside it, counted twice; a single sample is
        // copied as is.
        if (arrayLength > 1) {
            low[low_pos] = input[offset] + 2 * beta * high[high_offset]; // change ends for symmetric extension
        } else {
            low[low_pos] = input[offset];
        }
        pos = offset + k;
        low_pos += low_step;
        high_pos = high_offset + high_step;

        // Interior even samples use the high values on both sides, as already updated by the alpha
        // pass.
        for (s = 2; s < arrayLength - 1; s += 2) {
            low[low_pos] = input[pos] + beta * (high[high_pos - high_step] + high[high_pos]);
            pos += k;
            low_pos += low_step;
            high_pos += high_step;
        }

        // With an odd length above 2 the last sample is even and only has a high value on its
        // left.
        if ((arrayLength % 2) == 1 && (arrayLength > 2)) {
            low[low_pos] = input[pos] + 2 * beta * high[high_pos - high_step]; // change ends for symmetric extension
        }

        /* gamma and delta lifting steps */
        low_pos = low_offset;
        // These passes update low and high in place using the results of the first two passes, so
        // the four passes must run in this order.
        high_pos = high_offset;

        for (s = 1; s < arrayLength - 1; s += 2) {
            high[high_pos] += gamma * (low[low_pos] + low[low_pos + low_step]);
            low_pos += low_step;
            high_pos += high_step;
        }

        if ((arrayLength % 2) == 0) {
            high[high_pos] += 2 * gamma * low[low_pos]; // change ends for symmetric extension
        }

        low_pos = low_offset;
        high_pos = high_offset;
        if (arrayLength > 1) {
            low[low_pos] += 2 * delta * high[high_pos]; // change ends for symmetric extension
        }
        low_pos += low_step;
        high_pos += high_step;

        for (s = 2; s < arrayLength - 1; s += 2) {
            low[low_pos] += delta * (high[high_pos - high_step] + high[high_pos]);
            low_pos += low_step;
            high_pos += high_step;
        }

        if ((arrayLength % 2) == 1 && (arrayLength > 2)) {
            low[low_pos] += 2 * delta * high[high_pos - high_step]; // change ends for symmetric extension
        }

        /* scaling steps */
        low_pos = low_offset;
        high_pos = high_offset;
        // Scales floor(n/2) low/high pairs, then the extra low of an odd length; for arrayLength 1
        // nothing is scaled, so the lone sample passes through unchanged.
        for (s = 0; s < (arrayLength >> 1); s++) {
            low[low_pos] *= scaleFactor;
            high[high_pos] *= inverseScaleFactor;

            low_pos += low_step;
            high_pos += high_step;
        }

        if (arrayLength % 2 == 1 && arrayLength != 1) {
            low[low_pos] *= scaleFactor;
        }
    }

}
