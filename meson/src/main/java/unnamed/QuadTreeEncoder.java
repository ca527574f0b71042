/*
 * Turns the area covered by a ShapeModel into a grid of blockSize-pixel cells and writes it as a
 * quadtree through an ArithmeticEncoder. encode first rasterizes the cells, then writes the block
 * size, then describes regions recursively. For each part it writes one bit saying whether any
 * cell is set; for set parts it adds one bit saying whether all cells are set. Only partly set
 * parts are split further. QuadTreeDecoder reads the same bits in the same order. isFilled lets
 * other code such as Quantizer query the grid, so rasterize or encode must run before it.
 */
package unnamed;

public class QuadTreeEncoder {
    private ShapeModel highlights;
    private int width;
    private int height;
    private ArithmeticEncoder encoder;
    /**
     * Cell (i, j) is at index j*cols+i and holds 1 when marked.
     */
    private byte[] cells; // 1bit/sample tree
    private int blockSize; // bitmap unit resolution
    private int cols; // width in bits
    private int rows; // height in bits

    public QuadTreeEncoder(ShapeModel shapes, int w, int h, ArithmeticEncoder out, int resolution) {
        highlights = shapes;
        width = w;
        height = h;
        encoder = out;
        blockSize = resolution;
    }

    /**
     * Integer division maps a pixel to its cell: pixel (17, 3) with blockSize 8 is cell (2, 0).
     * The pixel must lie inside the grid, or the index falls outside the array.
     */
    public boolean isFilled(int px, int py) {
        int cx = px / blockSize;
        int cy = py / blockSize;
        return cells[cy * cols + cx] == 1;
    }

    public void encode() throws Exception {
        rasterize();
        // Written in four bits, so only block sizes 1 to 15 read back correctly.
        encoder.writeBits(blockSize, 4, true);
        encodeRegion(0, 0, cols, rows);
        // trailing padding after the tree
        encoder.writeBits(0, 32, true);
        encoder.writeBits(0, 8, true);
    }

    /**
     * Rebuilds every cell from the current shapes. A cell is marked when any of its four corner
     * pixels is covered: with blockSize 8, cell (1, 0) checks (8,0), (15,0), (8,7) and (15,7). A
     * shape lying inside a cell without reaching a corner leaves it unmarked.
     */
    public final void rasterize() {
        int n = 0;
        // The extra column and row cover the last partial block; width 100 with blockSize 8 gives
        // 13 columns.
        cols = width / blockSize + 1;
        rows = height / blockSize + 1;
        cells = new byte[cols * rows];
        for (int j = 0; j < rows; ++j) {
            for (int i = 0; i < cols; ++i) {
                if ( //
                        highlights.containsPoint(i * blockSize, j * blockSize) || //
                                highlights.containsPoint((i + 1) * blockSize - 1, j * blockSize) || //
                                highlights.containsPoint(i * blockSize, (j + 1) * blockSize - 1) || //
                                highlights.containsPoint((i + 1) * blockSize - 1, (j + 1) * blockSize - 1) //
                ) {
                    cells[j * cols + i] = 1;
                    ++n;
                }
            }
        }
    }

