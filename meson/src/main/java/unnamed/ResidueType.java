package unnamed;

/**
 * unpack reads the setup, prepare builds the decode object from it, decode runs once per block,
 * and free releases the object.
 */
public abstract class ResidueType 
{
    /**
     * Available codecs of this type.
     */
    public static ResidueType[] types = {
        new ResidueCodec()
    };



    /**
     * Unpack setup info
     * 
     * @param vi Stream info
     * @param opb Bitstream
     * @return Set up object.
     */
    public abstract Object unpack(VorbisInfo vi, BitReader opb);



    /**
     * Prepare for decoding. 
     * 
     * @param m DSP state.
     * @param mi Mode info
     * @param i Set up object.
     * @return Returns a decode object
     */
    public abstract Object prepare(DspState m, ModeInfo mi, Object i);



    /**
     * Free decode object.
     * 
     * @param i Decode object to free.
     */
    public abstract void free(Object i);



    /**
     * Decode a block.
     * 
     * @param vb Current block.
     * @param memobj decode setup.
     * @return decode status
     */
    public abstract int decode(VorbisBlock vb, Object memobj);
}
