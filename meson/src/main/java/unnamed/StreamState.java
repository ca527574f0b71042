package unnamed;

/**
 * Ogg logical stream state of the Vorbis decoder; the work is done by JOrbis.
 */
public class StreamState extends com.jcraft.jogg.StreamState
{
    public void open(int serialNumber)
    {
        init(serialNumber);
    }

    public int packetOut(OggPacket packet)
    {
        return packetout(packet);
    }
}
