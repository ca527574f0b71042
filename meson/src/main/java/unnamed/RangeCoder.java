package unnamed;

/**
 * Encodes buffered ints as a frequency table header followed by a range-coded bit stream, and
 * decodes them back. Byte and bit positions and the coder state are instance fields, so one
 * instance handles one stream at a time.
 */
public class RangeCoder
{
    private int bytePos;
    private int bitPos;

    // reusable buffers, for performance:
    private IntStack buffer = new IntStack(10240); // values to encode
    private int minValue = Integer.MAX_VALUE;      // min value in input buffer
    private int maxValue = -Integer.MAX_VALUE;     // max value in input buffer
    private byte[] outBuffer;                      // compressed output buffer

    private int precision = 0; // encode/decode: # of bits used per value
    private int mask;          // decode: mask = -1 >>> 32-precision
    private int total = 1;     // decode: current scaled range
    private int [] shiftOut = new int[1]; // decode: scaling shift used by decode()
    private int shiftCount;    // decode: scaling shift used by decodeSymbol()
    private int code;          // decode: current code value

    private int [] cumFreq;    // decode: cumulative frequency table
    private int [] freq;       // decode: frequency table
    private int [] symbolOf;   // decode: symbol table
    private byte [] inBuffer;  // decode: input buffer

    private int symbolCount;   // decode: # of symbols encoded
    private int alphabetSize;  // size of the frequency table
    public static int[][] masks = new int[8][32];
    public static int[][] byteOffsets = new int[8][64];
    public static int[] bitMasks = {0xFF, 0x7F, 0x3F, 0x1F, 0xF, 0x7, 0x3, 0x1};
    public static int[] byteShifts = {24, 16, 8, 0};
    public static long overflowMask = 0xE0000000;

    /**
     * Multiplies total by freq and shifts the product right so it stays within mask, lowering the
     * shift no further than 0. The new shift is returned in shiftOut[0]. For example total 10,
     * freq 5, mask 15 and shift 0 give 50, then 25, then 12 with shift 2.
     */
    private final int scaleTotal(int total, int freq, int mask, int [] shiftOut)
    {
        int total1 = total, shiftCount = shiftOut[0], freq1 = freq, mask1 = mask;
        if (((total1 * freq1) >> shiftCount) <= mask1)
        {         // shift freqs up
            while ( shiftCount >= 0 )
                if ((total1 * freq1) >> --shiftCount > mask1)
                    break;
            total1 = (total1 * freq1) >> ++shiftCount;
        }
        else
        {                              // shift freqs down
            total1 = (total1 * freq1) >> shiftCount;
            while (total1 > mask1)
            {
                total1 >>= 1; shiftCount++;
            }
        }
        shiftOut[0] = shiftCount;
        return total1;
    }

    /**
     * Appends the next shiftSize bits of inBuffer, most significant first, to the low end of code.
     * The byte at endPos is always read, even when the bits end on a byte boundary. For example
     * bitPos 3 with shiftSize 10 takes 5 bits of this byte and 5 of the next, leaving bitPos at 5.
     */
    private final int readBits(int code, int shiftSize, byte [] inBuffer)
    {
        int endPos = bytePos + byteOffsets[bitPos][shiftSize];
        long bits = inBuffer[bytePos] & 0xFF & bitMasks[bitPos]; // remaining bits of the current byte
        int bitCount = 8 - bitPos;
        for (int i = bytePos + 1; i <= endPos; i++)
        {
            bits = (bits << 8) | (inBuffer[i] & 0xFF);
            bitCount += 8;
        }
        // Java masks int shift counts to five bits, so a 32-bit read leaves code unshifted.
        // Callers set code to 0 before each such read.
        int result = (code << shiftSize) | (int)(bits >> (bitCount - shiftSize));
        bytePos = endPos;
        bitPos = (shiftSize + bitPos) % 8;
        return result;
    }

//------------------------ encoder ------------------------------------------

