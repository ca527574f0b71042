/*
 * Flattens a block by subtracting a bilinear ramp set by its four corner values, and adds that
 * ramp back when decoding. When encoding, removeGradient stores the corner offsets in fields and
 * write sends them; when decoding, read fills the same fields and one add method puts the ramp
 * back into shorts or into a bit field packed in int or long values. Each add method repeats the
 * float walk of removeGradient, so the truncated offsets match exactly when the corners match.
 * Blocks need at least two rows and columns, because the steps divide by width-1 and height-1.
 */
package unnamed;

import java.io.IOException;

/**
 * Removes a bilinear gradient, defined by the four corner values of a block, from the block's
 * values, and adds it back again when decoding.
 * The write method writes the corner values to the bit stream and the read method
 * reads them back.
 *
 */
public class GradientCoder
{
    private int maxVersion = 0;
    private int version = 0;
    private boolean flag = false;
    private int blockWidth;
    private int blockHeight;
    private VarBitEncoder writer;
    private FrameDecoder2 reader;
    /**
     * Corner offsets above the smallest corner after removeGradient; after read they hold the
     * decoded values.
     */
    private int topLeft;
    private int bottomLeft;
    private int topRight;
    private int bottomRight;

    public GradientCoder(int blockWidth, int blockHeight, VarBitEncoder writer, FrameDecoder2 reader)
    {
        this.blockWidth  = blockWidth;
        this.blockHeight = blockHeight;
        this.writer      = writer;
        this.reader      = reader;
    }

