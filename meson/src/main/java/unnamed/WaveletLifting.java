/*
 * Reversible integer lifting across three parallel channels: each triple becomes a weighted mean
 * plus the two differences from its middle value, and inverseTransform restores each triple within
 * the 16-bit range.
 */
package unnamed;

public class WaveletLifting {

    /**
     * Works in place, index by index; the other two arrays need at least set0.length entries.
     */
    public static void forwardTransform(int[] set0, int[] set1, int[] set2) {
        int[] a = new int[3];
        for (int i = 0; i < set0.length; ++i) {
            forwardLift(set0[i], set1[i], set2[i], a);
            set0[i] = a[0];
            set1[i] = a[1];
            set2[i] = a[2];
        }
    }

    public static void inverseTransform(int[] set0, int[] set1, int[] set2) {
        int[] a = new int[3];
        for (int i = 0; i < set0.length; ++i) {
            inverseLift(set0[i], set1[i], set2[i], a);
            // Casting to short wraps each result into the 16-bit range.
            set0[i] = (short) a[0];
            set1[i] = (short) a[1];
            set2[i] = (short) a[2];
        }
    }

    /**
     * (5, 3, 9) gives mean (5+6+9)>>2 = 5 and differences 6 and 2.
     */
    public static void forwardLift(int s0, int s1, int s2, int[] v) {
        v[0] = (s0 + 2 * s1 + s2) >> 2;
        v[1] = s2 - s1;
        v[2] = s0 - s1;
    }

    /**
     * Expects (mean, s2-s1, s0-s1): (5, 6, 2) gives 5-(8>>2) = 3, then 5 and 9. The floor cancels
     * because the two shifted sums differ by exactly 4*s1.
     */
    public static void inverseLift(int s0, int s1, int s2, int[] v) {
        v[1] = s0 - ((s1 + s2) >> 2);
        v[0] = s2 + v[1];
        v[2] = s1 + v[1];
    }
}
