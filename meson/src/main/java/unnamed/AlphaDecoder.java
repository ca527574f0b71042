/*
 * Reads an alpha header from the FrameDecoder2 stream: a 2-bit mode, and for the uniform mode an
 * 8-bit value that fills the whole array. setReader must be called before decode.
 */
package unnamed;

public class AlphaDecoder
{
    public static int MODE_UNIFORM = 0;
    public static int MODE_CODED = 1;
    private FrameDecoder2 reader;

    public void setReader(FrameDecoder2 reader)
    {
        this.reader = reader;
    }

    // Returns true if there are blocks to read
    public boolean decode(short[] values)
    {
        int mode = reader.readControl(2);

        if (mode == MODE_UNIFORM)
        {
            // All pixels are the same
            short alpha = (short) reader.readControl(8);

            for (int i = 0; i < values.length; i++)
                values[i] = alpha;

            return false;
        }

        // Any mode other than uniform, even an invalid one, still returns true.
        if (mode != MODE_CODED)
            System.out.println("AlphaDecoder detects INVALID value");

        return true;
    }
}
