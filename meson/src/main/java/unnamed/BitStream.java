package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

/**
 * The bitstream object written by the encoder algorithms.
 * <p>
 * Values are range coded with an adaptive model and packed into 32 bit
 * words, least significant bit first.
 */

public class BitStream
{
    /** Print the bits spent on each compressed write **/
    private boolean debug = false;

    /** used to collect per-context statistics of the bits spent **/
    public static boolean collectStats = true;
    /**
     * These are indexed by context, clamped to 255. They exist only if collectStats was true at
     * construction, so printStats and the write methods need that.
     */
    private int[] symbolCounts;
    private int[] symbolBits;
    /** static array to collect total statistics **/
    private static int[] totalSymbolCounts = new int[256];
    /**
     * The totals are shared by every BitStream and keep adding up until printTotalStats clears
     * them.
     */
    private static int[] totalSymbolBits = new int[256];

    /** The initial capacity of the word array **/
    private final int initialCapacity = 9208;
    private AdaptiveModel model = new AdaptiveModel(); // adaptive frequency model
    // The encoder variables
    private int high = 65535; // the largest number that fits in 2 bytes
    /**
     * low and high bound the coder interval and always stay within 16 bits, 0 to 65535. They start
     * out spanning the whole range.
     */
    private int  low;
    /**
     * This counts opposite bits owed after the next settled bit. It rises each time the interval
     * straddles the midpoint without settling its top bit.
     */
    private int  pendingBits; // number of pending bits
    private boolean written; // has anything been written
    
/*------------------------------------------------------------------------*/
    /**
     * The backing word buffer
     */
    public int[] words = new int[initialCapacity];
    /** number of 32 bit words used */
    public int wordCount;
    
    /**
     * Bits are built up here and copied into words only when all 32 are filled, so words holds
     * exactly wordCount completed words.
     */
    private int currentWord; // the current word we are writing to
    private int nextWord; // the word following the current one
    private int bitPos; // bit pointer in little endian format

/*------------------------------------------------------------------------*/    
    /** Constructor **/
    public BitStream () 
    {
        written = false;
        
        if (collectStats) {        
            symbolCounts = new int[256];
            symbolBits = new int[256];         
        }
    }

    /** dump the contents of the word buffer */
    public void dump()
    {
        // Prints wordCount + 1 entries of words, each padded to 8 hex digits. currentWord is not
        // among them.
        for (int i = 0; i < wordCount+1; i++) {
            String hexStr = Integer.toHexString(words[i]);
            System.out.print (i + ": ");
            for (int j = 0; j < 8 - hexStr.length(); j++) {
              System.out.print ("0");                     
            }
            System.out.println(hexStr);
        } 
    }

    /**
     * Show a summary of the statistics of this BitStream by distinct
     * bit width (these indicate the data types being encoded)
     */
    public void printStats()
    {
        System.out.println("************** Bit Stream Statistics **********************");
        for (int i = 0; i < 256; ++i) {
            if (symbolCounts[i] > 0) {
                // Example: 10 values costing 45 bits give 4.5 bits per value, shown as 5 bytes
                // because 5.625 is truncated.
                float bpv = (float)symbolBits[i] / (float)symbolCounts[i];
                System.out.println("" + i + ": " + symbolCounts[i] + " " + bpv + " bpv (" + (int)(symbolCounts[i] * bpv / 8f) + " bytes)");
            }
        }  
        System.out.println("***********************************************************");     
    }
    
