/*
 * Keeps adaptive symbol counts per context for a range coder. addSymbol lazily creates, grows,
 * rescales and updates a context's tables, and the getters turn them into the frequency,
 * cumulative frequency and total that place a symbol's interval. ESCAPE_SYMBOL and contexts at or
 * above MAX_SYMBOLS have no table and act as a flat alphabet: 256 symbols for ESCAPE_SYMBOL,
 * context minus MAX_SYMBOLS above that.
 */
package unnamed;

public  class AdaptiveModel
{

    /** seed index 0 of new context tables with a count of one */
    private boolean hasInitialCounts = true;
        
    /**
     * Once a context's total in cum[0] reaches this, every count is halved before the update.
     */
    private final int RESCALE_LIMIT = 8191;
    private final int MAX_TOTAL = 65535;
    
    private final int EXTRA_CAPACITY = 32;
    
    /** frequency table */
    private int[][] frequencies  = new int [CodecConstants.MAX_SYMBOLS][]; 
    /** cumulative table */
    private int[][] cumulative = new int[CodecConstants.MAX_SYMBOLS][];
    
    /** Constructor **/
    public AdaptiveModel() 
    {
    }

    /** Add a symbol to the model**/
    public void addSymbol(int context, int symbol)
    {
        if (context >= CodecConstants.MAX_SYMBOLS || context == CodecConstants.ESCAPE_SYMBOL || symbol >= 65535 )
          return;
        
        // cum holds suffix sums: cum[k] is the sum of freq[j] for j >= k, so cum[0] is the context
        // total.
        int[] cum  = this.cumulative[context];
        int[] freq = this.frequencies[context];
        
        // New slots stay zero, which keeps the suffix sums right. A fresh table seeds symbol 0
        // with one count so it always has an interval.
        if (cum == null || cum.length <= symbol) {
            cum = new int[symbol+EXTRA_CAPACITY];
            freq = new int[symbol+EXTRA_CAPACITY];
            if (cum != null && freq != null) {
                if (cumulative[context] == null) {
                    cumulative[context] = cum;
                    if (hasInitialCounts)
                      cumulative[context][0] = 1;
                  
                    frequencies[context] = freq;       
                    if (hasInitialCounts)
                      frequencies[context][0] = 1;
                } else {
                    System.arraycopy(cumulative[context], 0, cum, 0, cumulative[context].length);
                    System.arraycopy(frequencies[context], 0, freq, 0, frequencies[context].length);
                }
            }
            cumulative[context] = cum;
            frequencies[context] = freq;
        }

        // Halving runs from the top index down so cum can be rebuilt as suffix sums in the same
        // pass. Symbol 0 then gets one count back so it stays nonzero.
        if (cum[0] >= RESCALE_LIMIT) {
            int total = 0;
            for (int k = cum.length-1; k >= 0; k--) {
                freq[k] >>= 1;
                total += freq[k];                
                cum[k] = total;
            }        

            // keep symbol 0 from dropping to zero after halving
            freq[0]++;
            cum[0]++;            
        }
        
        freq[symbol]++;
        
        // Every suffix sum from index 0 up to symbol contains it. For example, freq=[1,0,...] and
        // cum=[1,0,...] with symbol 3 give freq[3]=1 and cum[0..3]=[2,1,1,1]. Overflow only
        // prints.
        for (int k=0; k <=symbol ; k++) {
            cum[k]++;
            
            if (cum[k] > MAX_TOTAL) {
                System.out.println("ERROR: AddSymbol: the symbol " + symbol +
                                   " makes overflow of the cumulative table");
            }          
        }  
    }
    /** get frequency **/
    public int getFrequency(int context, int symbol)
    {
        int freq=1;
    	if (context >= CodecConstants.MAX_SYMBOLS || context == CodecConstants.ESCAPE_SYMBOL) {
    		return freq;
    	}

    	freq = 0;
        int[] freqTable=this.frequencies [context];
        if   (freqTable != null && symbol < freqTable.length) {
            freq=freqTable[symbol];
        }
        else {
            if (symbol == 0)
              freq = 1;
        }

        return freq;
    }
    /** get the cumulative frequency **/
    public int getCumulativeFreq(int context, int symbol)
    {
    	// Returns the counts below symbol, cum[0]-cum[symbol]. With cum=[2,1,1,1,0,...], symbol 3
    	// gives 1 and symbol 4 gives 2. Past the table end, the whole total is returned.
    	if (context >= CodecConstants.MAX_SYMBOLS || context == CodecConstants.ESCAPE_SYMBOL) {
    		return symbol - 1;
    	}
        int cumFreq = 0;
        int[] cumTable=this.cumulative[context];

        if(cumTable!=null) {
        	if(symbol < cumTable.length)
        		cumFreq = cumTable[0] - cumTable[symbol];
        	else
        		cumFreq = cumTable[0];
        }
        
        return cumFreq;
    }
    
    public int getTotal(int context)
    {
        if (context >= CodecConstants.MAX_SYMBOLS || context == CodecConstants.ESCAPE_SYMBOL) {
        	if (context == CodecConstants.ESCAPE_SYMBOL)
        		return 256;
        	return context - CodecConstants.MAX_SYMBOLS; // the alphabet size is passed through in the context
        }
        int ret = 1;
        if (cumulative[context] != null)
        	ret = cumulative[context][0];
        return ret;
    }   
    
    /**
     * Picks the last index whose cumulative frequency is at most freq, which passes over
     * zero-count symbols. With cum=[2,1,1,1,0,...] and freq 1, indices 1 to 3 give 1 and index 4
     * gives 2, so the result is 3. A freq of 0, a freq above the total, or no table gives 0.
     */
    public int findSymbol(int context, int freq)
    {
        int mid = 0;
        int last = 0;

        if (context >= CodecConstants.MAX_SYMBOLS || context == CodecConstants.ESCAPE_SYMBOL) {
        	return freq +1; // pretend that symbol index is symbol byte value +1
        }

        mid = 0;       
        int[] cumTable = cumulative[context];
        if(cumTable !=null && freq != 0 && cumTable[0] >= freq) {
        	int begin = 0;
        	int end =cumTable.length;
        	for (int i=begin; i<end; i++) {
        		if(getCumulativeFreq(context, i) > freq)
        			break;
        		else 
        			mid = i;
        	}
        }      
        return mid;
    }    
}