    public void removeGradient(int[] values)
    {
        // Row-major corners: top-left at 0, bottom-left at the start of the last row, top-right at
        // the end of the first row, bottom-right last.
        topLeft     = values[0];
        bottomLeft  = values[blockWidth*(blockHeight-1)];
        topRight    = values[blockWidth-1];
        bottomRight = values[blockWidth*blockHeight-1];

        // Subtract minimum corner value
        int min = Math.min(topLeft, Math.min(bottomLeft, Math.min(topRight, bottomRight)));
        // Only the corners are shifted, so the minimum stays in the block; a 2x2 block with
        // corners 10, 20, 30, 40 has 0, 10, 20, 30 subtracted and every value becomes 10.
        topLeft -= min;
        bottomLeft -= min;
        topRight -= min;
        bottomRight -= min;

        float left = topLeft;
        // The left and right edge values move by these steps per row, and each row steps linearly
        // from its left edge to its right edge.
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            // Interpolate across the row from left to right.
            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // (int) truncates toward zero, so fractional parts of the ramp stay in the block.
                values[y*blockWidth+x] -= (int)value;
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradient(short[] values)
    {
        // With all corners zero the ramp is zero everywhere, so the pass is skipped.
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // The compound assignment narrows the sum back to short.
                values[y*blockWidth+x] += (int)value;
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToLongBits40(long[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // The field is bits 40 and up; the arithmetic shift keeps its sign, and the low 40
                // bits are kept on write-back.
                long val = (values[y*blockWidth+x]>>40) + (int)value;
                values[y*blockWidth+x] = (values[y*blockWidth+x]&0xffffffffffL)|(val<<40);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToBits20(int[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // The field is bits 20 to 31, signed by the arithmetic shift; the low 20 bits are
                // preserved.
                int val = (values[y*blockWidth+x]>>20) + (int)value;
                values[y*blockWidth+x] = (values[y*blockWidth+x]&0xfffff)|(val<<20);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToLongBits20(long[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // Takes bits 20 to 39 as an unsigned 20-bit value; the sum wraps modulo 2^20 and
                // only those bits are replaced.
                long val = ((((values[y*blockWidth+x]<<24)>>44)&0xfffff) + (int)value);
                values[y*blockWidth+x] = (values[y*blockWidth+x]&~0xfffff00000L)|((val&0xfffff)<<20);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToBits10(int[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // Takes bits 10 to 19; the sum wraps modulo 1024, so a field of 1000 plus an
                // offset of 30 stores 6, and all other bits are kept.
                int val = ((((values[y*blockWidth+x]<<12)>>22)&0x3ff) + (int)value);
                values[y*blockWidth+x] = (values[y*blockWidth+x]&~0xffc00)|((val&0x3ff)<<10);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToBits0(int[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // As in the 10-bit case, but for bits 0 to 9.
                int val = ((((values[y*blockWidth+x]<<22)>>22)&0x3ff) + (int)value);
                values[y*blockWidth+x] = (values[y*blockWidth+x]&~0x3ff)|(val&0x3ff);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void addGradientToLongBits0(long[] values)
    {
        if (topLeft == 0 && bottomLeft == 0 && topRight == 0 && bottomRight == 0)
            return;

        float left = topLeft;
        float leftGradient = (bottomLeft - topLeft) / (float) (blockHeight-1);

        float right = topRight;
        float rightGradient = (bottomRight - topRight) / (float) (blockHeight-1);

        for (int y=0; y<blockHeight; y++)
        {
            float top = right - left;
            float gradient = top / (float) (blockWidth-1);

            float value = left;
            for (int x=0; x<blockWidth; x++)
            {
                // Low 20 bits, wrapping modulo 2^20; bits 20 to 63 are kept.
                long val = ((((values[y*blockWidth+x]<<44)>>44)&0xfffff) + (int)value);
                values[y*blockWidth+x] = (values[y*blockWidth+x]&0xffffffffffF00000L)|(val&0xfffff);
                value += gradient;
            }

            left += leftGradient;
            right += rightGradient;
        }
    }

    public void write() throws IOException
    {
        // Layout: a 3-bit version, then for top-left, bottom-left, top-right and bottom-right a
        // 1-bit flag, followed by 10 bits only for a non-zero corner; read must use the same
        // order.
        writer.writeWithContext(version, 3);
        if (topLeft == 0)
            writer.writeWithContext(0, 1);
        else
        {
            writer.writeWithContext(1, 1);
            writer.writeWithContext(topLeft, 10);
        }
        if (bottomLeft == 0)
            writer.writeWithContext(0, 1);
        else
        {
            writer.writeWithContext(1, 1);
            writer.writeWithContext(bottomLeft, 10);
        }
        if (topRight == 0)
            writer.writeWithContext(0, 1);
        else
        {
            writer.writeWithContext(1, 1);
            writer.writeWithContext(topRight, 10);
        }
        if (bottomRight == 0)
            writer.writeWithContext(0, 1);
        else
        {
            writer.writeWithContext(1, 1);
            writer.writeWithContext(bottomRight, 10);
        }
    }

    public void read() throws IOException
    {
        // This local shadows the field; only versions up to maxVersion, 0 here, are accepted.
        int version = reader.readControl(3);
        if (version > maxVersion)
            throw new IOException("Unsupported version " + version + " of gradient encoding");
        // The flag goes into the field itself: a 0 leaves the corner at 0, and a 1 is replaced by
        // the 10-bit value.
        topLeft = reader.readControl(1);
        if (topLeft == 1)
        {
            topLeft = reader.readControl(10);
            // Sign-extends 10 bits to -512..511, so written corners must stay within 0..511 to
            // read back unchanged.
            topLeft = (topLeft << 22) >> 22;
        }
        bottomLeft = reader.readControl(1);
        if (bottomLeft == 1)
        {
            bottomLeft = reader.readControl(10);
            bottomLeft = (bottomLeft << 22) >> 22;
        }
        topRight = reader.readControl(1);
        if (topRight == 1)
        {
            topRight = reader.readControl(10);
            topRight = (topRight << 22) >> 22;
        }
        bottomRight = reader.readControl(1);
        if (bottomRight == 1)
        {
            bottomRight = reader.readControl(10);
            bottomRight = (bottomRight << 22) >> 22;
        }
    }
}
