package unnamed;

import java.io.IOException;

public class AlphaEncoder
{
    private int width;
    private int height;
    private VarBitEncoder writer;
    private int[] values;
    private boolean hasVariation;
    private int constantValue;

    public AlphaEncoder(int width, int height, VarBitEncoder writer)
    {
        this.width  = width;
        this.height = height;
        this.writer  = writer;
    }

    // Analyze an array of pixels.
    // Return true if it's not all the same value -- these need to be encoded.
    public boolean analyze(int[] values)
    {
        this.values = values;
        // values must not be empty. analyze must run before encode, which relies on hasVariation
        // and constantValue.
        constantValue = values[0];
        for (int i=1; i<values.length; i++)
        {
            if (values[i] != constantValue)
            {
                hasVariation = true;
                return true;
            }
        }
        hasVariation = false;
        return false;
    }

    // Write header data for alpha.
    // Returns true if there are blocks to write
    public boolean encode()
    {
        try
        {
            if (! hasVariation)
            {
                // The mode goes out first, then the 8-bit constant, matching the read order in
                // AlphaDecoder.decode.
                writer.writeWithContext(AlphaDecoder.MODE_UNIFORM, 2);
                // All pixels are the same
                writer.writeWithContext(constantValue, 8);
                return false;
            }

            writer.writeWithContext(AlphaDecoder.MODE_CODED, 2);
        }
        catch (IOException ex)
        {
            // After a write failure the error is only printed, and the method still returns true.
            System.err.println("IOException in AlphaEncoder");
        }

        return true;
    }
}
