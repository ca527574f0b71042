/*
 * Returns 0 without decoding when every channel's nonzero flag is 0; otherwise decodeChannels
 * handles all ch channels.
 */
package unnamed;

public class ZeroSkipDecoder extends MappingCodec
{
   @Override
   public final int decode( VorbisBlock vb, Object m, float[][] pcm, int[] nonzero, int ch )
   {
		int i;
		for (i = 0; i < ch; i++)
			if (nonzero[i] != 0)
				break;
		if (i == ch)
			return 0; /* no nonzero vectors */
		return (decodeChannels(vb, m, pcm, ch));

	}
}
