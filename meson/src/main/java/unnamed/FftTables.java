package unnamed;

// This is a class that holds the pre-calculated "twiddle" tables used by the FFT

public class FftTables
{
  public int     size;
  public float[] twiddles;
  public int[]   bitReverse;

  public final void init( int size )
  {
    this.size = size;

    // The twiddle tables are written starting at index size.
    twiddles = new float[3*size];
    // Holds the factorisation: [0] is the size, [1] the factor count, and the factors follow from
    // [2].
    bitReverse = new int[32];

    computeTwiddles( size, twiddles, bitReverse );
  }
  
  public static int[] factors = {4, 2, 3, 5};
  public static float twoPi = 6.2831855F;
  public static float halfSqrt2 = 0.70710677F;
  public static float halfSqrt3 = 0.8660254F;
  public static float minusHalf = -0.5F;
  public static float sqrt2 = 1.4142135F;
  
  //
  //    Factorises NumBins into factored_size (entry 0 holds NumBins, entry 1
  //    the number of factors, the factors follow) and fills output, starting
  //    at offset, with the cosine/sine table for each factor stage.
  //
    public static void computeTwiddles(int NumBins, float [] output, int offset, int [] factored_size)
    {
        // Candidates are 4, 2, 3 and 5, then 7, 9, 11 and so on. Example: 12 factors to [12, 2, 4,
        // 3].
        int len = -1, facn = 0, fac = 0, n = NumBins;
        int state = 101;
        
        while (true)
        {
            // state 101 moves on to the next candidate factor, state 104 retries the current one
            if (state == 101)
                fac = ((++len) < 4) ?
                    factors[len] : (fac + 2);

            int div = (n / fac); 
            if ((n - (fac * div)) != 0)
            {
                state = 101;
                continue;
            }

            facn++;
            factored_size[facn+1] = fac;
            n = div;

            // a factor of 2 is moved to the front of the list
            if (fac == 2 && facn != 1)
            {
                for (int i = 1;i < facn;i++)
                {
                    int ib = facn - i + 1;
                    factored_size[ib+1] = factored_size[ib];
                }

                factored_size[0+2] = 2;
            }

            if (n == 1) break;
            state = 104;
        }
        factored_size[0] = NumBins;
        factored_size[1] = facn;
        
        float const_f = (twoPi / NumBins);
        int iterations = 0;
        int l = facn-1;
        int p = 1;
        
        // With a single factor, no tables are written.
        if(l==0)
            return;
        
        // The last factor gets no table.
        for (int k1 = 0; k1 < l; k1++)
        {
            int radix = factored_size[k1+2];
            int phase_step = 0;
            int span = p * radix;
            int q2 = NumBins / span;
            int radix_minus_1 = radix - 1;

            for (int l1 = 0; l1 < radix_minus_1; l1++)
            {
                phase_step += p;
                int index = iterations;
                float base = phase_step * const_f;
                float complex_phase = 0.0f;
                // Each rotation writes cos/sin pairs for k = 2, 4, ... below q2, and its start
                // index advances by q2.
                for (int k = 2; k < q2; k += 2)
                {
                    complex_phase += 1.0f;
                    float linear_phase = (complex_phase * base);
                    output[offset+(index++)] = (float)Math.cos(linear_phase);
                    output[offset+(index++)] = (float)Math.sin(linear_phase);
                }

                iterations += q2;
            }
            p = span;
        }
    }
    
    
    public static void computeTwiddles( int NumBins, float [] output, int [] factored_bins )
    {
        // nothing to compute for a single bin
        if( NumBins == 1 ) return;
        
        computeTwiddles( NumBins, output, NumBins, factored_bins );
    }






}
