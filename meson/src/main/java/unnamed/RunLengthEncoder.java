/*
 * Splits a block of width*height ints into alternating run lengths and values. runSink gets a
 * value-run length, then a zero-run length, and so on, while valueSink gets the values of each
 * value run. This matches the order in which BlockDecoder reads a length, that many values, then a
 * skip length. Trailing zeros are dropped and marked by END_CODE.
 */
package unnamed;

/** Class used to encode runlength values for RangeCoder */
public class RunLengthEncoder
{
    /**
     * Once a run passes this, its length is written and the other kind of run starts over at zero,
     * so an empty value run can follow a long zero run.
     */
    private final int MAX_RUN = 63; // (2^6-1)   

    private int width;
    private int height;
    private RangeCoder runSink;
    private RangeCoder valueSink;

    /** constructor **/
    public RunLengthEncoder(int width, int height, RangeCoder runSink, RangeCoder valueSink) 
    {
        this.width = width;
        this.height = height;        
        this.runSink = runSink;
        this.valueSink = valueSink;
    }

    public void writeRun(int val) 
    { 
        this.runSink.addValue(val);
    }

    /**
    * Encodes a sparse data stream as alternating runs of non-zero values and zeros.
    *
    * @param dest data to encode
    * @param offset offset into data to start encoding
    */
    public void encode(int[] dest, int offset)
    {
        int len = 0;
        
        // len is one past the last non-zero value. An all-zero block gives 0, so only a zero
        // length and END_CODE are written.
        for (int i = (this.width * this.height)-1; i >= 0; i--) {
            if (dest[offset+i] != 0) {
                len = i+1;
                break;
            }
        }
        
        int zeros = 0;
        int nzeros = 0;
        boolean z = false;
                
        for (int i=0; i < len; i++)
        {
            int val=dest[offset+i];
            
            if (val == 0) {                    
                if (z) {
                    ++zeros;
                }
                else 
                {
                    // A lone zero between values is sent as a value rather than as a zero run of
                    // one. For example, [5,0,7,0,0,0] gives values 5, 0, 7, then run 3 and
                    // END_CODE.
                    if (i < len-1 && dest[offset + i + 1] != 0){
                        this.valueSink.addValue(val);
                        ++nzeros;                        
                    }                    
                    else {                       
                        this.runSink.addValue(nzeros);                     
                        zeros = 1;
                        z = true;                        
                    }                    
                }
            } 
            else {                    
                if (z) {                   
                    this.runSink.addValue(zeros);                     
                    this.valueSink.addValue(val);
                    z = false;
                    nzeros = 1;
                }
                else {
                    this.valueSink.addValue(val);
                    ++nzeros;
                }                    
            }

            // Skipped on the last element, because the tail writes the final run.
            if (i < len-1) {
                if (z && zeros > MAX_RUN) {                     
                    this.runSink.addValue(zeros); 
                    z = false;
                    nzeros = 0;
                }
                else if ( ! z && nzeros > MAX_RUN) {
                    // Encode the length (run for the value)
                    this.runSink.addValue(nzeros);                    
                    z = true;
                    zeros = 0;
                }
            }            
        }  
        
        // write out last length index
        if (z)       
            this.runSink.addValue(zeros); 
        else 
           this.runSink.addValue(nzeros);         
        
        if (len != this.width*this.height) 
            this.runSink.addValue(BlockDecoder.END_CODE);
                  
    } 
    
}
