package unnamed;

/**
 * Vorbis stream setup (channels, rate, codebooks); the work is done by JOrbis.
 */
public class VorbisInfo extends com.jcraft.jorbis.Info
{
    public int headerIn(VorbisComment comment, OggPacket packet)
    {
        return synthesis_headerin(comment, packet);
    }
}
