package unnamed;

/**
 * One Ogg packet; the work is done by JOrbis.
 */
public class OggPacket extends com.jcraft.jogg.Packet
{
}
