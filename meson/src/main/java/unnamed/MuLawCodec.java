package unnamed;

public class MuLawCodec
{
    /**
     * Holds the 16-bit sample of each of the 256 codes, low byte at 2*i and high byte at 2*i+1.
     */
    public static byte[] decodeTable = new byte[512];

    /**
     * Encodes a 16-bit linear value to an mu-Law format byte.
     */
    public static byte encodeMuLaw(short n)
    {
        byte sign, tmp;
        short v, v2;

        sign = (byte)(((n & 0x8000) != 0) ? 0x80 : 0);
        if (sign != 0) n = (short)-n;
        // Clipping at 32635 keeps n plus the bias of 132 at most 32767, which still fits a short;
        // -32768 stays negative when negated and is clipped too.
        if (n > 32635 || n < 0) n = 32635;
        v = (short)(n + 132);
        tmp = 7;
        v2 = (short)(v << 1);
        while ((tmp > 0) && ((v2 & 0x8000) == 0))
          { v2 <<= 1; tmp--; };
        v = (short)(tmp << 4 | ((v >> (3 + tmp)) & 0x0F));
        return (byte)~(sign | v);
    }

    /**
     * Decodes a 16-bit linear value from an mu-Law format byte.
     */
    public static short decodeMuLaw(byte n)
    {
        short tmp;
        byte seg = 0;
        int number;

        n = (byte)~n;
        seg = (byte)((n & 0x70) >> 4);
        number = (n & 0x0F) << (seg + 3);
        number = number + (132 << seg) - 132;
        tmp = (short)number;
        return (short)((n&0x80) != 0x0 ? -tmp : tmp);
    }

    static
    {
        for (int i = 0; i < 256; i++)
        {
            short tmp = decodeMuLaw((byte)i);
            decodeTable[2*i] = (byte)(tmp & 0xFF);
            decodeTable[2*i+1] = (byte)((tmp >> 8) & 0xFF);
        }
    }
}
