package unnamed;

import java.util.Arrays;

/**
 * Decodes run-length coded blocks from a length decoder and a value decoder
 */
public class BlockDecoder
{  

    /** static codes - all values are negative since symbols cannot be negative
                   if symbol found is not one of these codes, then its is a real value */
    public static int END_CODE = -1;

    /** static codes - all values are negative since symbols cannot be negative
                   if symbol found is not one of these codes, then its is a real value */
    public static int ERROR_CODE = -2;

    /** static codes - all values are negative since symbols cannot be negative
                   if symbol found is not one of these codes, then its is a real value */
    public static int SKIP_CODE = -3;

    /** static codes - all values are negative since symbols cannot be negative
                   if symbol found is not one of these codes, then its is a real value */
    public static int ESCAPE_CODE = -4;
       
    /**
     * width * height is the number of positions decoded.
     */
    private int width;
    private int height;
    private boolean clearDest; // zero the destination before decoding
    
    private RangeCoder lengthDecoder;
    private RangeCoder valueDecoder;

    /** Constructor **/ 
    public BlockDecoder( int width, int height, RangeCoder lengthDecoder, RangeCoder valueDecoder, boolean clearDest, int scale ) 
    {
        this.width = width;
        this.height = height;
        this.lengthDecoder = lengthDecoder;
        this.valueDecoder = valueDecoder;
        this.clearDest = clearDest;
        this.scale = scale;
    }

    /** limit a decoded run so that it stays between offset and limit */
    private static int runLength(int rl, int offset, int limit)
    {
        // Negative codes clamp to 0, and a run never passes limit. Example: rl 10 at offset 95
        // with limit 100 gives 5.
        return Math.max(0, Math.min(rl, limit - offset));
    }

    /**
     * Reads alternating lengths, as RunLengthEncoder writes them: first a count of values taken
     * from valueDecoder, then a count of positions skipped. Skipped positions keep their old
     * content unless clearDest zeroed dest.
     */
    public void decode(int[] dest)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        if (this.clearDest) {
            // Clears all of dest, even past width * height.
            Arrays.fill(dest, 0);
        }
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            // The run is bounded by dest.length as well as len, so a short dest cuts the run
            // instead of overflowing.
            rl = runLength(rl, offset, Math.min(len, dest.length));
            for (int j = 0; j < rl; j++) {                    
                dest[offset+j]= this.valueDecoder.decodeSymbol();                    
            }
            
           int remainder = offset+rl;
            
            // A run that reaches len ends decoding without reading a skip length.
            if (remainder >= len) {                
                return;
            }
            
            rl = 0;
            
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            // A negative skip, or one reaching or passing the end, stops decoding. Positions from
            // remainder on stay as they are.
            if (rl < 0 || rl >= len - remainder) {
                return;
            }
            
