/*
 * Caches copies of int arrays keyed by frame number and holds them through soft references, so the
 * garbage collector may drop them under memory pressure. A put is ignored while a live entry
 * exists for that frame.
 */
package unnamed;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class IntArrayCache {
    private Hashtable cache = new Hashtable(113);

    public IntArrayCache() {
    }

    public void put(int frameNumber, int[] data) {
        Integer i = new Integer(frameNumber);
        SoftReference ref = (SoftReference) cache.get(i);
        if (ref == null || ref.get() == null) {
            int copy[] = new int[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            cache.put(i, new SoftReference(copy));
        }
    }

    public int[] get(int frameNumber) {
        // Returns null both for a frame never stored and for one whose array has been collected.
        SoftReference ref = (SoftReference) cache.get(new Integer(frameNumber));
        if (ref == null) {
            return null;
        }
        return (int[]) ref.get();
    }
}