    /**
     * Show a summary of the static total by distinct bit width (these <br>
     * indicate the data types being encoded). Statistics are reset to <br>
     * zero after they are printed
     */
    public static void printTotalStats()
    {
        if (!collectStats)
            return;
        System.out.println("************** Total Bit Stream Statistics ****************");
        
        for (int i = 0; i < 256; ++i) {
            if (totalSymbolCounts[i] > 0) {
                float bpv = (float)totalSymbolBits[i] / (float)totalSymbolCounts[i];
                System.out.println("" + i + ": " + totalSymbolCounts[i] + " " + bpv + " bpv (" + (int)(totalSymbolCounts[i] * bpv / 8f) + " bytes)");
                // Only slots with a count are cleared. That is enough, because both totals are
                // raised together, so an empty slot already holds zero bits.
                totalSymbolCounts[i] = 0;
                totalSymbolBits[i] = 0;
            }
        }
        
        System.out.println("***********************************************************");
    }
    /**
     * Copy the written words into a little endian byte array
     *
     * @return byte[] - the written words as bytes
     */
    public byte[] toBytes() 
    {       
        // Only completed words are copied, low byte first, so 0x12345678 gives 78 56 34 12. The
        // partly filled currentWord is left out, and the two extra bytes stay zero.
        byte[] buf = new byte[ (wordCount * 4) + 2];
        int ptr = 0;
        for (int i=0; i < wordCount; i++) {
            buf[ptr++] = (byte)(words[i] & 0xff);
            buf[ptr++] = (byte)((words[i] >>> 8) & 0xff);
            buf[ptr++] = (byte)((words[i] >>> 16)  & 0xff);
            buf[ptr++] = (byte)((words[i] >>> 24) & 0xff);
        }
        
        return buf;
    }


    /**
     * Get a copy of the backing array.
     * 
     * @return a copy of the used part of the backing array
     */
    public int[] getWords() 
    {
       // Copies wordCount + 2 entries, which ensureCapacity keeps within words.length. The last
       // two are whatever the buffer holds past the completed words.
       int buf[] = new int[wordCount+2];
       System.arraycopy( words, 0, buf, 0, buf.length );
       return buf;
    }
    
/*------------------------------------------------------------------------*/    
    /**
     * @return number of bits written so far
     */
    private final int bitPosition() 
    {
        // Example: 3 full words with bitPos 5 give 3 * 32 + 5 = 101.
        return (wordCount<<5)+bitPos;
    }
    
    /** align to next byte boundary */
    public void alignToWord() 
    {
        // This is the number of bits up to the next multiple of 8: 13 bits written gives a pad of
        // 3, and 16 gives 0. The skipped bits are not cleared.
        int pad = (8-(getBitCount()&7)) &7;
        bitPos += pad;
        // A pad can complete the current word, just as writeBit can.
        if (bitPos >= 32) {
            bitPos -= 32;
            flushWord();
        }
    }
    
    /** Add a Byte to the BitStream **/
    public void writeByte(int val) 
    {
        val = reverseByte(val);
        int i = 0;
        // Context 0 has no adaptive table: total is 256 and each value gets a slot of width 1, so
        // every byte narrows the interval by exactly 1/256.
        encodeSymbol(CodecConstants.ESCAPE_SYMBOL, val);
    }
    
    /** Add a Short to the BitStream **/
    public void writeShort(int s) 
    {
        // Low byte first. writeInt splits into shorts the same way, so 0x12345678 goes in as 78,
        // 56, 34, 12, each byte passed through reverseByte.
        writeByte( 0xFF & s);
        writeByte( 0xFF & (s>>8) );                        
    }
    
    /** Add an Integer to the BitStream **/
    public void writeInt(int i) 
    {
        writeShort(0xFFFF & i);
        writeShort(0xFFFF & (i>>16) );
    }
    
