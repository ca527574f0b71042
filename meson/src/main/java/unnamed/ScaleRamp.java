/*
 * Maps signed integer levels to floats on a linear ramp from minValue in steps of (maxValue -
 * minValue) / steps, keeping the input's sign. An optional mask, sampled at a resolution set by
 * maxLevel and level, lets quantizedValue use a different step count at masked positions.
 */
package unnamed;

public class ScaleRamp {

    private final int maxLevel;
    private QuadTreeDecoder mask; // may be null
    private float adjustRatio; // step multiplier for masked positions
    private float minValue, maxValue;
    /**
     * The copy constructors copy neither steps nor the min and max values, so copies start with
     * steps 1 and a ramp of 0 to 0.
     */
    private int steps = 1;
    private int level = 1;

    public ScaleRamp(int maxLevel, int level, QuadTreeDecoder mask, float adjustRatio) {
        this.maxLevel = maxLevel;
        this.mask = mask;
        this.adjustRatio = adjustRatio;
        this.level = level;
    }

    /**
     * The copy shares the same mask object as the original.
     */
    public ScaleRamp(ScaleRamp other) {
        this.maxLevel = other.maxLevel;
        this.mask = other.mask;
        this.adjustRatio = other.adjustRatio;
        this.level = other.level;
    }

    public ScaleRamp(ScaleRamp other, int level) {
        this.maxLevel = other.maxLevel;
        this.mask = other.mask;
        this.adjustRatio = other.adjustRatio;
        this.level = level;
    }

    public void setLevel(int l) {
        this.level = l;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public boolean isMasked(int x, int y) {
        if (mask != null) {
            // scale level coordinates up to the mask's resolution
            int shift = 1 << (maxLevel - level + 1);
            return mask.isSet(x * shift, y * shift);
        }
        return false;
    }

    /**
     * With min 1, max 5 and steps 4, value -3 gives -(1 * 3 + 1) = -4; a value of 0 gives
     * minValue, not 0.
     */
    public float linearValue(int value) {
        int steps = this.steps;
        int sign = 1;

        if (value < 0) {
            value = -value;
            sign = -1;
        }

        return sign * ((maxValue - minValue) / steps * value + minValue);
    }

    public float quantizedValue(int x, int y, int value) {
        // Zero maps to 0 here, unlike in linearValue.
        if (value == 0) {
            return 0;
        }

        int steps = this.steps;
        if (mask != null) {
            if (isMasked(x, y)) {
                // With 10 steps, ratio 1.5 gives 15; ratio 1.04 rounds back to 10, so the count is
                // raised to 11 to keep masked steps different.
                steps = Math.round(this.steps * adjustRatio);
                if (steps == this.steps) {
                    steps++;
                }
            }
        }
        int sign = 1;

        if (value < 0) {
            value = -value;
            sign = -1;
        }

        return sign * ((maxValue - minValue) / steps * value + minValue);
    }

    public final boolean hasMask() {
        return mask != null;
    }
    private final double defaultScale = 0.9;
}