    private final void writeBits(long code, int shiftSize)
    {
        // Takes the top 32-bitPos bits of code, lined up after the bitPos bits already used in the
        // current byte, and keeps shiftSize of them. code1 and byteCount need the old bitPos, so
        // bitPos advances only afterwards. For example bitPos 3 with shiftSize 10 fills bits
        // 28..19, touches 2 bytes and leaves bitPos at 5.
        int code1 = (int)(code >> bitPos >> 32) & masks[bitPos][shiftSize];
        int byteCount = byteOffsets[bitPos][shiftSize];
        int outPos = bytePos;
        bitPos = (bitPos + shiftSize) % 8;

        for (int i = 0; i <= byteCount; i++)
        {
            if (outPos+i >= outBuffer.length) // expand output buffer?
            {
                byte[] newBuffer = new byte[outBuffer.length << 1];
                System.arraycopy(outBuffer, 0, newBuffer, 0, outBuffer.length);
                outBuffer = newBuffer;
            }
            // Bits are ORed in, so bytes not yet written must be zero. New arrays and the grown
            // copy start zeroed.
            outBuffer[outPos+i] |= code1 >> byteShifts[i];
        }
        bytePos += byteCount;
    }

    public void addValue(int value)
    {
        buffer.push(value);
        if (value < minValue)
            minValue = value;
        if (value > maxValue)
            maxValue = value;
    }

    public void reset()
    {
        buffer.clear();
        minValue = Integer.MAX_VALUE;
        maxValue = -Integer.MAX_VALUE;
        bytePos = 0;
        bitPos = 0;
    }

    public byte[] finish()
    {
        return encode(buffer.data, buffer.size, maxValue, minValue);
    }

