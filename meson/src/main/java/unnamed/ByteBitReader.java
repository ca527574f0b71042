package unnamed;

/**
 * A ByteBitReader provides a way to read individual bits from a byte[] buffer.
 *
 */
public class ByteBitReader
{
    public int window = 0;
    private int bitCount = 0;
    private byte[] data;
    private int position = 0;
    private int length;
    
    public ByteBitReader(byte[] data)
    {
        this.data       = data;
        this.length     = data.length;
        // data needs at least 4 bytes. The first four are preloaded most significant first.
        this.window     = (data[0]&0xff)<<24 | (data[1]&0xff)<<16 | (data[2]&0xff)<<8 | (data[3]&0xff);
        this.bitCount   = 32;
        this.position   = 4;
    }

    public byte[] getData()
    {
        return data;
    }

    // Read n bits.
    public final int readBits(int n)
    {
        if (n > 24)
            return (readBits(n-16)<<16) | readBits(16);
        // Bits are taken from the top of window, most significant first.
        int bits = window>>>(32-n);
        window <<= n;
        bitCount -= n;

        // Refills whole bytes until more than 24 bits are buffered. Past the end of data, zero
        // bits are shifted in instead of failing.
        while (bitCount <= 24)
        {
            if (position < length)
                window |= (data[position++]&0xff)<<(24-bitCount);
            bitCount += 8;
        }

        return bits;
    }

    public final int readBit()
    {
        int bit = window>>>31;
        window <<= 1;
        bitCount--;

        if (bitCount <= 24)
        {
            if (position < length)
                window |= (data[position++]&0xff)<<(24-bitCount);
            bitCount += 8;
        }
        
        return bit;
    }

    public final float readFloat()
    {
        return Float.intBitsToFloat(readBits(32));        
    }

    // Align the next bit read to a byte boundary by skipping the remaining bits of the current byte.
    public final void alignToByte()
    {
        // Refills only add whole bytes, so bitCount&7 is the number of unread bits left in the
        // current byte.
        readBits(bitCount&7);
    }
}
