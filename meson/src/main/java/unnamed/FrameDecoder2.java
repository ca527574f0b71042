/*
 * Decodes one frame of quantised subband coefficients from a bit stream and writes the scaled
 * values into caller-supplied buffers. The constructor precomputes one rectangle per subband
 * region and the bit width of its count field. It also picks one of two bit sources. readBits and
 * readBit route every read through that source. Each decodeFrame or decodeToShorts call reads a
 * header with readHeader and then decodes the regions in index order. Header fields and the
 * per-call arguments are kept in instance fields, which decodeRegion reads, so a header must be
 * read before any region is decoded.
 */
package unnamed;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;

public class FrameDecoder2 {
    
    /**
     * Bits of the 4-bit header flags field: 1 selects fixed gain, 2 a signed DC offset, 4
     * per-region detail coding, and 8 a 4-bit field that is read and dropped.
     */
    public static int flagSkip = 8;
    
    private boolean hasDetail = false;
    
    public static int flagDetail = 4;
    public static int flagOffset = 2;
    
    private boolean hasOffset;
    public static int flagGain = 1;
    
    private boolean hasGain;
    
    private boolean useAltReader = false;
    
    /**
     * Context tags are passed to the range decoder; the byte reader ignores them.
     */
    public static int tagZero = 0;
    public static int tagOne = 1;
    public static int tagTwo = 2;
    public static int tagThree = 3;
    
    public static int tagFour = 4;
    public static int tagSix = 6;
    public static int tagSeven = 7;

    private boolean scaled = false;
    
    /**
     * decodeFrame returns statusSeven in place of statusOk when the header selected wide mode.
     */
    public static int statusOk = 0, statusOne=1, statusTwo=2, statusSeven=7;

    private int width;
    private int height;
    private int levels;
    private boolean clearBuffers;
    /**
     * Multiplier applied in accumulate mode before the second right shift by shiftBits.
     */
    private int scaleFactor=2048;

    /**
     * Rectangle of each region, indexed 0 to regionCount-1, as given by
     * SubbandBlockDecoder.blockRegion.
     */
    private Rectangle[] regions;

    /**
     * Bit width of each region's coefficient-count field, wide enough to hold counts from 0 up to
     * the region's area.
     */
    private int[] regionBits;

    /**
     * Column mask per region: coefficient i lies in column i & mask, so regions 0-3 are 4 wide,
     * 4-6 are 8 wide and 7-9 are 16 wide.
     */
    private int[] maskX = {
      (1<<2)-1, (1<<2)-1, (1<<2)-1, (1<<2)-1, 
      (1<<3)-1,(1<<3)-1,(1<<3)-1,
      (1<<4)-1,(1<<4)-1,(1<<4)-1};
    
    /**
     * Row shift per region, paired with maskX: coefficient i lies in row i >> shift.
     */
    private int[] shiftY = {2,2,2,2,3,3,3,4,4,4};
      
    private ByteBitReader rawReader;
    private int regionCount;
    private int dcOffset;
    private int maxEncodingType = 2;
    private int encodingType;
    private int status;
    private int wideMode;

    /**
     * Weight table indexed by pixel position; each region reads only the entry at its top-left
     * corner.
     */
    private int[] weights;

    private int shiftBits; // weight shift right
    /**
     * Reciprocal of 2^shiftBits, used by the float path in place of the right shift; shiftBits 10
     * gives 1/1024.
     */
    private float invScale;
    private boolean accumulate;
    private int bitOffset;
    private RangeDecoder altReader;

    /**
     * With levels 3 this builds 10 regions. A region of 4x4 gets regionBits of bitLength(17) = 5,
     * which covers counts 0 to 16.
     */
    public FrameDecoder2(byte[] data, int width, int height, int levels, boolean clearBuffers, int scaleFactor, boolean useAltReader) {
        this.width = width;
        this.height = height;
        this.levels = levels;

        this.clearBuffers=clearBuffers;
        this.scaleFactor=scaleFactor;
        
        this.useAltReader = useAltReader;
        
        regionCount = 1 + (levels*3);
        regions = new Rectangle[regionCount];
        regionBits = new int[regionCount];
        
        for(int r=0;r<regionCount;r++) {
            regions[r]=SubbandBlockDecoder.blockRegion(levels,width,height,r);
            regionBits[r]=bitLength((regions[r].width*regions[r].height)+1);
        }

        if (useAltReader) {
        altReader = new RangeDecoder(data);
        altReader.flagged = true;
        } else {
            // With null data and the byte reader, no reader exists until setInput is called.
            if (data!=null) rawReader=new ByteBitReader(data);
        }
    }

