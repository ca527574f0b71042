package unnamed;

/**
 * One Ogg page; the work is done by JOrbis.
 */
public class OggPage extends com.jcraft.jogg.Page
{
    public int serialNo()
    {
        return serialno();
    }
}
