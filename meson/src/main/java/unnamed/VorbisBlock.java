package unnamed;

/**
 * One decoded Vorbis audio block; the work is done by JOrbis.
 */
public class VorbisBlock extends com.jcraft.jorbis.Block
{
    public VorbisBlock(DspState dspState)
    {
        super(dspState);
    }
}
