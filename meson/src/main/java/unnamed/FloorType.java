package unnamed;

/**
 * The lifecycle is unpack, then prepare with its result, then decodeCurve per block, then
 * synthesize. free releases the prepared object.
 */
public abstract class FloorType 
{
  /**
   * Available floor codecs.
   */
  public static FloorType[] types = 
  {
    new Floor1Codec(),
    new SecondFloorCodec()
  };

  /**
   * Obtain setup info for this codec, from the given stream.
   *
   * @param vi Stream info.
   * @param opb Bitstream
   * @return Set up info (or null)
   */
  public abstract Object unpack( VorbisInfo vi, BitReader opb );

  /**
   * Per-stream setup.
   *
   * @param dsp DSP state.
   * @param mi Mode info.
   * @param i Set up from unpack
   * @return Set up lookup object
   * @see #unpack(VorbisInfo, BitReader)
   */
  public abstract Object prepare( DspState dsp, ModeInfo mi, Object i );

  /**
   * Clean up memory DSP state.
   *
   * @param i Set up object
   */
  public abstract void free( Object i );

  /**
   * Decode data for a particular block size and stream configuration.
   *
   * @param vb Block
   * @param i Set up object
   * @param in Result object
   * @return Storage (or null)
   */
  public abstract Object decodeCurve( VorbisBlock vb, Object i, Object in );

  /**
   * Synthesize for a particular block size and stream configuration.
   *
   * @param vb Block
   * @param i Set up info
   * @param in Object returned by decodeCurve
   * @param out Result
   * @return 0 if no decode, 1 if data is there
   */
  public abstract int synthesize( VorbisBlock vb, Object i, Object in, float[] out );
}
