package unnamed;

/**
 * Vorbis synthesis state (inverse MDCT, windowing, PCM output); the work is done by JOrbis.
 */
public class DspState extends com.jcraft.jorbis.DspState
{
    public int synthesisInit(VorbisInfo info)
    {
        return synthesis_init(info);
    }

    public int synthesisBlockIn(VorbisBlock block)
    {
        return synthesis_blockin(block);
    }

    public int pcmOut(float[][][] pcm, int[] index)
    {
        return synthesis_pcmout(pcm, index);
    }

    public int read(int samples)
    {
        return synthesis_read(samples);
    }
}
