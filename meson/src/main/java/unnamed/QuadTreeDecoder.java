/*
 * Rebuilds a coarse bitmap of marked blocks from a bit stream written by QuadTreeEncoder. decode
 * reads the block size and sizes the grid. It then recursively splits the grid into quadrants, or
 * into halves for one-cell strips. For each part it reads an any-set bit, then a full bit for each
 * part that has any set cells; full parts are filled at once and partial ones are descended into.
 * The read order must mirror the encoder's write order exactly, or every later bit is misread.
 * isSet then answers per-pixel queries by looking up the pixel's block.
 */
package unnamed;

import com.brivorio.compress.shared.BitInputStream;

import java.io.IOException;

public class QuadTreeDecoder {
    private int width;
    private int height;
    /**
     * Block side in pixels, 1 to 15 because it is read from 4 bits.
     */
    private int blockSize; // bitmap unit resolution
    private BitInputStream input;
    /**
     * Cell (i, j) is bit (j*cols+i) % 32 of word (j*cols+i) / 32, low bit first.
     */
    private int[] bits; // 32bit words
    private int cols; // width in bits
    private int rows; // height in bits

    public QuadTreeDecoder(int w, int h, BitInputStream in) {
        width = w;
        height = h;
        input = in;
    }

    public void decode() throws IOException {
        blockSize = input.readBits(4);
        if (blockSize <= 0) {
            throw new IOException("Invalid block size: " + blockSize);
        }
        // The extra column and row cover a partial last block: width 100 with blockSize 8 gives 13
        // columns.
        cols = width / blockSize + 1;
        rows = height / blockSize + 1;
        // Rounds the word count up with a spare word: 13*13 = 169 cells need 6 words.
        bits = new int[(cols * rows) / 32 + 1];
        decodeRegion(0, 0, cols, rows);
    }

    /**
     * Valid only after decode. floorDiv keeps negative pixels negative so they fail the range
     * check; any pixel outside the grid reads as unset.
     */
    public boolean isSet(int x, int y) {
        int cx = Math.floorDiv(x, blockSize);
        int cy = Math.floorDiv(y, blockSize);
        if (cy >= rows) return false;
        if (cx < 0 || cy < 0 || cx >= cols) return false;
        int ix = cy * cols + cx; // j*wbits+i
        int i = ix / 32;
        int j = ix % 32;
        return (bits[i] & (1 << j)) != 0;
    }

    private final void decodeRegion(int i0, int j0, int w, int h) throws IOException {
        // A single cell reads no bits and stays as an enclosing fill left it.
        if (w == 1 && h == 1) {
            // single bit, can't subdivide further
        } else if (w == 1) {
            // The first half takes the floor, so a height of 5 splits into 2 above and 3 below.
            int hl = h / 2;
            int hr = h - hl;
            int j1 = j0 + hl;
            int filledTop = input.readBits(1);
            int filledBot = input.readBits(1);
            // Short-circuit leaves the full bit unread for an empty part, matching the encoder,
            // which writes a full bit only after an any-set bit of 1.
            if (filledTop == 1 && input.readBits(1) == 1) {
                fillRegion(i0, j0, w, hl);
                filledTop = 0;
            }
            if (filledBot == 1 && input.readBits(1) == 1) {
                fillRegion(i0, j1, w, hr);
                filledBot = 0;
            }
            // After a fill the flag is zeroed, so only partly set parts recurse, in the order the
            // encoder wrote them.
            if (filledTop == 1) {
                decodeRegion(i0, j0, w, hl);
            }
            if (filledBot == 1) {
                decodeRegion(i0, j1, w, hr);
            }
        } else if (h == 1) {
            int wl = w / 2;
            int wr = w - wl;
            int i1 = i0 + wl;
            int filledLeft = input.readBits(1);
            int filledRight = input.readBits(1);
            if (filledLeft == 1 && input.readBits(1) == 1) {
                fillRegion(i0, j0, wl, h);
                filledLeft = 0;
            }
            if (filledRight == 1 && input.readBits(1) == 1) {
                fillRegion(i1, j0, wr, h);
                filledRight = 0;
            }
            if (filledLeft == 1) {
                decodeRegion(i0, j0, wl, h);
            }
            if (filledRight == 1) {
                decodeRegion(i1, j0, wr, h);
            }
        } else {
            // Any-set bits come in the order top-left, top-right, bottom-left, bottom-right,
            // followed by the full bits of the set parts, then the recursion.
            int wl = w / 2;
            int wr = w - wl;
            int hl = h / 2;
            int hr = h - hl;
            int i1 = i0 + wl;
            int j1 = j0 + hl;
            int filledTopLeft = input.readBits(1);
            int filledTopRight = input.readBits(1);
            int filledBotLeft = input.readBits(1);
            int filledBotRight = input.readBits(1);
            if (filledTopLeft == 1 && input.readBits(1) == 1) {
                fillRegion(i0, j0, wl, hl);
                filledTopLeft = 0;
            }
            if (filledTopRight == 1 && input.readBits(1) == 1) {
                fillRegion(i1, j0, wr, hl);
                filledTopRight = 0;
            }
            if (filledBotLeft == 1 && input.readBits(1) == 1) {
                fillRegion(i0, j1, wl, hr);
                filledBotLeft = 0;
            }
            if (filledBotRight == 1 && input.readBits(1) == 1) {
                fillRegion(i1, j1, wr, hr);
                filledBotRight = 0;
            }
            if (filledTopLeft == 1) {
                decodeRegion(i0, j0, wl, hl);
            }
            if (filledTopRight == 1) {
                decodeRegion(i1, j0, wr, hl);
            }
            if (filledBotLeft == 1) {
                decodeRegion(i0, j1, wl, hr);
            }
            if (filledBotRight == 1) {
                decodeRegion(i1, j1, wr, hr);
            }
        }
    }

    /**
     * Only ORs bits in, so cells that are already set stay set.
     */
    private final void fillRegion(int iStart, int jStart, int wid, int hgt) {
        int iEnd = iStart + wid;
        int jEnd = jStart + hgt;
        for (int j = jStart; j < jEnd; ++j) {
            for (int i = iStart; i < iEnd; ++i) {
                // j*width+i
                int ix = j * cols + i;
                int word = ix / 32;
                int bit = ix % 32;
                bits[word] |= (1 << bit);
            }
        }
    }
}