    /**
    * encode a symbol
    * @param context the model context to use
    * @param symbol is the symbol that needs to be encoded
    * @return true if the escape symbol was encoded instead
    */
    private final boolean encodeSymbol (int context, int symbol) 
    {
        // Index 0 is reserved for the escape, so value v is coded as v + 1.
        symbol++;
        int s = symbol;
        boolean escapeInsert = false;
         int total = 0;
         int cumFreq = 0;
         int freq = 0;        

        
        total = model.getTotal(context);
        cumFreq = model.getCumulativeFreq(context, symbol);
        freq = model.getFrequency(context, symbol);
        
        // An unseen value (frequency 0) is replaced by the escape. In a brand new context the
        // model gives total 1, cumulative 0 and escape frequency 1, so that escape narrows nothing
        // and costs no bits.
        if (0 == freq)
        {
            symbol = 0;
            cumFreq = model.getCumulativeFreq(context, symbol);
            freq = model.getFrequency(context, symbol);
        }
        
        if (0 == symbol)
        {
            escapeInsert = true;
        }                
        
        // Narrows the interval to this symbol's share. Example: low 0, high 65535, cumFreq 2, freq
        // 1, total 4 gives high 49151 and low 32768. Rescaling keeps totals small enough that
        // range * total fits in an int.
        int range = high + 1 - low;
        high = low - 1 + range * (cumFreq+freq) / total;               
        low += range * cumFreq / total;  

        // The interval above was computed from the counts as they stood before this update.
        model.addSymbol(context, symbol);       
        
        // Once the loop condition holds, this is the top bit that low and high share.
        int bit = low >>> 15;
        int topBit = high & CodecConstants.TOP_BIT;
        int lowBit = low & CodecConstants.TOP_BIT;        
                
        /* write out bits */
        while ((high & CodecConstants.TOP_BIT) == (low & CodecConstants.TOP_BIT))
        {
            // While both ends agree in the top bit, that bit is final. Emit it, then any owed
            // opposite bits, and shift both ends left: high takes in a 1 and low a 0.
            high &= ~CodecConstants.TOP_BIT;
            high += high + 1;
            writeBit(bit);
            while (this.pendingBits > 0) {
                pendingBits--;
                writeBit((~bit) & 1);
            }                
            
            low &= ~CodecConstants.TOP_BIT;
            low += low;
            bit = low >>> 15;
        }  

        // Straddle case, with high 10... and low 01.... Drop the second bit from both and owe one
        // more opposite bit. Example: low 0x4000 and high 0xBFFF become 0x0000 and 0xFFFF.
        while ((0 == (high & CodecConstants.SECOND_BIT)) && (CodecConstants.SECOND_BIT == (low & CodecConstants.SECOND_BIT)))
        {
            high &= ~CodecConstants.TOP_BIT;
            high <<= 1;
            low <<= 1;
            high |= CodecConstants.TOP_BIT;
            high |= 1;
            low &= ~CodecConstants.TOP_BIT;
            pendingBits++;
        }
        return escapeInsert;        
    }
    
    /**
     * return the reverse of the LSB first byte.
     */
    private final int reverseByte(int val) 
    {
        // Each nibble is looked up in NIBBLE_REVERSE, and the two nibbles trade places.
        return (CodecConstants.NIBBLE_REVERSE[val&0xf]<<4)|(CodecConstants.NIBBLE_REVERSE[(val>>4)&0xf]);
    }
    
    /** 
     * Add one bit to the bitstream and extend it as required 
     * @param bitVal - the bit to put at the end of the bit array
     **/
    private final void writeBit (int bitVal) 
    {
        // The slot is cleared before it is set, so stale bits in currentWord are overwritten. Bit
        // 0 is filled first.
        bitVal &= 1;
        // set the bit position in the word
        currentWord &= ~(1<<bitPos);
        currentWord |= (bitVal<<bitPos);
        // incrememnt the bit position counter
        ++bitPos;
        if (bitPos >= 32) {
            bitPos -= 32;
            flushWord();
        }
    }

