/*
 * Decodes bits from a byte array with a 16-bit binary range coder whose per-context probabilities
 * adapt after each bit. The constructor primes code from the first two bytes and buffers the
 * third, reading any missing byte as 255. decodeBit splits the interval by the context's
 * probability, updates that probability and refills code from the most significant bit of each
 * byte. The remaining decode methods build numbers from such bits, each role using its own context
 * index.
 */
package unnamed;

public class RangeDecoder {
    public boolean flagged = false;
    public int low;
    public int range;
    public int code;
    public int span;
    public int[] probs;
    public int bitBuffer;
    public int[] table = new int[512];
    public int bitIndex;
    public byte[] data;
    public int dataPos;
    public RangeDecoder(byte[] data){
        this(8,data);
    }
    public RangeDecoder(int states, byte[] data){
        this.low = 0;
        this.range = 65535;
        this.span = this.range - this.low;
        this.code = 0;
        this.data =data;
        int size = data.length;
        this.code = (size > 0 ? this.data[0] & 0xFF : 255)<<8;
        this.code |= size > 1 ? this.data[1] & 0xFF :255;
        this.dataPos = 2;
        this.bitBuffer = size > 2 ? this.data[2] & 0xFF : 255;
        // Bit-0 rows read probabilityDeltas backwards and bit-1 rows negate them; decodeBit picks
        // a row entry by (bit << 8) | (probability >> 8).
        for(int x = 0 ; x <256; x++){
            this.table[x] = ByteBitWriter.probabilityDeltas[255-x];
            this.table[256+x] = -ByteBitWriter.probabilityDeltas[x];
        }
        this.probs = new int[states];
        for(int x = 0 ; x< states; x++){
            // Every context starts at 32768, half of the 16-bit scale.
            probs[x] = 32768;
        }


    }
    public byte[] getData(){
        return data;
    }
    /**
     * Moves dataPos past a partly read byte and does nothing on a byte boundary.
     */
    public void advance(){
        if(bitIndex > 0)
            dataPos++;
    }
    public int decodeBit(int x){
        // Example: range 65535 and probability 32768 give bound 32767, and code - low at or above
        // it decodes a 1.
        int bound = (range * probs[x]) >> 16;
int pShift = probs[x] >> 8;
int bit = (((code - low) >= bound) ? 1:0);
probs[x] += table[(bit<<8) | pShift];
if(bit != 0){
    low += bound;
    range -= bound;
}else range = bound;
while(range <=16384){
    low <<= 1;
    range <<= 1;
    code <<= 1;
    code |= (bitBuffer >> (7-bitIndex))&1;
    bitIndex++;
    if(bitIndex == 8){
        dataPos++;
        if(dataPos < data.length) bitBuffer = data[dataPos] & 0xFF;
        else bitBuffer = 255;
        // After each full byte, low and code return to 16 bits; if code fell below low, bit 16 is
        // restored so that code - low stays nonnegative.
        low &= 0xFFFF;
        code &= 0xFFFF;
        if(code < low) code |= 0x10000;
        bitIndex = 0;
    }
}
return bit;
    }
    /**
     * Counts 0 bits from context x, each followed by a suffix bit from context y, until a 1 or 30
     * zeros, and returns 2^n - 1 + suffix. For example, 0, 1, 0, 0, 1 gives n 2, suffix 2 and
     * value 5.
     */
    public int decodeExpGolomb(int x, int y){
        int golombPrefix = 0;
int golombSuffix = 0;
int bit;
do{
    bit = decodeBit(x);
    if(bit == 0){
        golombSuffix = (golombSuffix << 1) | this.decodeBit(y);
        golombPrefix++;
        if(golombPrefix == 30) break;
    }
}while(bit==0);
return ((1<<golombPrefix) - 1) + golombSuffix;

    }
    /**
     * Reads y bits from context x, most significant first.
     */
    public int decodeBits(int x, int y){
        int value = 0;
for(int z = 0; z < y; z++) value = (value << 1) | this.decodeBit(x);
        return value;
    }
    public int decodeSignedValue(int x, int y, int z){

        int golombPrefix = 0;
int golombSuffix = 0;
int bit;
do{
    bit = decodeBit(x);
    if(bit == 0){
        golombSuffix = (golombSuffix << 1) | this.decodeBit(y);
        golombPrefix++;
        if(golombPrefix == 30) break;
    }
}while(bit==0);
int value = ((1<<golombPrefix) - 1) + golombSuffix;
// Zero has no sign bit; otherwise a 1 from context z negates the value.
if(value == 0) return 0;
return this.decodeBit(z) == 0 ? value : -value;
    }
}
