/*
 * Reads bytes, fixed-width integers, floats and context-coded values from a packed word buffer
 * using adaptive arithmetic decoding. A load method must run first to fill buffer and set the word
 * window. Every read then goes through decodeCompressedValue, which peeks 16 bits, picks a symbol
 * from the shared AdaptiveModel's frequencies, narrows the [low, range] interval and moves the bit
 * cursor past the bits that narrowing settled. The readCompressed methods add a layer on top: a
 * value already seen under a context decodes as one symbol, while an unseen one is read raw and
 * then registered. Because of this, the model's state depends on the exact order of all earlier
 * reads.
 */
package unnamed;

public class CompressedBitReader {
    private boolean debug = false;

    /**
     * Frequencies shared by every decode call; each decoded symbol updates them.
     */
    private AdaptiveModel model = new AdaptiveModel();
    /**
     * Upper end of the 16-bit coding interval; with low it gives a width of range - low + 1.
     */
    private int range = 65535;
    private int low;
    /**
     * Deferred bits: skipped while peeking, and added to the consumed count once a top bit of the
     * interval settles.
     */
    private int bitsPending;
    private int window;
    private int buffer[];
    /**
     * currentWord is buffer[wordIndex] and nextWord the word after it, so a read that straddles a
     * word boundary can take bits from both.
     */
    private int wordIndex, currentWord, nextWord;
    /**
     * Bits of currentWord already consumed, counted from the least significant end and kept in
     * 0..31.
     */
    private int bitOffset;
    /**
     * maskTable[n] keeps the low 16 - n bits. shiftTable maps the XOR of two top nibbles to how
     * many leading bits they share: XOR 0 gives 4, XOR 3 gives 2, and XOR 8 or more gives 0.
     */
    private static final int[] maskTable = {65535, 32767, 16383, 8191, 4095};
    private static final int[] shiftTable = {4, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Decodes one symbol from the escape context, subtracts one and passes the result through
     * reverseByte, so symbol s yields reverseByte(s - 1).
     */
    public int readByte() {
        int myByte = 0;
        myByte = decodeCompressedValue(CodecConstants.ESCAPE_SYMBOL) - 1;
        return reverseByte(myByte);
    }

    public int readUInt16() {
        // The left operand is evaluated first, so the first byte read becomes the low byte: 0x34
        // then 0x12 give 0x1234.
        return readByte() | readByte() << 8;
    }

    public int readUInt32() {
        return readUInt16() | readUInt16() << 16;
    }

    public long readUInt64() {
        // The low half is masked so that a word such as 0x80000000 does not sign-extend ones into
        // the upper 32 bits.
        return ((long) readUInt32() & 0xFFFFFFFFL) | ((long) readUInt32() << 32);
    }

    public int readInt32() {
        return readUInt32();
    }

    public float readFloat() {
        return Float.intBitsToFloat(readUInt32());
    }

    /**
     * The escape context and contexts at or above SPECIAL_LIMIT read raw bits. Other contexts
     * decode one symbol. A nonzero symbol is the stored value plus one. Zero means the value is
     * unseen, so it is read raw and value + 1 is added to that context. Example: the first read of
     * 7 stores 8, and a later decode of 8 returns 7.
     */
    public int readCompressedU32(int sym) {
        int value = 0;
        if ((sym == CodecConstants.ESCAPE_SYMBOL) || (sym >= CodecConstants.SPECIAL_LIMIT)) {
            value = readUInt32();
        } else if ((value = decodeCompressedValue(sym)) != 0) {
            value--;
        } else {
            value = readUInt32();
            model.addSymbol(sym, value + 1);
        }
        if (debug) {
            System.out.println("--- ReadCompressedU32(" + sym + ") returns " + value);
        }
        return value;
    }

    public int readCompressedU16(int sym) {
        int value = 0;
        // Here context 0 selects the raw path; otherwise the rules match readCompressedU32, with
        // 16 raw bits.
        if ((sym == 0) || (sym >= CodecConstants.SPECIAL_LIMIT)) {
            value = readUInt16();
        } else if ((value = decodeCompressedValue(sym)) != 0) {
            value--;
        } else {
            value = readUInt16();
            model.addSymbol(sym, value + 1);
        }
        if (debug) {
            System.out.println("--- ReadCompressedU16(" + sym + ") returns " + value);
        }
        return value;
    }

    public int readCompressedU8(int sym) {
        int value = 0;
        if ((sym == 0) || (sym >= CodecConstants.SPECIAL_LIMIT)) {
            value = readByte();
        } else if ((value = decodeCompressedValue(sym)) != 0) {
            value--;
        } else {
            value = readByte();
            model.addSymbol(sym, value + 1);
        }
        if (debug) {
            System.out.println("--- ReadCompressedU8(" + sym + ") returns " + value);
        }
        return value;
    }

    /**
     * Copies count words into a new array, so later changes to data do not reach the decoder, then
     * rewinds to bit 0.
     */
    public void loadIntArray(int[] data, int offset, int count) {
        buffer = new int[count];
        System.arraycopy(data, offset, buffer, 0, count);
        wordIndex = 0;
        bitOffset = 0;
        reloadWindow();
    }

    public void loadByteArray(byte[] buf, int byteOffset, int byteCount) {
        // Rounds up so a partial last word still gets a slot: 5 bytes need 2 words.
        int intCount = byteCount / 4;
        if (byteCount % 4 != 0) {
            intCount++;
        }
        buffer = new int[intCount];
        int tmp = 0, pos = 0, k = 0;
        for (int i = byteOffset; i < byteCount + byteOffset; i++) {
            int curr = buf[i] & 0xFF;
            // Packs little-endian: the byte at step i lands at bits 8*(i%4), so bytes 01 02 03 04
            // become 0x04030201.
            tmp |= curr << k;
            k += 8;
            if (k == 32) {
                buffer[pos++] = tmp;
                tmp = 0;
                k = 0;
            }
        }
        // keep the trailing bytes of an incomplete last word
        if (k != 0) {
            buffer[pos] = tmp;
        }
        wordIndex = 0;
        bitOffset = 0;
        reloadWindow();
    }

    /**
     * Maps each nibble through NIBBLE_REVERSE and swaps their places, so the low nibble's entry
     * becomes the high nibble; only the low 8 bits of x are used.
     */
    private final int reverseByte(int x) {
        return CodecConstants.NIBBLE_REVERSE[x & 0xF] << 4 | CodecConstants.NIBBLE_REVERSE[x >> 4 & 0xF];
    }

    // Adaptive arithmetic decoding of one symbol
    private final int decodeCompressedValue(int alphabetSize) {
        int position = 0;
        int sum = 1 + range - low;
        int alphabet = 0;
        int value = 0;
        int denominator = 0;
        int scale = 0;
        int rightEnd = 0;
        int leftEnd = 0;
        int mask = 0;
        int outRange = 0;
        int outLow = 0;
        // Peeks without consuming: save the cursor, take one bit, skip bitsPending deferred bits,
        // take 15 more, then seek back.
        position = getBitPosition();
        window = readBit();
        bitOffset += bitsPending;
        while (bitOffset >= 32) {
            bitOffset -= 32;
            advanceWord();
        }
        int bits16 = 0;
        bits16 = readBits15();

        window = window << 15;
        window = window | bits16;
        seekBit(position);
        // adaptive model decoding
        denominator = model.getTotal(alphabetSize); // total frequencies
        // Scales window's place within the interval to a cumulative count; window = low + sum - 1
        // gives denominator - 1.
        scale = (denominator * (1 + window - low) - 1) / sum;
        alphabet = model.findSymbol(alphabetSize, scale);
        int x = model.getCumulativeFreq(alphabetSize, alphabet);
        value = model.getFrequency(alphabetSize, alphabet);
        // The new interval is the symbol's slice of the old one, from cumulative x to x + value
        // out of denominator. These counts must be read before addSymbol changes them.
        rightEnd = low - 1 + sum * (x + value) / denominator;
        leftEnd = low + sum * x / denominator;
        model.addSymbol(alphabetSize, alphabet);
        // Shifts out the leading bits that low and high share among their top 4, refilling high
        // with ones. Example: tops 0101 and 0110 XOR to 0011, so 2 bits go.
        mask = shiftTable[(leftEnd >>> 12 ^ rightEnd >>> 12) & 0xF];
        outLow = leftEnd & maskTable[mask];
        outRange = rightEnd & maskTable[mask];
        outLow <<= mask;
        outRange <<= mask;
        outRange |= (1 << mask) - 1;
        leftEnd = outLow & CodecConstants.TOP_BIT;
        rightEnd = outRange & CodecConstants.TOP_BIT;

        // Keeps shifting single bits while the top bits still match; each shift is one more bit
        // consumed.
        while ((leftEnd | rightEnd) == 0 || leftEnd == CodecConstants.TOP_BIT && rightEnd == CodecConstants.TOP_BIT) {
            outLow = CodecConstants.LOWER_MASK & outLow;
            outRange = CodecConstants.LOWER_MASK & outRange;
            outLow <<= 1;
            outRange <<= 1;
            outRange |= 1;
            leftEnd = outLow & CodecConstants.TOP_BIT;
            rightEnd = outRange & CodecConstants.TOP_BIT;
            mask++;
        }
        int endL = leftEnd;
        int endR = rightEnd;
        // Deferred bits count as consumed only once at least one top bit has settled.
        if (mask > 0) {
            mask += bitsPending;
            bitsPending = 0;
        }
        leftEnd = outLow & CodecConstants.SECOND_BIT;
        rightEnd = outRange & CodecConstants.SECOND_BIT;
        int k = 0;
        // While low has SECOND_BIT set and high has it clear, that bit is dropped from both and
        // counted in k, deferring it through bitsPending.
        while (leftEnd == 16384 && rightEnd == 0) {
            outLow &= CodecConstants.MASK_14;
            outRange &= CodecConstants.MASK_14;
            outLow += outLow;
            outRange += outRange;
            outRange |= 1;
            leftEnd = outLow & CodecConstants.SECOND_BIT;
            rightEnd = outRange & CodecConstants.SECOND_BIT;
            k++;
        }
        bitsPending += k;
        outLow |= endL;
        outRange |= endR;
        low = outLow;
        range = outRange;
        // Consumes the settled bits, loading the next word at each 32-bit boundary.
        bitOffset += mask;
        while (bitOffset >= 32) {
            bitOffset -= 32;
            advanceWord();
        }
        return alphabet;
    }

    /**
     * Absolute bit index: word 2 at offset 6 gives 70. seekBit reverses this.
     */
    private final int getBitPosition() {
        return (wordIndex << 5) + bitOffset;
    }

    private final int readBit() {
        int bit = 0;
        bit = (currentWord >>> bitOffset) & 1;
        bitOffset++;
        if (bitOffset >= 32) {
            bitOffset -= 32;
            advanceWord();
        }
        return bit;
    }

    private final int readBits15() {
        int next15 = 0;
        next15 = currentWord >>> bitOffset;
        // Beyond offset 17 fewer than 15 bits remain, so the rest come from nextWord; offset 20
        // leaves 12, and 3 come from nextWord.
        if (bitOffset > 17) next15 |= nextWord << (32 - bitOffset);
        // Doubling shifts left by one; the low 16 bits are then rebuilt from four nibbles in
        // reverse order, each mapped through NIBBLE_REVERSE.
        next15 += next15;
        next15 = CodecConstants.NIBBLE_REVERSE[next15 >> 12 & 0xF] | CodecConstants.NIBBLE_REVERSE[next15 >> 8 & 0xF] << 4 | CodecConstants.NIBBLE_REVERSE[next15 >> 4 & 0xF] << 8 | CodecConstants.NIBBLE_REVERSE[next15 & 0xF] << 12;
        bitOffset += 15;
        if (bitOffset >= 32) {
            bitOffset -= 32;
            advanceWord();
        }
        return next15;
    }

    /**
     * nextWord becomes 0 past the buffer end. Moving wordIndex itself past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private final void advanceWord() {
        wordIndex++;
        currentWord = buffer[wordIndex];
        if (buffer.length > (wordIndex + 1)) {
            nextWord = buffer[wordIndex + 1];
        } else nextWord = 0;
    }

    private final void seekBit(int target) {
        wordIndex = target >> 5;
        bitOffset = target & 31;
        reloadWindow();
    }

    /**
     * When wordIndex is the last word, nextWord keeps its earlier value.
     */
    private final void reloadWindow() {
        currentWord = buffer[wordIndex];
        if (buffer.length > (wordIndex + 1)) {
            this.nextWord = buffer[wordIndex + 1];
        }
    }

    /**
     * Zero-pads each word to 8 hex digits, so 255 prints as 000000ff.
     */
    public void dumpHex() {
        for (int k = 0; k < buffer.length; k++) {
            String pad = Integer.toHexString(buffer[k]);
            System.out.print(k + ": ");
            for (int j = 0; j < 8 - pad.length(); j++) System.out.print("0");
            System.out.println(pad);
        }
    }

}