    public byte[] encode(int [] val, int valCount, int valMax, int valMin)
    {
        outBuffer = new byte[102400];  // temp buffer, we'll copy the result later to a resized buffer
        int freq1, range, mask1, tmp, index, shiftCount;
        int [] freqArray, cumArray;
        int [] shiftState = new int[1];
        long _low;
        int _range;

        int arrayLen;
        bytePos = 0;
        bitPos = 0;

        // Values are shifted in place and restored at the end, so an exception in between leaves
        // val shifted.
        if (valMin != 0)
            for (int i = 0; i < valCount; i++)
                val[i] -= valMin; // shift values down to 0 base

        // Slot 0 is the escape code and slot v+1 holds shifted value v, so values 5..8 give
        // arrayLen 8+1-5+1 = 5.
        arrayLen = valMax+1-valMin+1;
        alphabetSize = arrayLen;
        freqArray = new int[arrayLen];           // allocate and init cumul. array
        for (int i = 0; i < valCount; i++)
            freqArray[val[i]+1]++;               // index offset by one, for scaling
        freqArray[0] = 1;                        // slot 0 = escape code

        // precision is floor(log2(valCount+1)), capped at 15. For example 1000 values give 1001,
        // precision 9 and range 512.
        tmp = valCount + 1;
        precision = 0;
        while (tmp > 1)
        {
            tmp >>= 1;
            precision++;
        }

        if (precision > 15)    // limit range for integer friendliness
            precision = 15;

        range = 1 << precision;
        // Non-zero counts are scaled toward range, rounded down and kept at least 1. With 1000
        // values and range 512, a count of 300 becomes 153.
        double scale = (double) range / valCount;

        for (int i = 1; i < arrayLen; i++) // round down the freq's, except for
        {                             // escape code
            if (freqArray[i] > 0)
            {
                freqArray[i] = (int) (freqArray[i] * scale);
                if (freqArray[i] == 0) freqArray[i] = 1;
            }
        }
        // The decoder derives precision from the frequency sum, so the scaled frequencies must add
        // up to exactly range. This step measures the rounding error.
        tmp = 0;
        for (int i = 0; i < arrayLen; i++) // guarantee in range arithmetic!
            tmp += freqArray[i];
        tmp = range - tmp;          // arithmetic range discrepancy

        // A surplus goes entirely to the largest slot, the lowest index on ties.
        if (tmp > 0)         // if error in arithmetic range
        {                            // add error to most probable symbol
            index = 0;
            freq1 = freqArray[index];
            for (int i = 0; i < arrayLen; i++)
                if (freqArray[i] > freq1)
                {
                    index = i;
                    freq1 = freqArray[index];
                }
            freqArray[index] += tmp;
        }
        // A deficit is removed one unit at a time, cycling over slots above 1. The index wraps at
        // arrayLen, so every slot can be lowered.
        if (tmp < 0)
        {                            // distribute error among
            index = 0;               // symbols with a frequency above 1
            while (tmp < 0)
            {
                if (freqArray[index] > 1)
                {
                    freqArray[index]--;
                    tmp++;
                }
                index++;
                if (index == arrayLen)
                    index = 0;
            }
        }

        // The header goes out through writeVarint, which ignores bitPos, so it must be written
        // while the output is still byte aligned.
        writeVarint(arrayLen);                      // write out number of symbols
        for (int i = 0; i < arrayLen; i++)     // write out counts
            writeVarint(freqArray[i]);

        // cumArray[i] is the sum of the frequencies below slot i, so frequencies {1,3,4} give
        // {0,1,4,8}.
        cumArray = new int[arrayLen+1];             // allocate cumul array
        cumArray[0] = 0;
        for (int i = 1; i < arrayLen; i++)     // fill in the cumul array [1..]
            cumArray[i] = cumArray[i-1] + freqArray[i-1];
        cumArray[arrayLen] = range;

        tmp = 0xFFFFFFFF;
        mask1 = tmp >>> (32-precision);        // set mask value
        _range = 1;
        // The first 64 bits of the stream are the start value of _low. The value count is in the
        // upper 32 bits and the encoded minimum in the lower 32, and decode() reads them back as
        // two 32-bit fields.
        _low = (long)valCount << 32;
        // Non-negative m becomes 10*m and negative m becomes 1-10*m. For example -3 gives 31 and 4
        // gives 40, and decode() negates when the last decimal digit is not zero.
        tmp = 10 * valMin;
        if (tmp < 0) tmp = 1-tmp;
        _low = _low | tmp;
        shiftCount = 0;

        for (int i = 0; i < valCount; i++) // main compression loop
        {
            // overflowMask is the int literal 0xE0000000 widened to long, so sign extension makes
            // it cover bits 29 through 63. While all of them would be set after the next shift,
            // escape symbols (slot 0) are written instead of a value, and both decoders skip slot
            // 0.
            while ((_low << (precision - shiftCount) & overflowMask) == overflowMask)
            {                 // check to see if buffer will overflow
                System.err.println("\nRangeCoder: Possible buffer overflow is corrected at value " + i + "\n");
                writeBits(_low, precision - shiftCount);  // if so write to stream top
                _low = (_low << (precision - shiftCount)) + (cumArray[0] * _range);
                _range = scaleTotal(_range, freqArray[0], mask1, shiftState);
                shiftCount = shiftState[0];
            }
            writeBits(_low, precision - shiftCount);
            _low = (_low << (precision - shiftCount)) + (cumArray[val[i]+1] * _range);
            _range = scaleTotal(_range, freqArray[val[i]+1], mask1, shiftState);
            shiftCount = shiftState[0];
        }

        // 24+24+16 bits flush all 64 bits still held in _low.
        writeBits(_low, 24);      // flush the remaining bits
        _low = _low << 24;
        writeBits(_low, 24);
        _low = _low << 24;
        writeBits(_low, 16);
        _low = _low << 16;

        if (valMin != 0)  // if base offset was not 0
            for (int i = 0; i < valCount; i++)
                val[i] += valMin;     // shift values back to original base
        // create a buffer with the correct size
        byte[] result = new byte[bytePos+1];
        System.arraycopy(outBuffer, 0, result, 0, result.length);
        return result;
    }