    public final void encodeRegion(int i0, int j0, int w, int h) throws Exception {
        // A one-cell region writes nothing. Its parent already reported a marked single cell as
        // full, so recursion only reaches empty-free cases.
        if (w == 1 && h == 1) {
            // single bit, can't subdivide further
        } else if (w == 1) {
            // A one-column strip splits vertically, the first half by floor, so 5 rows become 2
            // and 3.
            int hl = h / 2;
            int hr = h - hl;
            int j1 = j0 + hl;
            int hasTop = regionHasAny(i0, j0, w, hl);
            encoder.writeBits(hasTop, 1, true);
            int hasBot = regionHasAny(i0, j1, w, hr);
            encoder.writeBits(hasBot, 1, true);
            int fillTop = 0;
            int fillBot = 0;
            // Full bits are written only for parts that have a set cell, since the 0 already
            // describes an empty part.
            if (hasTop == 1) {
                fillTop = regionIsFull(i0, j0, w, hl);
                encoder.writeBits(fillTop, 1, true);
            }
            if (hasBot == 1) {
                fillBot = regionIsFull(i0, j1, w, hr);
                encoder.writeBits(fillBot, 1, true);
            }
            // Only partly set parts are split further, in the order their flags were written.
            if (hasTop == 1 && fillTop == 0) {
                encodeRegion(i0, j0, w, hl);
            }
            if (hasBot == 1 && fillBot == 0) {
                encodeRegion(i0, j1, w, hr);
            }
        } else if (h == 1) {
            int wl = w / 2;
            int wr = w - wl;
            int i1 = i0 + wl;
            int hasLeft = regionHasAny(i0, j0, wl, h);
            encoder.writeBits(hasLeft, 1, true);
            int hasRight = regionHasAny(i1, j0, wr, h);
            encoder.writeBits(hasRight, 1, true);
            int fillLeft = 0;
            int fillRight = 0;
            if (hasLeft == 1) {
                fillLeft = regionIsFull(i0, j0, wl, h);
                encoder.writeBits(fillLeft, 1, true);
            }
            if (hasRight == 1) {
                fillRight = regionIsFull(i1, j0, wr, h);
                encoder.writeBits(fillRight, 1, true);
            }
            if (hasLeft == 1 && fillLeft == 0) {
                encodeRegion(i0, j0, wl, h);
            }
            if (hasRight == 1 && fillRight == 0) {
                encodeRegion(i1, j0, wr, h);
            }
        } else {
            // Quadrants go top-left, top-right, bottom-left, bottom-right, and all four any-set
            // bits come before any full bit.
            int wl = w / 2;
            int wr = w - wl;
            int hl = h / 2;
            int hr = h - hl;
            int i1 = i0 + wl;
            int j1 = j0 + hl;
            int hasTopLeft = regionHasAny(i0, j0, wl, hl);
            encoder.writeBits(hasTopLeft, 1, true);
            int hasTopRight = regionHasAny(i1, j0, wr, hl);
            encoder.writeBits(hasTopRight, 1, true);
            int hasBotLeft = regionHasAny(i0, j1, wl, hr);
            encoder.writeBits(hasBotLeft, 1, true);
            int hasBotRight = regionHasAny(i1, j1, wr, hr);
            encoder.writeBits(hasBotRight, 1, true);
            int fillTopLeft = 0;
            int fillTopRight = 0;
            int fillBotLeft = 0;
            int fillBotRight = 0;
            if (hasTopLeft == 1) {
                fillTopLeft = regionIsFull(i0, j0, wl, hl);
                encoder.writeBits(fillTopLeft, 1, true);
            }
            if (hasTopRight == 1) {
                fillTopRight = regionIsFull(i1, j0, wr, hl);
                encoder.writeBits(fillTopRight, 1, true);
            }
            if (hasBotLeft == 1) {
                fillBotLeft = regionIsFull(i0, j1, wl, hr);
                encoder.writeBits(fillBotLeft, 1, true);
            }
            if (hasBotRight == 1) {
                fillBotRight = regionIsFull(i1, j1, wr, hr);
                encoder.writeBits(fillBotRight, 1, true);
            }
            if (hasTopLeft == 1 && fillTopLeft == 0) {
                encodeRegion(i0, j0, wl, hl);
            }
            if (hasTopRight == 1 && fillTopRight == 0) {
                encodeRegion(i1, j0, wr, hl);
            }
            if (hasBotLeft == 1 && fillBotLeft == 0) {
                encodeRegion(i0, j1, wl, hr);
            }
            if (hasBotRight == 1 && fillBotRight == 0) {
                encodeRegion(i1, j1, wr, hr);
            }
        }
    }

    /**
     * Stops at the first set cell; the result is an int so it can be written as a bit directly.
     */
    private final int regionHasAny(int si, int sj, int w, int h) {
        for (int j = sj; j < sj + h; ++j) {
            for (int i = si; i < si + w; ++i) {
                if (cells[j * cols + i] != 0) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Stops at the first unset cell and returns 1 only when every cell in the range is set.
     */
    private final int regionIsFull(int si, int sj, int w, int h) {
        for (int j = sj; j < sj + h; ++j) {
            for (int i = si; i < si + w; ++i) {
                if (cells[j * cols + i] == 0) {
                    return 0;
                }
            }
        }
        return 1;
    }
}