    /**
     * Add an arithmetic encoded int to the BitStream
     * @param context - the model context
     * @param val - the integer to encode
     */
    public void writeCompressedU32(int context, int val) 
    {
        // The bits spent on this call are bitPosition() afterwards minus startBits.
        int startBits = bitPosition();
        written = true;
        boolean oob = false;
        // Context 0 and contexts from SPECIAL_LIMIT up bypass the model: the value goes out as
        // four raw bytes, 32 bits.
        if (context == 0 || context >= CodecConstants.SPECIAL_LIMIT) {
          writeInt(val);
        } else {        
            // Contexts from MAX_SYMBOLS to below SPECIAL_LIMIT are coded uniformly over context -
            // MAX_SYMBOLS values. Lower contexts are adaptive and return true when val was
            // escaped.
            oob =encodeSymbol(context, val);    
            // After an escape the raw value follows, then val + 1 joins the model so its next
            // occurrence is coded adaptively. Values of 65534 and up are never added and always
            // escape.
            if (oob) {     
              writeInt(val);
              model.addSymbol(context, val+1);
            }
        }        
  
        if (debug)
          System.out.println("--- WriteCompressedU32(" +context + "," + val + ") " + (bitPosition()-startBits) + " bits");
        
        if (collectStats) {            	  
            // Contexts above 255 share the last statistics slot.
            if (context > 255)
                context = 255;
            recordStats(context, startBits);
        }
    }

    /**
     * Add an arithmetic encoded short to the BitStream
     * @param context - the model context
     * @param val - the short to encode
     */
    public void writeCompressedU16(int context, int val) 
    {
        int startBits = bitPosition();
        written = true;
        boolean oob = false;
        // Same scheme as writeCompressedU32, but the raw form is two bytes.
        if (context == 0 || context >= CodecConstants.SPECIAL_LIMIT) {
          writeShort(val );
        } else {                
            oob = encodeSymbol(context, val);    
            if (oob) {
              writeShort(val);
              model.addSymbol(context, val+1);
            }
        }

        
        if (debug)
          System.out.println("--- WriteCompressedU16(" + context + "," + val + ") " + (bitPosition()-startBits) + " bits");
        
        if (collectStats) {            	  
            if (context > 255)
                context = 255;
            recordStats(context, startBits);
        }
    }
    
    /**
     * Record the bits spent on a context in this stream's
     * and in the total statistics
     */
    private final void recordStats(int context, int startBits) 
    {        
        symbolCounts[context]++;
        symbolBits[context] += bitPosition() - startBits;
        // now connect this infor to the total totals
        totalSymbolCounts[context]++;
        totalSymbolBits[context] += bitPosition()-startBits;       
    }
    
    /**
     * Add a U8 (unsigned) to the BitStream using arithmetic encoding
     * @param context - the model context
     * @param val - the byte to encode
     */
    public void writeCompressedU8(int context, int val) 
    {
        int startBits = bitPosition();
        written = true;
        boolean oob = false;
        // Same scheme as writeCompressedU32, but the raw form is a single byte.
        if (context == 0 || context >= CodecConstants.SPECIAL_LIMIT) {          
          writeByte(val);
        } else {                
            oob = encodeSymbol(context, val);    
            if (oob) {
              writeByte(val);
              model.addSymbol(context, val+1);
            }
        }
        
        if (debug)
            System.out.println("--- WriteCompressedU8(" + context + "," + val + ") " + (bitPosition()- startBits) + " bits");
        
        if (collectStats) {            	  
            if (context > 255)
                context = 255;
            recordStats(context, startBits);
        }
    }

    /** move the words around  and set the next/current words to the right values*/
    private final void flushWord() 
    {
        // ensureCapacity has to run before words[wordCount + 1] is read, since that read needs a
        // length of at least wordCount + 2.
        ++wordCount;
        ensureCapacity();
        words[wordCount - 1] = currentWord;        
        currentWord = nextWord;
        nextWord = words[wordCount+1];
    }
    
    /** 
     * Grow the capacity of the BitStream if needed.
     */
    private final void ensureCapacity() 
    {
        // Grows to initialCapacity words beyond the required wordCount + 2.
        if ((wordCount+2) > words.length)
            growBuffer(wordCount + 2 + initialCapacity);

    }
    