    /**
     * Writes little-endian groups of 7 bits. The last byte has the high bit set, and readVarint
     * stops at that byte, so 300 becomes 0x2C, 0x82. Only non-negative values end the loop, since
     * >> keeps a negative value negative.
     */
    private final void writeVarint(int val)
    {
        int val1 = val;
        do
        {
            int mask7 = val1 & 0x7F;
            val1 >>= 7;
            if (val1 == 0)
                mask7 |= 0x80;
            if (bytePos >= outBuffer.length) // expand output buffer?
            {
                byte[] newBuffer = new byte[outBuffer.length << 1];
                System.arraycopy(outBuffer, 0, newBuffer, 0, outBuffer.length);
                outBuffer = newBuffer;
            }
            outBuffer[bytePos++] = (byte)mask7;
        } while (val1 != 0);
    }

    private final int readVarint()
    {
        int  result = 0;
        int  shift    = 0;
        byte b;
        do
        {
            b = inBuffer[bytePos++];
            result |= (b & 0x7F) << shift;
            shift += 7;
        }
        while ((b & 0x80) == 0);
        return result;
    }

//------------------------ decoder ------------------------------------------

    /**
     * Reads the frequency table, the value count and the minimum value
     * from 'buffer' without decoding any values. The values themselves
     * can then be read with decodeSymbol().
     */
    public void decode(byte [] buffer, int symbolCount)
    {
        decode(buffer, symbolCount, null, null);
    }

    public void decode(byte [] buffer, int valCount, int [] values,
                       int [] out_symbolCount)
    {        // FIND CUMUL. FREQ. FOR CALC. RANGE
        int arrayLen;
        inBuffer = buffer;
        int symbol, tmp;
        bytePos = 0;
        bitPos = 0;
        arrayLen = readVarint();            // read size of freq table
        // every table entry takes at least one byte of the input
        if (arrayLen < 0 || arrayLen > buffer.length - bytePos)
            throw new IllegalArgumentException("Invalid frequency table size: " + arrayLen);
        alphabetSize = arrayLen;
        int sum = 0;
        freq = new int[arrayLen];          // allocate, fill arrayLen length arrays
        for (int i = 0; i < arrayLen; i++)
        {
            freq[i] = readVarint();
            // the encoder scales the frequencies to a total of at most 1 << 15
            if (freq[i] < 0 || freq[i] > (1 << 15) - sum)
                throw new IllegalArgumentException("Invalid frequency table");
            sum += freq[i];
        }

        // log_2(n) can be determined through bitshifting
        precision = 0;
        // precision is floor(log2(sum)), and the encoder makes sum exactly 1 << precision.
        while (sum > 1)
        {
            sum >>= 1;
            precision++;
        }

        tmp = 1 << precision;            // tmp is the power of two scaled total

        cumFreq = new int[arrayLen+1];     // allocate, fill arrayLen+1 length cumul. array
        cumFreq[0] = 0;
        for (int i = 1; i < arrayLen; i++) // fill in the cumul. freq. [1..]
            cumFreq[i]=cumFreq[i-1]+freq[i-1];
        cumFreq[arrayLen] = tmp;           // fill in upper limit

        // symbolOf maps each scaled position to its slot in one lookup, so frequencies {1,3,4}
        // give {0,1,1,1,2,2,2,2}.
        symbolOf = new int[tmp];
        for (int i = 0; i < arrayLen; i++) // {freq[0]=escapecode;freq[i >=1]=symbols}
            for (int j = cumFreq[i]; j < cumFreq[i+1] && j < tmp; j++)
                symbolOf[j] = i;           // decodes position to symbol

        tmp = 0xFFFFFFFF;
        mask = tmp >>> (32-precision);
        total = 1;
        shiftOut[0] = 0;
        shiftCount = 0;
        code = 0;            // code is the current value in the bit stream

        code = readBits(code, 32, inBuffer); // number of encoded values

        symbolCount = code;
        if( out_symbolCount != null )
        {
            out_symbolCount[0] = symbolCount;
        }

        code = 0;
        code = readBits(code, 32, inBuffer); // encoded minimum value

        minValue = code;
        // Reverses the encoder's mapping, so 31 gives -3 and 40 gives 4.
        if (minValue % 10 > 0) minValue = -minValue;
        minValue = minValue / 10;
        code = 0;

        if (values == null) return;

        valCount = 0;
        // Escape slots decode to minValue-1 and are skipped, so the loop runs until symbolCount
        // real values are stored. values must hold that many entries.
        while (valCount < symbolCount)    // symbol = value read from compressstream...
        {                            // freq[i] = frequency table...
            // This path keeps its shift in shiftOut, while decodeSymbol() uses the shiftCount
            // field.
            code = readBits(code, precision - shiftOut[0], buffer);
            tmp = code / total;
            code -= (total * cumFreq[symbolOf[tmp]]);
            total = scaleTotal(total, freq[symbolOf[tmp]], mask, shiftOut);
            symbol = symbolOf[tmp] + minValue - 1; // decode symbol
            if (symbol >= minValue)
                values[valCount++] = symbol;
        }
    }