    /**
     * Replaces the bit source for the next frame; null input keeps the current reader.
     */
    public void setInput(byte[] data) {
        if (data==null) return;
        if (useAltReader) {
            altReader = new RangeDecoder(data);
            altReader.flagged = true;
        } else rawReader = new ByteBitReader(data);
    }

    /**
     * For the byte reader, the data is copied into an array 32 bytes longer, and the extra bytes
     * stay zero.
     */
    public byte[] toBytes() {
        if (useAltReader) return altReader.getData();
        byte[] data = rawReader.getData();
        byte[] padded = new byte[data.length+32];
        System.arraycopy(data,0,padded,0,data.length);
        return padded;
    }

    public int getScale() {
        return this.scaleFactor;
    }
    
    /**
     * Reads 3 bits of encoding type and 2 bits of status. Only status 0 goes on to 1 bit of wide
     * mode and 4 flag bits. Fields not read here keep their values from the previous frame.
     */
    private final void readHeader() throws IOException {
        // read frame type
        encodingType = readBits(FrameDecoder2.tagSix,3);
        
        if (encodingType>maxEncodingType) {
            throw new IOException("Encoding Type "+this.encodingType+" is not supported by VarBitDecoder");
        }
        
        // read frame-status
        status = readBits(FrameDecoder2.tagSix,2);
        // only a full frame carries the remaining header fields
        if (status != FrameDecoder2.statusOk) return;
        
        wideMode = readBit(FrameDecoder2.tagSix);
        int flags = readBits(FrameDecoder2.tagSix,4);
        
        if ((flags & flagGain)!=0) {
            hasGain = true;
        } else hasGain=false;
        
        if ((flags & flagOffset)!=0) {
            dcOffset = readBits(FrameDecoder2.tagSix,10);
            // Sign-extends the 10-bit field: 1023 becomes -1 and 512 becomes -512.
            dcOffset = (dcOffset << 22) >> 22;
            hasOffset = true;
        } else hasOffset = false;
        
        if ((flags & flagDetail)!=0) {
            hasDetail = true;
        } else {
            hasDetail = false;
        }
        
        // The field under flag 8 is consumed only to keep the stream aligned; its value is not
        // used.
        if ((flags & flagSkip)!=0) {
            readBits(FrameDecoder2.tagSix,4);
        }

    }
    
    /**
     * Returns the header status unchanged when it is not 0. In wide mode it fills out40 and
     * returns 7; otherwise it fills out and returns 0.
     */
    public int decodeFrame(boolean accumulate, int[] out, long[] out40, int[] weights, int bitOffset, int shiftBits) throws IOException {
        
        this.weights = weights;
        this.shiftBits = shiftBits;
        this.accumulate = accumulate;
        this.bitOffset = bitOffset;

        // read frame type and status
        readHeader();
        
        // Wide mode uses 20-bit fields in place of 10-bit ones, so a bitOffset of 10 becomes 20.
        if (wideMode==1) {
            this.bitOffset <<= 1;
        }

        // Clearing happens before the status check. On a non-zero status, wideMode still holds the
        // previous frame's value.
        if (clearBuffers && !accumulate) {
            if (wideMode==1) Arrays.fill(out40,0);
            else Arrays.fill(out,0);
        }

        if (status != FrameDecoder2.statusOk) return status;
        
        boolean isNull;
        
        invScale = 1.0f/(1<<shiftBits);
        
        for(int r=0;r<regionCount;r++) {
            // Each region starts with a presence bit. When a DC offset is set, region 0 is decoded
            // even if absent, so its 16 entries still receive dcOffset.
            isNull = (readBit(FrameDecoder2.tagSix)==0);
            
            if (!isNull || (r==0 && hasOffset)) decodeRegion(out, out40, r, isNull);
        }
        
        if (wideMode==1) return FrameDecoder2.statusSeven;
        
        return FrameDecoder2.statusOk;
    }

