package unnamed;

/**
 * A list of match history elements, most recent last.  Each element is the coordinates of a previous match,
 * stored as a 64 bit long.  This is composed of a 16 bit x coordinate, a 16 bit y coordinate, and
 * a 32 bit sum of the pixel values in the block.
 *
 */
public class MatchHistory
{
    /**
     * Elements are ordered oldest first; index 0 in peek, promote and find means the last element,
     * the most recent one.
     */
    private long[] history;
    private int size = 0;
    private int[] samples;
    private int stride;
    private int blockWidth;
    private int blockHeight;
    private int mode;
    /**
     * Indexed by mode-1, so mode must be 1 to 4. The chosen mask picks which sample bits take part
     * in both the checksum and the pixel comparison.
     */
    private int[] masks = new int[] { 0xff, 0xff0000ff, 0xffffff, 0xffffffff };
    private int mask;
    public int findCount = 0;
    public int touchCount = 0;

    public MatchHistory(int mode, int historySize, int stride, int blockWidth, int blockHeight)
    {
        this(mode, historySize, null, stride, blockWidth, blockHeight);
    }

    public MatchHistory(int mode, int historySize, int[] samples, int stride,
            int blockWidth, int blockHeight)
    {
        this.mode = mode;
        this.samples = samples;
        this.stride = stride;
        this.blockWidth = blockWidth;
        this.blockHeight = blockHeight;
        // A 1x1 history always holds 256 entries, whatever historySize is given.
        if (blockWidth == 1 && blockHeight == 1)
        {
            // Handle 1x1 block as a special case.  No need to hold a huge history in this case.
            history = new long[256];
        }
        else
        {
            history = new long[historySize];
        }
        mask = masks[mode-1];
    }

    public int getSize()
    {
        return size;
    }

    private final int blockSum(int x, int y)
    {
        int sum = 0;
        // The checksum covers only the top row and the left column, so equal sums do not prove
        // equal blocks; find checks pixel by pixel for that reason. Needs samples, which the
        // constructor without samples leaves null.
        for (int xx=0; xx<blockWidth; xx++)
            sum += (samples[y*stride + x+xx]&mask);
        int row = (blockHeight > 8) ? 7 : blockHeight-1;
        for (int yy=1; yy<blockHeight; yy++)
            sum += (samples[(y+yy)*stride + x]&mask);
        return sum;
    }

    // Push a block, storing its x and y values and a checksum.
    public void push(long x, long y, boolean keepChecksum)
    {
        int sum = 0;
        if (keepChecksum)
            sum = blockSum((int)x, (int)y);
        // When full, the oldest entry at index 0 is dropped by shifting the rest down one slot.
        if (size == history.length)
        {
            size--;
            System.arraycopy(history, 1, history, 0, size);
        }
        // x fills bits 48-63, y bits 32-47 and the sum bits 0-31, so x and y must fit in 16 bits.
        // Example: x=3, y=5, sum=7 gives 0x0003000500000007.
        history[size] = x << 48 | y << 32 | (sum&0xffffffffL);
        size++;
    }

    public long peek(int index)
    {
        return history[size-index-1];
    }

    // Move an element to the head of the list.
    public void promote(int index)
    {
        if (index > 0)
        {
            // Moves the entry to the most recent slot and shifts the newer entries down one place.
            int pos = size - index -1;
            long tmp = history[pos];
            System.arraycopy(history, pos+1, history, pos, size-pos-1);
            history[size-1] = tmp;
        }
        touchCount++;
    }

    // Search for this block location in the history.
    // Return the index in the history (0 = most recent)
    public int find(int x, int y)
    {
        findCount++;
        int sum = blockSum(x, y);
        int oldSize = size;
	search:
        for (int i=0; i<oldSize; i++)
        {
            long test = history[oldSize-i-1];
            if (sum != (int)(test&0xffffffffL))
                continue;
            // For a 1x1 block the sum is the single masked sample, so a checksum match is already
            // exact.
            if (blockWidth*blockHeight > 1)
            {
                // Pixel by pixel test
                int xx = (int) (test>>>48);
                int yy = (int) ((test>>>32)&0xffff);
                for (int yb=0; yb<blockHeight; yb++)
                {
                    for (int xb=0; xb<blockWidth; xb++)
                    {
                        if ((samples[(yy+yb)*stride+xx+xb]&mask) != (samples[(y+yb)*stride+x+xb]&mask))
                            continue search;
                    }
                }
            }

            // The returned index is the position before promotion. The match now sits at index 0.
            promote(i);

            return i;
        }

        return -1;
    }
}