    /**
     * Decompresses and returns the contents of the next block.
     * This is a "low-level" function if one is only interested in the
     * decoded values themselves, not the exact bitstream format of the
     * block. Use decode() to decode only the block's data frame.
     * 'inBuffer' should be set to the input buffer before calling
     * this method (this is done in decode()). This method also depends
     * on 'precision', 'total', 'shiftCount', 'mask', 'code', 'minValue',
     * 'cumFreq', 'freq' and 'symbolOf'
     */
    public final int decodeSymbol()
    {
        int tmp, symbol;
        int total2;
        do
        {
            code = readBits(code, precision - shiftCount, inBuffer);
            tmp = code / total;
            code -= (total * cumFreq[symbol = symbolOf[tmp]]);
            total2 = total * freq[symbol];
            // scale
            if ((total2 >> shiftCount) <= mask)
            {         // shift freqs up
                while ( shiftCount >= 0 )
                    if ((total2 >> --shiftCount) > mask)
                        break;
                total = total2 >> ++shiftCount;
            }
            else
            {                              // shift freqs down
                total = total2 >> shiftCount;
                while (total > mask)
                {
                    total >>= 1; shiftCount++;
                }
            }
        } while (symbol < 1);
        return symbol + minValue - 1;
    }

//------------------------public methods -----------------------------------

    /** Returns the number of values encoded in this block (if block has
        been decoded). */
    public int getSymbolCount() { return symbolCount; }
    /** Returns the number of values in the buffer (if block has been encoded). */
    public int getCount() { return buffer.size; }
    /** Returns the values buffered for encoding. */
    public int[] getFrequencies() { return buffer.toArray(); }
    /** Returns the minimum value of the encoded or decoded block. */
    public int getMin() { return minValue; }
    /** Returns the minimum value plus the size of the frequency table. */
    public int getMax() { return minValue + alphabetSize; }
    /** Returns the number of values in the buffer. */
    public int getSize() { return buffer.size; }

    /**
     * masks[k][l] has l one-bits just below the top k bits, so masks[3][10] = 0x1FF80000.
     * byteOffsets[k][l] counts the extra bytes reached by l bits starting at bit k: [3][10] = 1
     * and [7][10] = 2.
     */
    static
    {
        int [] pow2 = {0xFFFFFFFF, 0x7FFFFFFF, 0x3FFFFFFF, 0x1FFFFFFF,
                       0xFFFFFFF, 0x7FFFFFF, 0x3FFFFFF, 0x1FFFFFF};
        for (int k = 0; k < 8; k++)
            for (int l = 0; l < 32; l++)
            {
                masks[k][l] = pow2[k];
                masks[k][l] >>= 32-k-l;
                masks[k][l] <<= 32-k-l;
            }
        for (int k = 0; k < 8; k++)
            for (int l = 0; l < 64; l++)
            {
                byteOffsets[k][l] = l / 8;
                if ((k + l % 8) > 7)
                    byteOffsets[k][l]++;
            }
    }
}