    /**
     * Resize the words array, keeping its contents
     * @param newSize array size to change to
     */
    private final void growBuffer(int newSize) 
    {
        if (null != words) {
            int[] temp = words;
            words = new int[newSize];
            for (int i=0; i < temp.length; i++)
                words[i] = temp[i];
        } else {
            /* initialize the words */
            words = new int[newSize];
        }
    }
    
    /**
     * @return the number of bits held in the BitStream
     */
    public final int getBitCount() 
    {
        return ((wordCount<<5)+bitPos);
    }

    public static void main(String[] args) 
    {

        final int BITCONTEXT=2;
        BitStream b = new BitStream();
        /* precise test */
        int iters = 10000;
        
        for (int i=0;i<iters;i++) {
                b.writeCompressedU32(BITCONTEXT, 0);
        }
        for (int i=0;i<iters;i++) {
                b.writeCompressedU32(BITCONTEXT, 1);
        }
        
        b.writeInt(0);
        b.writeInt(0);
        
        // Bits in completed words divided by 2 * iters. The count includes the 64 bits of the two
        // trailing writeInt(0) calls.
        System.out.println("Encoding 1 :" + b.wordCount*32. /2/iters+" bits/value");

        b = new BitStream();        
        for(int i=0;i<iters;i++) {
                b.writeCompressedU32(BITCONTEXT, 0);
                b.writeCompressedU32(BITCONTEXT, 1);
        }

        b.writeInt(0);
        b.writeInt(0);
        System.out.println("Encoding 2 :" + b.wordCount*32./2/iters+" bits/value");

        b = new BitStream();        
        for(int i=0;i<iters;i++) {
                b.writeCompressedU32(BITCONTEXT, 7);
                b.writeCompressedU32(BITCONTEXT, 7);
        }

        b.writeInt(0);
        b.writeInt(0);
        System.out.println("Encoding 3 :" + b.wordCount*32./2/iters+" bits/value");
        
        b = new BitStream();
        Random r = new Random();

        for(int i=0;i<iters;i++) {
            if (r.nextBoolean())
                b.writeCompressedU32(BITCONTEXT, 0);
            else
                b.writeCompressedU32(BITCONTEXT, 1);
        }
        
        b.writeInt(0);
        b.writeInt(0);
        System.out.println("Encoding 4 :" + b.wordCount*32./iters+" bits/value");
        try {
        // Needs a file path in args[0]. Without it, the exception lands in the catch below and is
        // printed.
        FileInputStream fis = new FileInputStream(args[0]);
        long len = new File(args[0]).length();
        System.out.println("Original length="+len);
        byte[] buf = new byte[(int)len];
        try {
            fis.read(buf);
        } finally {
            fis.close();
        }
        for (int i=0;i<len;i++) {
            byte by =buf[i];
            if (i%2==0) {
                // Keeps the top five bits of each byte and alternates contexts 1 and 2 by
                // position. b still holds the output of encoding 4.
                b.writeCompressedU32(1, by&0xf8);
            }
            else {
                b.writeCompressedU32(2, by&0xf8);
            }
       }      
       // Bytes in completed words, four per word.
       System.out.println("Encoded length="+(b.wordCount<<2));
       System.out.println("Encoding 5 :" + b.wordCount*32./(float)len+" bits/value");
        }
        catch (Exception e) {
         e.printStackTrace();
        }
    }

    private static final double LOG2 = Math.log(2);
    private static float[] log2Table = new float[10];
    
    static {
    	// Index 0 stays 0. Entry i holds log2(i/9): 9 gives 0, and 1 gives about -3.17.
    	for (int i=1;i<10;i++)
    		log2Table[i] = (float)log2(((float)i)/9);
    }
    public static double log2 (double val) {
        return Math.log(val)/LOG2;
    }
}
