package unnamed;

/**
 * Ogg page synchroniser of the Vorbis decoder; the work is done by JOrbis.
 */
public class SyncState extends com.jcraft.jogg.SyncState
{
    public int prepare(int size)
    {
        return buffer(size);
    }

    public int pageOut(OggPage page)
    {
        return pageout(page);
    }
}
