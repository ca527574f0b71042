package unnamed;

/**
 * Vorbis comment header (vendor and user comments); the work is done by JOrbis.
 */
public class VorbisComment extends com.jcraft.jorbis.Comment
{
}
