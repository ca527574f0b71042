package unnamed;

/**
 * unpack reads the setup, prepare builds the lookup from it, and free releases it. Modes have no
 * per-block decode.
 */
public abstract class ModeType 
{
    /**
     * Available codecs of this type.
     */
    public static ModeType[] types = {
        new ModeCodec()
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
     * @param vi Mode info.
     * @param i Set up from unpack
     * @return Set up lookup object
     * @see #unpack(VorbisInfo, BitReader)
     */
    public abstract Object prepare(DspState m, ModeInfo vi, Object i);



    /**
     * Clean up memory DSP state.
     * 
     * @param i Set up object
     */
    public abstract void free(Object i);
}