            offset = remainder + rl;
        } while (offset < len);
    }
    
    public void decodeScaled(int[] dest, float [] scales)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        if (this.clearDest) {
            Arrays.fill(dest, 0);
        }
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            rl = runLength(rl, offset, Math.min(len, Math.min(dest.length, scales.length)));
            for (int j = 0; j < rl; j++) {                    
                // scales is indexed by position, and the product is truncated toward zero to an
                // int.
                dest[offset+j]= (int)(this.valueDecoder.decodeSymbol() * scales[offset+j] );                    
            }
            
           int remainder = offset+rl;
            
            if (remainder >= len) {                
                return;
            }
            
            rl = 0;
            
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            if (rl < 0 || rl >= len - remainder) {
                return;
            }
            
            offset = remainder + rl;
        } while (offset < len);
    }
        
    /** shift and reduce up to the number of decoded bytes */
    public int decodeShift(int[] dest, int [] scales, int shift)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        if (this.clearDest) {
            Arrays.fill(dest, 0);
        }
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return 0;
            }

            // SKIP_CODE, ERROR_CODE and ESCAPE_CODE read as the first length are returned to the
            // caller. Every other exit returns 0.
            if (rl == BlockDecoder.SKIP_CODE || rl == ERROR_CODE)
              return rl;
            if  (rl == ESCAPE_CODE) return ESCAPE_CODE;
            
            rl = runLength(rl, offset, Math.min(len, Math.min(dest.length, scales.length)));
            for (int j = 0; j < rl; j++) {                    
                // Parses as ((value * scale) >> shift) << 20, because * binds tighter than the
                // shifts and shifts group left to right.
                dest[offset+j]= this.valueDecoder.decodeSymbol() * scales[ offset+j] >> shift<<20;
            }
            
            int remainder = offset+rl;
            
            if (remainder >= len) {                
                return 0;
            }
            
            rl = 0;
            
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return 0;
            }
            
            if (rl < 0 || rl >= len - remainder) {
                return 0;
            }
            
            offset = remainder + rl;
        } while (offset < len);
        return 0;        
    }
    /**
     * dest is not cleared: each decoded field is ORed in at bit position, so other fields in the
     * same word are kept.
     */
    public void decodeOr(int[] dest, int [] scales, int position, int shift)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            rl = runLength(rl, offset, Math.min(len, Math.min(dest.length, scales.length)));
            for (int j = 0; j < rl; j++) {
                // Keeps a 10 bit field. Example: value 3, scale entry 16, shift 4 and this.scale
                // 2048 give 48 >> 4 = 3, then 3 * 2048 >> 4 = 384, masked to 384, then shifted
                // left by position.
                dest[offset+j]|= ((this.valueDecoder.decodeSymbol() * scales [offset+j] >> shift) * this.scale >> shift & 0x3ff)<<      position;  
            }
            
            int remainder = offset+rl;
                
            if (remainder >= len) {               
                return;
            }
                
            rl = 0;

            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
                
            if (rl < 0 || rl >= len - remainder) {
                return;
            }
                
            offset = remainder + rl;
        } while (offset < len);
    }
    
    public int decodeLong(long[] dest, int [] scales, int shift)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        if (this.clearDest) {
            Arrays.fill(dest, 0L);
        }
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return 0;
            }

            if (rl == BlockDecoder.SKIP_CODE || rl == ERROR_CODE)
              return rl;
            
            rl = runLength(rl, offset, Math.min(len, Math.min(dest.length, scales.length)));
            for (int j = 0; j < rl; j++) {                    
                // The product and first shift are done in int before widening, then the result
                // moves to bit 40 and up.
                dest[offset+j]= (long)(this.valueDecoder.decodeSymbol() * scales[ offset+j] >> shift)<<40;                    
            }
            
           int remainder = offset+rl;
            
            if (remainder >= len) {                
                return 0;
            }
            
            rl = 0;
            
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return 0;
            }
            
            if (rl < 0 || rl >= len - remainder) {
                return 0;
            }
            
            offset = remainder + rl;
        } while (offset < len);

        return 0;       
    }

    public void decodeOrLong(long[] dest, int [] scales, int position, int shift)
    {
        int offset = 0;
        int len = this.width * this.height;
        
        do {
            int rl = 0;
            
            // look up symbol from length decoder
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            rl = runLength(rl, offset, Math.min(len, Math.min(dest.length, scales.length)));
            for (int j = 0; j < rl; j++) {                    
                // Same as decodeOr in long arithmetic, keeping a 20 bit field.
                dest[offset+j]|= (((long)(this.valueDecoder.decodeSymbol() * scales[ offset+j]) >> shift) * this.scale >> shift & 0xfffffL)<<      position;                    
            }
            
           int remainder = offset+rl;
            
            if (remainder >= len) {                
                return;
            }
            
            rl = 0;
            
            if ((rl = this.lengthDecoder.decodeSymbol()) == BlockDecoder.END_CODE) {                
                return;
            }
            
            if (rl < 0 || rl >= len - remainder) {
                return;
            }
            
            offset = remainder + rl;
        } while (offset < len);
        
        return;        
    }
    
    /** multiplier applied by the OR decoders */
    public int   scale = 2048;
    
    /** spare flag, not read by the decoder */
    public boolean extraFlag1 = false;
    
    /** spare flag, not read by the decoder */
    public boolean extraFlag2 = false;
    
}