    /**
     * The 7-bit region flags hold the sign mode (0x40 positive, 0x20 negative, neither means
     * signed), a per-value presence bit (0x10) and the magnitude width (low 4 bits). An absent
     * region uses count 16 and flags 0, so every value it decodes is 0.
     */
    public void decodeRegion(int[] target, long[] target40, int r, boolean isNull) throws IOException {

        // extract the block region dimensions
        final Rectangle rect = regions[r];
        final int x = rect.x;
        final int y = rect.y;
        final int cx = rect.width;
        final int cy = rect.height;

        int total;
        int flags;
        
        if (isNull) {
            total = 16; // hard-code number of non-zero entries
            flags = 0;
        } else {
            total = readBits(FrameDecoder2.tagSix, this.regionBits[r]);
            flags = readBits(FrameDecoder2.tagSix,7);
        }
        
        // With neither plus nor minus set, zero is true and magnitudes are two's-complement
        // fields, or carry an explicit sign bit in zero-bit mode.
        boolean plus = ((flags & 0x40)!=0);
        boolean minus = ((flags & 0x20)!=0);
        boolean zero = ((flags & 0x60)==0);
        boolean skip = ((flags & 0x10)!=0);
        int shiftRight = flags & 0xF;
        
        boolean useBaseSymbol = false;
        boolean useZeroBit = false;
        boolean useRemapped = false;
        
        int extraBits=0;
        
        // Detail mode adds a per-region bit that selects base-symbol coding, followed by 4 option
        // bits and a 3-bit run-length width.
        if (this.hasDetail && !isNull) {
            useBaseSymbol = (readBit(FrameDecoder2.tagSix) == 1);
        }
        
        if (useBaseSymbol) {
            int baseFlags = readBits(FrameDecoder2.tagSix, 4);
            useZeroBit=((baseFlags & 1) != 0);
            useRemapped =((baseFlags & 2) != 0);
            extraBits=readBits(FrameDecoder2.tagSix, 3);
        }

        // Java masks shift counts to 5 bits, so when shiftRight is 0 the shift of 32 acts as 0 and
        // leaves the value unchanged.
        int shift = 32-shiftRight;
        int weight;

        // One weight covers the whole region, taken from its top-left pixel; gain mode replaces it
        // with 1024.
        weight = weights[(y*width)+x];
        
        if (this.hasGain) weight=1024;
        
        final int maskx = maskX[r];
        final int shifty = shiftY[r];
        
        // With an offset, region 0 always walks 16 positions even if the coded count is smaller;
        // the positions past the count get value 0 plus dcOffset.
        int dcLimit = total;
        
        if (this.hasOffset) {
            if (r==0) dcLimit = 16;
        }
        
        int value;
        
        for(int i=0;i<dcLimit;i++) {
            value = 0;
            
            if (!isNull && i<total) {
                
                // In base-symbol mode, a leading 0 bit starts a zero run. The loop adds its own
                // increment after the run length, so a run field of 3 skips 4 positions, and none
                // of them is written.
                if (useBaseSymbol) {
                    if (readBit(FrameDecoder2.tagOne) == 0) {
                        i+=readBits(FrameDecoder2.tagFour, extraBits);
                        continue;
                    }
                    
                    // Zero-bit coding writes its own sign, so the later sign handling is skipped
                    // for it.
                    if (useZeroBit) {
                        // Remapped values are always magnitude 1. The sign is read as a bit (0
                        // means -1) only when no fixed sign is set.
                        if (useRemapped) {
                            if (zero) {
                                value = readBit(FrameDecoder2.tagTwo);
                                if (value == 0) value = -1;
                            } else if (plus) {
                                value = 1;
                            } else value = -1;
                        }
                        else {
                            // With no fixed sign, a sign bit comes first (0 means positive). A
                            // following 1 bit means magnitude 1; otherwise the magnitude is 2, or,
                            // when shiftRight is not 0, shiftRight bits plus 2, so shiftRight 3
                            // gives 2..9.
                            int zeroBit = 0;
                            if (zero) zeroBit = readBit(FrameDecoder2.tagTwo);
                            
                            int oneBit = readBit(FrameDecoder2.tagTwo);
                            
                            if (oneBit == 1) {
                                if (zero) value = (zeroBit==0)?1:-1;
                                else if (plus) value = 1; else value = -1;
                            }
                            else {
                                if (shiftRight==0) {
                                    if (zero) value = (zeroBit==0)?2:-2;
                                    else if (plus) value = 2; else value = -2;
                                }
                                else {
                                    value = readBits(FrameDecoder2.tagTwo, shiftRight) + 2;
                                    if ((zero && (zeroBit==1)) || minus) value = -value;
                                }
                            }
                        }
                    } else {
                        // Raw magnitude of shiftRight bits; its sign is applied after decoding.
                        value = readBits(FrameDecoder2.tagTwo, shiftRight);
                    }
                } 
                else {
                    // Skip mode reads a presence bit before each value; a 0 bit leaves the value
                    // at 0 without reading a magnitude.
                    if (skip) {
                        if (readBit(FrameDecoder2.tagOne) > 0) {
                            value = readBits(FrameDecoder2.tagTwo, shiftRight);
                        }
                    }
                    else {
                        value = readBits(FrameDecoder2.tagTwo, shiftRight);
                    }
                }
            }
            
            // With an offset, every position in other regions is written, zeros included. Region 0
            // skips positions whose value plus dcOffset is 0.
            if (hasOffset) {
                // In signed mode, a 4-bit field of 15 becomes (15<<28)>>28 = -1.
                if (r!=0 || (value+dcOffset)!=0) {
                    if (!useZeroBit) {
                        if (minus) value=-value;
                        else if (!plus) value=(value<<shift)>>shift;
                    }   
                    // DC offset is added after the sign handling
                    if (r==0) value+=dcOffset;
                    // Rows in the target are 32 entries apart. In a 4-wide region, i = 5 maps to
                    // row y+1, column x+1.
                    final int offset = ((y+(i>>shifty))<<5) + (x+(i & maskx));

                    // The float path multiplies by invScale in place of shifting right by
                    // shiftBits.
                    if (this.scaled) {
                        if (accumulate) {
                            // Accumulate mode ORs a masked field into the existing entry, so bits
                            // outside the field are kept. The mask wraps negative values to two's
                            // complement within the field.
                            if (wideMode==1) target40[offset]|=((((long)(value*weight*invScale*scaleFactor*invScale)) & 0xFFFFF) << bitOffset);
                            else target[offset]|=((((int)(value*weight*invScale*scaleFactor*invScale)) & 0x3FF) << bitOffset);
                        } else {
                            if (wideMode==1) target40[offset] = ((long)(value*weight*invScale)) << 40;
                            else target[offset] = ((int)(value*weight*invScale)) << 20;
                        }
                    } else {
                        if (accumulate) {
                            // With value 3, weight 1024, shiftBits 10 and scaleFactor 2048, the
                            // field is (3*2048)>>10 = 6, masked to 10 bits and shifted to
                            // bitOffset.
                            if (wideMode==1) target40[offset]|=(((((long)(value*weight)) >> shiftBits)*scaleFactor >> shiftBits) & 0xFFFFF) << bitOffset;
                            else target[offset]|=((((value*weight) >> shiftBits)*scaleFactor >> shiftBits) & 0x3FF) << bitOffset;
                        } else {
                            // Without accumulate, the entry is overwritten with the weighted value
                            // in the high bits: bit 40 of a long, or bit 20 of an int.
                            if (wideMode==1) target40[offset] = ((long)((value*weight) >> shiftBits)) << 40;
                            else target[offset] = ((value*weight) >> shiftBits) << (30-10);
                        }
                    }
                }
            } else {
                // Without an offset, only non-zero values are stored, so zero positions keep what
                // the buffer already held.
                if (value != 0) {
                    
                    if (!useZeroBit) {
                        if (minus) value = -value;
                        else if (!plus) value = (value << shift) >> shift;
                    }
                    
                    final int offset = ((y+(i>>shifty))<<5) + (x+(i & maskx));
                    
                    if (this.scaled) {
                        if (accumulate) {
                            if (wideMode==1) target40[offset]|=((((long)(value*weight*invScale*scaleFactor*invScale)) & 0xFFFFF) << bitOffset);
                            else target[offset]|=((((int)(value*weight*invScale*scaleFactor*invScale)) & 0x3FF) << bitOffset);
                        } else {
                            if (wideMode==1) target40[offset] = ((long)(value*weight*invScale)) << 40;
                            else target[offset] = ((int)(value*weight*invScale)) << 20;
                        }
                    } else {
                        if (accumulate) {
                            if (wideMode==1) target40[offset]|=(((((long)(value*weight)) >> shiftBits)*scaleFactor >> shiftBits) & 0xFFFFF) << bitOffset;
                            else target[offset]|=((((value*weight) >> shiftBits)*scaleFactor >> shiftBits) & 0x3FF) << bitOffset;
                        } else {
                            if (wideMode==1) target40[offset] = ((long)((value*weight) >> shiftBits)) << 40;
                            else target[offset] = ((value*weight) >> shiftBits) << (30-10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts significant bits, for example 17 gives 5. Zero and negative input give 0.
     */
    public static int bitLength(int value) { 
        int t=0; 
        while(value>0) {
            t++;
            value>>=1;
        }
        return t;
    }
    
    /**
     * Returns the non-zero header status unchanged, otherwise decodes every region into
     * interleaved shorts and returns 0. Gain, offset and detail flags from the header are not
     * applied here.
     */
    public int decodeToShorts(int numChannels, int channelOffset, short[] target, int xOffset, int yOffset, int[] weights, int shiftBits, int stride) throws IOException {
        this.weights=weights;
        this.shiftBits=shiftBits;
        int r;
        
        // read frame type and status
        readHeader();
        
        if (status != FrameDecoder2.statusOk) return status;
        
        for(r=0;r<regionCount;r++) {
            decodeRegionShorts(numChannels, channelOffset, target, xOffset, yOffset, stride, r);
        }
        
        return FrameDecoder2.statusOk;
    }
    
    
    private final void decodeRegionShorts(int numChannels, int channelOffset, short[] target, int xOffset, int yOffset, int stride, int r) throws IOException {
        
        // extract the block region dimensions
        final Rectangle rect=regions[r];
        final int x=rect.x;
        final int y=rect.y;
        final int cx=rect.width;
        final int cy=rect.height;
        
        if (readBit(FrameDecoder2.tagSix)==0) { // is-null
            // all blocks in subband are zero
            return;
        }
        
        // The count stops the row-by-row walk early; the zero-sign bit in the flags is ignored on
        // this path.
        int subbandLen = readBits(FrameDecoder2.tagSix, this.regionBits[r]);
        int flags = readBits(FrameDecoder2.tagSix,7);
        boolean plus = ((flags & 0x40)!=0);
        boolean minus = ((flags & 0x20)!=0);
        boolean skip = ((flags & 0x10)!=0);
        int shiftRight = flags & 0xF;
        
        int shift = 32-shiftRight;
        int written=0;
        int weight;
        int value;
        
        
        final int stop_x=x+cx;
        final int stop_y=y+cy;
        
        // As in decodeRegion, one weight per region comes from its top-left pixel.
        weight = weights[(y*width)+x];
        
        // Walks the rectangle in row-major order until subbandLen values are read, so a count of 0
        // reads nothing more.
        for(int i=y;i<stop_y && !(written==subbandLen);i++) {
            // Samples are interleaved: with 3 channels, channel offset 1, stride 64 and no x/y
            // offset, row 2 column 5 maps to 3*(128+5)+1 = 400.
            final int target_offset = (numChannels*(((yOffset+i)*stride)+xOffset))+channelOffset;
            for(int j=x;j<stop_x && !(written==subbandLen);j++) {
                value = 0;
                
                if (skip) {
                    if (readBit(FrameDecoder2.tagOne)==1) {
                        value = readBits(FrameDecoder2.tagTwo,shiftRight);
                    }
                }
                else {
                    value = readBits(FrameDecoder2.tagTwo,shiftRight);
                }
                
                written++;
                // Zero values are not written, so the target keeps its earlier contents there.
                if (value != 0) {
                    if (minus) value = -value;
                    else if (!plus) value = (value << shift) >> shift;
                    
                    // The cast to short keeps only the low 16 bits of the weighted value.
                    target[target_offset+(numChannels*j)] = (short)((weight*value) >> shiftBits);
                }
            }
        }
    }

    /**
     * Left-pads with zeros to 16 hex digits; a negative long already gives all 16.
     */
    public static String toHex16(long pos) {
        String t = "0000000000000000"+Long.toHexString(pos);
        return t.substring(t.length()-16);
    }
    
    /**
     * Keeps the last 8 hex digits only, so 0x123456789 gives "23456789".
     */
    public static String toHex8(long pos) {
        String t = "00000000"+Long.toHexString(pos);
        return t.substring(t.length()-8);
    }
    
    public int readControl(int bits) {
        return readBits(FrameDecoder2.tagSeven, bits);
    }

    /**
     * The tag chooses a probability context in the range decoder; the byte reader reads the bits
     * directly.
     */
    private final int readBits(int tag, int bits) {
        if (this.useAltReader) return altReader.decodeBits(tag, bits);
        return rawReader.readBits(bits);
    }

    private final int readBit(int tag) {
        if (this.useAltReader) return altReader.decodeBit(tag);
        return rawReader.readBit();
    }
}
