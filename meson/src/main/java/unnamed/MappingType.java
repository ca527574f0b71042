package unnamed;

/**
 * unpack reads the setup, and prepare builds the lookup object from it. decode then runs per
 * block, and free releases the object.
 */
public abstract class MappingType 
{
    /**
     * Available codecs of this type.
     */
    public static MappingType[] types = {
        new MappingCodec(),
        new SecondMappingCodec(),
        new ZeroSkipDecoder()
    };

    /**
     * Obtain setup info for this codec, from the given stream.
     * 
     * @param vi Stream info.
     * @param opb Bitstream
     * @return Set up info (or null)
     */
    public abstract Object unpack(VorbisInfo vi, BitReader opb);



    /**
     * Per-stream setup.
     * 
     * @param m DSP state.
     * @param mi Mode info.
     * @param i Set up from unpack
     * @return Set up lookup object
     * @see #unpack(VorbisInfo, BitReader)
     */
    public abstract Object prepare(DspState m, ModeInfo mi, Object i);



    /**
     * Clean up memory DSP state.
     * 
     * @param i Set up object
     */
    public abstract void free(Object i);



    /**
     * Decode data for a particular block size and stream configuration.
     * 
     * @param vb Block
     * @param i Set up object
     * @param in Channel data.
     * @param nonzero Per-channel flags, 0 where a channel has no data
     * @param ch Channels
     * @return decode status
     */
    public abstract int decode(VorbisBlock vb, Object i, float[][] in, int[] nonzero, int ch);
}
