/*
 * Decodes a bark-scale floor in four calls: unpack reads setup fields from the bitstream, prepare
 * builds a lookup for one mode's half block, decodeCurve reads an amplitude and codebook vectors
 * into one array, and synthesize passes that array to CurveRenderer to fill the output spectrum.
 * The lookup from prepare comes back as the state object of the last two calls.
 */
package unnamed;

/**
 * A Vorbis floor codec using a bark-scale frequency map.
 */


  public class Floor1Codec extends FloorType
  {
    public Floor1Codec()
    {
    }

    /*
     * Packed format: 8 bits coefficient count, 16 bits rate, 16 bits map size,
     * 6 bits amplitude bits, 8 bits amplitude scale, 4 bits book count - 1,
     * then 8 bits per book.
     */
    @Override
    public final Object unpack( VorbisInfo vi, BitReader opb )
    {
      FloorSetup info = new FloorSetup();

      info.coefficientCount = opb.readBits(8);

      info.rate=opb.readBits(16);
      info.mapSize=opb.readBits(16);

      info.amplitudeBits=opb.readBits(6);
      info.amplitudeScale=opb.readBits(8);

      info.bookCount=opb.readBits(4)+1;

      if((info.coefficientCount<1)||
         (info.rate<1)||
         (info.mapSize<1)||
         (info.bookCount<1)){
        return(null);
      }

      // Each book number must index an existing codebook; one out of range rejects the whole setup
      // with null.
      for(int j=0;j<info.bookCount;j++){
        info.books[j]=opb.readBits(8);
        if(info.books[j]<0 ||
                info.books[j]>=vi.bookCount){
          return(null);
        }
      }

      return(info);
    }

    @Override
    public final Object prepare( DspState dsp, ModeInfo mi, Object i )
    {
      VorbisInfo vi = dsp.info;
      FloorLookup look=new FloorLookup();
      FloorSetup info=(FloorSetup)i;
      look.coefficientCount=info.coefficientCount;

      look.halfBlockSize = vi.blockSizes[mi.blockSizeIndex]/2;

      look.mapSize = info.mapSize;
      look.setup = info;
      look.curve.init(look.mapSize,look.coefficientCount);

      // freq_scale stretches bark values so that the top frequency, rate/2, lands on mapSize.
      float freq_scale = look.mapSize/bark((float)(info.rate/2.));

      look.barkMap = new int[look.halfBlockSize];
      for(int j=0;j<look.halfBlockSize;j++){
        // Bin j stands for frequency rate/2/halfBlockSize*j; its bark value times freq_scale,
        // floored, is its map position, so bin 0 always maps to 0.
        int x=(int)Math.floor(bark((float)(info.rate/2./look.halfBlockSize*j))*freq_scale);
        if(x>=look.mapSize) x=look.mapSize;
        look.barkMap[j]=x;
      }

      return(look);
    }



    public static float bark(float x){
      return((float)(13.1*Math.atan(.00074*x)+
              2.24*Math.atan(x*x*1.85e-8)+
              1e-4*x));
    }

    @Override
    public final void free( Object o )
    {
    }

    public float[] xs = null;

    @Override
    public final Object decodeCurve( VorbisBlock vb, Object memobj, Object floor )
    {
        FloorLookup look = (FloorLookup)memobj;
        FloorSetup info = look.setup;
        float[] result = null;
        if (floor instanceof float[]) result = (float[])floor;

        int val = vb.reader.readBits(info.amplitudeBits);

        if(val>0){
          final float f_range = (1 << info.amplitudeBits) - 1;
          // lx scales the raw amplitude into 0..amplitudeScale: with 6 amplitude bits f_range is
          // 63, so val 63 gives amplitudeScale itself.
          float lx = info.amplitudeScale * ((float)val / f_range);
          // The book index takes ilog(bookCount) bits, so 4 books read 3 bits and values 4 to 7
          // are rejected just below.
          val = vb.reader.readBits(ilog(info.bookCount));

          if (val != -1)
          {
            if( val >= info.bookCount ) return null;

            Codebook book = vb.setup.codebooks[info.books[val]];

            float last = 0.0f;

            // The size leaves room for one extra vector, because decodeVector writes whole vectors
            // and the last one can run past coefficientCount, plus one amplitude slot; a passed-in
            // array at least that large is zeroed and reused.
            if (result != null && result.length >= look.coefficientCount+book.dimensions+1) {
                for (int i=0; i<result.length; i++) result[i]=0.0f;
            } else {
                result = new float[look.coefficientCount+book.dimensions+1];
            }

            for(int j=0;j<look.coefficientCount;j+=book.dimensions){

              int temp = book.decodeVector(result, j, vb.reader, book.dimensions);

              if(temp==-1){
                return(null);
              }
            }

            // each vector is offset by the last value of the previous one
            for(int j=0; j<look.coefficientCount;){

              for(int k=0;j<look.coefficientCount && k<book.dimensions;k++,j++){

                  result[j] += last;

              }
              // With 2 dimensions and decoded values 1,2,3,4 the result becomes 1,2,5,6, since the
              // second vector gets 2, the last value of the first.
              last = result[j-1];
            }

            // The amplitude goes right after the coefficients, where synthesize reads it back.
            result[look.coefficientCount] = lx;

            return result;
          }
        }

        return(null);
      }

    @Override
    public final int synthesize( VorbisBlock vb, Object i, Object memobj, float[] out )
    {
      FloorLookup look = (FloorLookup)i;
      FloorSetup info=look.setup;

      // A null memobj means decodeCurve gave no curve for this block, so the first halfBlockSize
      // outputs are zeroed and 0 is returned.
      if (memobj != null)
      {
          float [] result = (float[])memobj;

          float saved = result[look.coefficientCount];
          CurveRenderer.render(
                  out,
                  look.barkMap,
                  look.halfBlockSize,
                  look.mapSize,
                  result,
                  look.coefficientCount,
                  saved,
                  info.amplitudeScale
                  );

          return(1);
      }
      for( int loop=0; loop<look.halfBlockSize; loop++ )
      {
          out[loop] = 0f;
      }
      return(0);
    }

    /**
     * Counts the bits needed to hold v: 0 gives 0, 1 gives 1, 4 gives 3.
     */
    private static int ilog(int v){
      int ret=0;
      while(v != 0){
        ret++;
        v=v>>>1;
      }
      return(ret);
    }
}
