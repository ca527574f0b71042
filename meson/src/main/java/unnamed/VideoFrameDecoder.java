package unnamed;

import com.brivorio.compress.video.KVCJarReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Block and macroblock decoder of a frame.
 */
public class VideoFrameDecoder
{
	
	private boolean multiThreaded = true;
	
	public static boolean debug = false;
	
	public boolean useTransform = false;
	
	
	/**
	 * Width and height of a macroblock in pixels.
	 */
	public int width, height;
	private int paddedWidth, paddedHeight;
	
	public int levels;

	/**
	 * Global wavelet basis scaling ratio (for entire frame). 
	 */
	private float scale = 1;
	
	private float scaleX = 2, scaleY = 2;
	
	private int margin;
	
	private boolean running = false;
	private Thread threads[];
	
	
	private boolean longMode;
	
	public boolean hasAlpha;
	
	// scroll/decode state
	private int pixels[];
	public int frameWidth, frameHeight;
	private int curX, curY;
	
	
	private BlockDecoder blockDecoder;
	
	public int weights[];
	
	public final int componentBits = 10;
	
	/**
	 * Number of macroblock rows on each layer
	 */
	public int framesPerLayer;
	/**
	 * Number of layers
	 */
	public int layers;
	/**
	 * Current layer of decoding
	 */
	private int layerIndex = 0;
	/**
	 * First macroblock row of the current layer
	 */
	public int layerStart;
		
	/**
	 * Compressed data of every layer 
	 */
	public byte layerData[][];
	
	private boolean packedMode;
	
	public long decodeNanos;
	
	public IntStack blockList = new IntStack(128);
	
	private WaveletTransform transformer = new WaveletTransform();
			
	/**
	 * Creates a decoder for a single compressed frame.
	 * @param reader compressed stream reader
	 * @param width macroblock width in pixels
	 * @param height macroblock height in pixels
	 * @param levels number of wavelet transform levels
	 * @param margin boundary margin width
	 */
	public VideoFrameDecoder( KVCJarReader reader, int width, int height, int levels, int margin,
			boolean longMode, boolean hasAlpha, int layers )
	{
		this.reader = reader;
		this.width = width;
		this.height = height;
		// Padding adds the margin on both sides: width 32 with margin 4 gives 40.
		this.paddedWidth = width + 2 * margin;
		this.paddedHeight = height + 2 * margin;
		this.levels = levels;
		this.margin = margin;
		this.longMode = longMode;
		this.hasAlpha = hasAlpha;
		if ( hasAlpha ) {
			filter = new AlphaDecoder();
		}
		this.layers = layers;
		// Fixed per decoder; selects the pixel layout every writer uses.
		packedMode = reader != null && reader.getStreaming();
	}
	
	
	public void setLayerData( byte data[][] )
	{
		this.layerData = data;
	}
	
	
	/**
	 * Sets the number of macroblock rows per layer.
	 * @param framesPerLayer number of macroblock rows in the whole frame (divided among the layers)
	 */
	public void setLayerFrames( int framesPerLayer )
	{
		this.layerStart = 0;
		this.framesPerLayer =framesPerLayer;
		if ( layers > 1 ) {
			// Rounds to the nearest row count. 10 rows over 3 layers gives (int)(3.33 + 0.5) = 3,
			// and 11 rows over 4 layers also gives 3, so the last layer may hold more or fewer
			// rows than the others.
			this.framesPerLayer = (int) (this.framesPerLayer / (float)layers + 0.5f);
		}
	}
	

	private final void advanceBlock()
	{
		curX += width;
		if ( curX >= frameWidth ) {
			curX = 0;
			curY += height;
			// end of the current layer
			if ( layers > 1 && (layerStart + framesPerLayer) * height == curY ) {
				// prepare for the next layer
				layerIndex++;
				if ( layerIndex < layerData.length) {
					// Switches the shared bitstream reader to the next layer's data.
					coder.setInput( layerData[layerIndex] );
					layerStart += framesPerLayer;
				}
			}
		}
	}

	
	
	public void setUseTransform( boolean v )
	{
		useTransform = v;
	}
	
	/**
	 * Sets frequency coefficient scale ratios and builds the weights if not built yet.
	 * @param scaleX scale of the lowest frequency region
	 * @param scaleY scale ratio between successive levels
	 */
	public void setScale( float scaleX, float scaleY )
	{
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// Weights are built only once. A later call still stores the new ratios but leaves
		// existing weights unchanged.
		if ( weights == null ) {				
			float weightsFloat[] = buildWeights( scaleX, scaleY, paddedWidth, paddedHeight, levels, scale );
			weights = toFixedPoint( weightsFloat );
		}
	}	


	/**
	 * Starts block decoding to new frame buffer.
	 * @param pixels output ARGB frame buffer
	 * @param frameWidth frame width in pixels
	 * @param frameHeight frame height in pixels
	 * @param decoder multi-block entropy decoder
	 */
	public void startBlockDecoding( int pixels[], int frameWidth, int frameHeight, BlockDecoder decoder )
	{
		// Same lazy build as in setScale, so whichever of the three calls comes first fixes the
		// weights for the decoder's lifetime.
		if ( weights == null ) {				
			float weightsFloat[] = buildWeights( scaleX, scaleY, paddedWidth, paddedHeight, levels, scale );
			weights = toFixedPoint( weightsFloat );
		}

		this.pixels = pixels;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.curX = 0;
		this.curY = 0;
		this.blockDecoder = decoder;
		// Only one of blockDecoder and coder is set per frame; this mode goes through decodeBlock
		// and decodeLongBlock.
		this.coder = null;
		
	}
	
	
	public FrameDecoder2 coder;
	
	public KVCJarReader reader;
	
	public AlphaDecoder filter;
	
	/**
	 * Starts bitstream decoding to new frame buffer. 
	 * @param pixels output ARGB frame buffer
	 * @param frameWidth frame width in pixels
	 * @param frameHeight frame height in pixels
	 * @param coder bitstream entropy decoder
	 */
	public void startCoderDecoding( int pixels[], int frameWidth, int frameHeight, FrameDecoder2 coder )
	{
		if ( weights == null ) {				
			float weightsFloat[] = buildWeights( scaleX, scaleY, paddedWidth, paddedHeight, levels, scale );
			weights = toFixedPoint( weightsFloat );
		}

		this.pixels = pixels;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.curX = 0;
		this.curY = 0;
		this.blockDecoder = null;
		this.coder = coder;
		// filter exists only when hasAlpha was set at construction.
		if ( hasAlpha ) {
			filter.setReader( coder );
		}
	}
	
	
	/**
	 * Converts weights to fixed point format.
	 * @param weightsFloat weights as floating point array
	 * @return weights in fixed point format (scaled by 1024)
	 */
	public int[] toFixedPoint( float weightsFloat[] )
	{
		int weightsInt[] = new int[ weightsFloat.length ];
		for ( int i = 0; i < weightsInt.length; i++ ) {
			// Truncates toward zero: 2.5 becomes 2560 and 0.3 becomes 307.
			weightsInt[ i ] = (int) (weightsFloat[ i ] * 1024.0f);
		}
		return weightsInt;
	}
	
	
	/**
	 * Builds weights for fixed-point calculations of a wavelet-transformed block, one constant per level region.
	 * @param scaleX scale of the lowest frequency region
	 * @param scaleY scale ratio between successive levels
	 * @param width width of the weight array
	 * @param height height of the weight array
	 * @param levels number of wavelet levels
	 * @param scale additional ratio applied from the second scale on
	 * @return weights as a width * height array
	 */
	public static float[] buildWeights( float scaleX, float scaleY, int width, int height, int levels, float scale )
	{
		float weights[] = new float[ width * height ];
		// scale for each level
		float s[] = new float[ levels + 1 ];
		s[ 0 ] = scaleX;
		// Needs levels of at least 1; with levels 0 the array has one slot and this write throws.
		s[ 1 ] = s[ 0 ] * scaleY * scale;
		// other levels are scaled by scaleY each
		for ( int i = 2; i < levels + 1; i++ ) {
			s[ i ] = s[ i - 1 ] * scaleY;
		}
		// write layers
		for ( int i = 0; i < levels + 1; i++ ) {
			// w,h at level i
			int lw = halveRepeatedly( width, i );
			int lh = halveRepeatedly( height, i );			
			// write level scale
			fillRegion( weights, s[ levels - i ], lw, lh, width );
		}
		return weights;
	}


	/**
	 * Fills rectangular region of an array* with a constant float value.
	 * (*Array is 1D and its width must be specified)
	 * @param a array containing rectangular region
	 * @param value constant float value to write to the array region
	 * @param w width of the region (rectangle)
	 * @param h height of the region (rectangle)
	 * @param width width of the entire array
	 */
	private static void fillRegion( float a[], float value, int w, int h, int width )
	{
		for ( int y = 0; y < h; y++ ) {
			for ( int x = 0; x < w; x++ ) {
				a[ y * width + x ] = value;
			}
		}
	}
	

	/**
	 * Decodes entire frame coefficients using multiple threads.
	 */
	public void decodeAll()
	{
		// Counts a partial last row: a 100-pixel frame with 32-pixel rows gives 3 full rows plus
		// one, so 4.
		int nLines = (frameHeight / height);
		if ( frameHeight % height != 0 ) {
			nLines++;
		}
		this.setLayerFrames( nLines );
		// decode layers and patches
		decodeNanos = 0;
		// This array is also the decode lock, so it must be assigned before any worker starts, in
		// both modes.
		threads = new Thread[ CompressedFrameDecoder.threadCount ];
		if ( multiThreaded ) {
			// prepare threads
			for ( int i = 1; i < CompressedFrameDecoder.threadCount; i++ ) {
				DecodeWorker worker = new DecodeWorker( i, CompressedFrameDecoder.threadCount );
				Thread thread = new Thread(  worker );
				threads[ i ] = thread;
				// Helper threads run one priority step below the caller. Slot 0 stays empty
				// because worker 0 runs on the calling thread.
				thread.setPriority( Thread.currentThread().getPriority() - 1 );
				thread.start(); 
			}
			// run a worker on the calling thread
			new DecodeWorker( 0, CompressedFrameDecoder.threadCount ).run();
			// join all decoding threads
			for ( int i = 1; i < CompressedFrameDecoder.threadCount; i++ ) {
				try {
					// wait for decoder thread to finish
					threads[ i ].join();
				} catch ( InterruptedException e ) {}
			}
		} else {
			new DecodeWorker( 0, CompressedFrameDecoder.threadCount ).run();
		}
		// Copies run only after every worker has finished, because they read pixels of
		// neighbouring blocks that any worker may have written.
		if ( blockList.size > 0 ) {
			applyCopies();
		}
	}


	/**
	 * Copies skipped and failed blocks from the neighbouring pixels (left for skipped, above otherwise)
	 */
	private void applyCopies()
	{
		// blockList holds (x, y, code) triples pushed under the decode lock in scan order. A block
		// copied from its left neighbour therefore finds that neighbour already filled in, even
		// when the neighbour was itself copied.
		for ( int i = 0; i < blockList.size; i+=3 ) {
			int x0 = blockList.data[ i ];
			int y0 = blockList.data[ i + 1 ];
			int code = blockList.data[ i + 2 ];
			// A failed block takes the block directly above, height rows back; a skipped block
			// takes the one to its left, width pixels back. In the top row or first column the
			// other neighbour is used, and a block with neither is left as it is.
			int offset = (height * frameWidth);
			boolean left = code == BlockDecoder.SKIP_CODE ? x0 >= width : y0 < height;
			if ( left ? x0 < width : y0 < height ) {
				continue;
			}
			if ( left ) {
				offset = width;
			}
			for ( int y = 0; y < height && y0 + y < frameHeight; y++ ) {
				for ( int x = 0; x < width && x0 + x < frameWidth; x++ ) {
					int i0 = (y0 + y) * frameWidth + (x0 + x);
					pixels[ i0 ] = pixels[ i0 - offset ];
				}
			}
		}
	}	


	/**
	 * Decodes a block of coefficients to the coder buffer starting at next block position.
	 * @param coder output fixed point coefficient buffer
	 * @param coordinates (x,y) coordinates of the block decoded
	 * @return 0 if no blocks are left,
	 *         ESCAPE_CODE if the block does not fit into int precision, 
	 *         another non-zero code of the entropy decoder if the block is not decoded,
	 *         or 1 if successful
	 */
	public int decodeBlock( int coder[], int coordinates[] )
	{
		if ( curY >= frameHeight ) {
			return 0;
		}
		coordinates[ 0 ] = curX;
		coordinates[ 1 ] = curY;
		
		// The buffer is reused across blocks, so it is cleared before any pass writes into it.
		Arrays.fill( coder, 0 );
		
		// Times come from HighResTimer.elapsedMicros and are summed only inside the decode lock.
		long t0 = (long) HighResTimer.elapsedMicros();
		int code = blockDecoder.decodeShift( coder, weights, 10 );
		decodeNanos += (long) HighResTimer.elapsedMicros() - t0;
		// An escape returns before advanceBlock, so curX and curY still point at this block.
		// decodeLongBlock, called next under the same lock, then reports the same coordinates.
		if ( code == BlockDecoder.ESCAPE_CODE ) {
			return BlockDecoder.ESCAPE_CODE;
		}
		if ( code == 0 ) {
			t0 = (long) HighResTimer.elapsedMicros();
			blockDecoder.decodeOr( coder, weights, 10, 10 );
			blockDecoder.decodeOr( coder, weights, 0, 10 );
			decodeNanos += (long) HighResTimer.elapsedMicros() - t0;
			advanceBlock();
			return 1;
		} else {
			this.blockList.push( curX );
			this.blockList.push( curY );
			this.blockList.push( code );
			advanceBlock();			
		}
		return code;
	}


	public int decodeLongBlock( long coder[], int coordinates[] )
	{
		if ( curY >= frameHeight ) {
			return 0;
		}
		coordinates[ 0 ] = curX;
		coordinates[ 1 ] = curY;
		
		Arrays.fill( coder, 0 );
		
		int code = blockDecoder.decodeLong( coder, weights, 10 );
		if ( code != 0 ) {
			this.blockList.push( curX );
			this.blockList.push( curY );
			this.blockList.push( code );
			advanceBlock();
			return code;
		}
		blockDecoder.decodeOrLong( coder, weights, 20, 10 );
		blockDecoder.decodeOrLong( coder, weights, 0, 10 );
		advanceBlock();
		return 1;
	}
	
	/**
	 * Decodes macroblock of frame data (if provided). 
	 * @param hasAlphaO receives whether an alpha plane was decoded
	 * @param alpha alpha plane output
	 * @param output packed fixed point coefficient output
	 * @param longOutput long coefficient output
	 * @param coordinates macroblock coordinates
	 * @param ctTransformer gradient coders of the components
	 * @return Integer.MAX_VALUE if no macroblocks are left, SKIP_CODE or ERROR_CODE if the macroblock is not decoded,
	 *         statusSeven if the macroblock is to be reconstructed in long precision, 1 otherwise
	 */
	public int decodeMacroblock( boolean hasAlphaO[], short alpha[], int output[], long longOutput[], int coordinates[], GradientCoder ctTransformer[] ) throws IOException
	{
		int dataByte = 0;
		
		// Integer.MAX_VALUE marks the end here because the worker treats a return of 0 as success.
		if ( curY >= frameHeight ) {
			// no more macroblocks to decode
			return Integer.MAX_VALUE;
		}
		
		coordinates[ 0 ] = curX;
		coordinates[ 1 ] = curY;

		long t0 = (long) HighResTimer.elapsedMicros();
		// The first pass, at bit offset 20, returns the status that decides whether the macroblock
		// is decoded at all. The two later passes fill offsets 10 and 0.
		dataByte = coder.decodeFrame( false, output, longOutput, weights, 20, 10 );
		decodeNanos += (long) HighResTimer.elapsedMicros() - t0;
		if (dataByte == FrameDecoder2.statusTwo || dataByte == FrameDecoder2.statusOne ) {
			blockList.push( curX );
			blockList.push( curY );
			int code = dataByte;
			// FrameDecoder2 statuses are mapped to BlockDecoder codes so applyCopies handles both
			// decoding paths alike.
			if ( code == FrameDecoder2.statusTwo ) {
				code = BlockDecoder.SKIP_CODE;
			}
			if ( code == FrameDecoder2.statusOne ) {
				code = BlockDecoder.ERROR_CODE;
			}
			blockList.push( code );
			advanceBlock();
			return code;
		}

		t0 = (long) HighResTimer.elapsedMicros();
		coder.decodeFrame( true, output, longOutput, weights, 10, 10 );
		coder.decodeFrame( true, output, longOutput, weights, 0, 10 );			

		// hasAlphaO[0] tells the caller whether this macroblock's alpha plane was decoded. When it
		// is false the alpha buffer is not cleared and keeps earlier contents.
		if ( hasAlpha ) {
			hasAlphaO[0] = filter.decode( alpha );
			if ( hasAlphaO[0]  ) {
				Arrays.fill( alpha, (short)0 );
				coder.decodeToShorts( 1, 0, alpha, 0, 0, weights, 10, width );
			}			
		}
		
		// Gradient readers are created once per worker and reused. They read in component order 0,
		// 1, 2, then 3 only when alpha was decoded, to stay in step with the shared bitstream.
		if ( useTransform ) {
			if ( ctTransformer[0] == null ) {
				ctTransformer[0] = new GradientCoder( width, height,  null, coder );
			}
			ctTransformer[0].read();
			if ( ctTransformer[1] == null ) {
				ctTransformer[1] = new GradientCoder( width, height,  null, coder );
			}
			ctTransformer[1].read();
			if ( ctTransformer[2] == null ) {
				ctTransformer[2] = new GradientCoder( width, height, null, coder );
			}
			ctTransformer[2].read();
			if ( hasAlphaO[0] ) {
				if ( ctTransformer[3] == null ) {
					ctTransformer[3] = new GradientCoder( width, height, null, coder );
				}
				ctTransformer[3].read();
			}
		}
		decodeNanos += (long) HighResTimer.elapsedMicros() - t0;
		
		advanceBlock();
		if ( dataByte == FrameDecoder2.statusSeven ) {
			return FrameDecoder2.statusSeven;			
		}
		return 1;
	}
	

	/**
	 * Inverse transforms a block of coefficients to 8-bits RGB pixels.
	 * @param fixed block coefficients in packed fixed point format
	 * @param blockTmp additional block for faster transformation
	 * @param x x position of the block in pixels
	 * @param y y position of the block in pixels
	 */
	public void reconstructMacroblock( boolean hasAlpha, short alpha[], int fixed[], int blockTmp[], int x, int y, GradientCoder ctTransformer[] )
	{
		
		if ( debug ) printIntPlane( "DECODER  BEFORE TRANSFORM Macroblock Y component", fixed, x, y, 20 );			
		if ( debug ) printIntPlane( "DECODER  BEFORE TRANSFORM Macroblock U component", fixed, x, y, 10 );			
		if ( debug ) printIntPlane( "DECODER  BEFORE TRANSFORM Macroblock V component", fixed, x, y, 0 );			
		if ( debug && alpha != null ) printShortPlane( "DECODER  BEFORE TRANSFORM Macroblock A component", alpha, x, y );			
		
		// Inverse levels go from the smallest region outward: with paddedWidth 40 and levels 3, w
		// is 10, then 20, then 40. Each pass works in place on the top-left w by h region.
		for ( int level = 1; level <= levels; level++ ) {	
			int w = halveRepeatedly( paddedWidth, levels - level );
			int h = halveRepeatedly( paddedHeight, levels - level );
			// inverse lifting
			transformer.inverse( fixed, blockTmp, 0, 0, w, h, paddedWidth );
			if ( hasAlpha ) {
				ArrayWavelet.liftShorts( alpha, 0, 0, w, h, paddedWidth );
			}
		}

		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock Y component", fixed, x, y, 20 );			
		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock U component", fixed, x, y, 10 );			
		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock V component", fixed, x, y, 0 );			
		if ( debug && alpha != null ) printShortPlane( "DECODER AFTER TRANSFORM Macroblock A component", alpha, x, y );			


		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock Y component", fixed, x, y, 20 );			
		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock U component", fixed, x, y, 10 );			
		if ( debug ) printIntPlane( "DECODER AFTER TRANSFORM Macroblock V component", fixed, x, y, 0 );			

		// Gradients are added after the inverse transform and before pixels are written.
		// ctTransformer holds what this worker read in decodeMacroblock for the same macroblock.
		if ( useTransform ) {
			// add gradients to the components
			ctTransformer[0].addGradientToBits20( fixed );
			ctTransformer[1].addGradientToBits10( fixed );
			ctTransformer[2].addGradientToBits0( fixed );
			if ( hasAlpha ) {
				ctTransformer[3].addGradient( alpha );
			}
		}
		
		// blocks fully inside the frame need no bounds checks
		if ( x + width <= frameWidth && y + height <= frameHeight ) {
			writeArgbInts( alpha, fixed, x, y );
		} else {
			writeIntPixels( alpha, fixed, x, y );
		}
	}
	
	private final void printIntPlane( String name, int[] img, int x, int y, int shift )
	{
		System.out.println( name + " " + x + " " + y );
		for ( int yy = 0; yy < paddedHeight; yy++ ) {
			for ( int xx = 0; xx < paddedWidth; xx++  ) {
				int v = img[ yy * paddedWidth + xx ];
				// Extracts one signed 10-bit field: the mask keeps 10 bits and the shift pair
				// sign-extends them, so 0x3ff prints as -1.
				v = (v >> shift) & 0x3ff;
				v = (v << 22) >> 22;
				System.out.print( v + " " );				
			}
			System.out.println();
		}
		System.out.println();
	}

	private final void printLongPlane( String name, long[] img, int x, int y, int shift )
	{
		System.out.println( name + " " + x + " " + y );
		for ( int yy = 0; yy < paddedHeight; yy++ ) {
			for ( int xx = 0; xx < paddedWidth; xx++  ) {
				long v = img[ yy * paddedWidth + xx ];
				// Same for a 20-bit field of a long coefficient.
				v = (v >> shift) & 0xfffffL;
				v = (v << 44) >> 44;
				System.out.print( v + " " );				
			}
			System.out.println();
		}
		System.out.println();
	}

	private final void printShortPlane( String name, short[] img, int x, int y )
	{
		System.out.println( name + " " + x + " " + y );
		for ( int yy = 0; yy < paddedHeight; yy++ ) {
			for ( int xx = 0; xx < paddedWidth; xx++  ) {
				int v = img[ yy * paddedWidth + xx ];
				System.out.print( v + " " );				
			}
			System.out.println();
		}
		System.out.println();
	}
	
	/**
	 * Inverse transforms a block of long coefficients to 8-bits RGB pixels.
	 * @param fixed block coefficients in packed long fixed point format
	 * @param blockTmp additional block for faster transformation
	 * @param x x position of the block in pixels
	 * @param y y position of the block in pixels
	 */
	public void reconstructLongMacroblock( boolean hasAlpha, short alpha[], long fixed[], long blockTmp[], int x, int y, GradientCoder ctTransformer[] )
	{
		
		if ( debug ) printLongPlane( "DECODER  BEFORE TRANSFORM Macroblock Y component", fixed, x, y, 40 );			
		if ( debug ) printLongPlane( "DECODER  BEFORE TRANSFORM Macroblock U component", fixed, x, y, 20 );			
		if ( debug ) printLongPlane( "DECODER  BEFORE TRANSFORM Macroblock V component", fixed, x, y, 0 );			
		if ( debug && alpha != null ) printShortPlane( "DECODER  BEFORE TRANSFORM Macroblock A component", alpha, x, y );			
		
		for ( int level = 1; level <= levels; level++ ) {	
			int w = halveRepeatedly( paddedWidth, levels - level );
			int h = halveRepeatedly( paddedHeight, levels - level );
			// inverse lifting
			transformer.forwardLong( fixed, blockTmp, 0, 0, w, h, paddedWidth );
			if ( hasAlpha ) {
				ArrayWavelet.liftShorts( alpha, 0, 0, w, h, paddedWidth );
			}
		}

		if ( useTransform ) {
			// add gradients to the components
			ctTransformer[0].addGradientToLongBits40( fixed );
			ctTransformer[1].addGradientToLongBits20( fixed );
			ctTransformer[2].addGradientToLongBits0( fixed );
			if ( hasAlpha ) {
				ctTransformer[3].addGradient( alpha );
			}
		}
		
		if ( debug ) printLongPlane( "DECODER AFTER TRANSFORM Macroblock Y component", fixed, x, y, 40 );			
		if ( debug ) printLongPlane( "DECODER AFTER TRANSFORM Macroblock U component", fixed, x, y, 20 );			
		if ( debug ) printLongPlane( "DECODER AFTER TRANSFORM Macroblock V component", fixed, x, y, 0 );			
		if ( debug && alpha != null ) printShortPlane( "DECODER AFTER TRANSFORM Macroblock A component", alpha, x, y );			

		// blocks fully inside the frame need no bounds checks
		if ( x + width <= frameWidth && y + height <= frameHeight ) {
			writeArgbLongs( alpha, fixed, x, y );
		} else {
			writeLongPixels( alpha, fixed, x, y );
		}
	}

	
	private final void writeIntPixels( short blockA[], int block[], int x, int y )
	{
		int yf;
		int r, g, b, a;
		int u, v;
		int m;
		int speed = 0;
		
		// The speed setting applies only to frames without an alpha channel.
		if ( reader != null && ! hasAlpha ) {
			speed = reader.getSpeed();
		}
		
		// Rows and columns past the frame edge are dropped, for blocks overhanging the right or
		// bottom border.
		for ( int i = 0; i < height && y + i < frameHeight; i++ ) {
			for ( int k = 0; k < width; k++ ) {
				if ( x + k < frameWidth ) {
					a = 255;
					if ( hasAlpha ) {
						a = blockA[ (i + margin) * paddedWidth + k + margin ];
						if ( a < 0 ) {
							a = 0;
						} else if ( a > 255 ) {
							a = 255;
						}
					}
					m = block[ (i + margin) * paddedWidth + k + margin ];
					if ( packedMode ) {
						// In packed mode the top field, taken with an arithmetic shift, is the
						// first channel. The fields at bits 10-19 and 0-9 are sign-extended,
						// halved and centred on 128, so a field of -20 gives 118.
						r = m >> 20;
						if ( r < 0 ) {
							r = 0;
						} else if ( r > 255 ) {
							r = 255;
						}
						u = (m << 12 >> 22 >> 1) + 128;
						v = (m << 22 >> 22 >> 1) + 128;
						if ( u < 0 ) {
							u = 0;
						} else if ( u > 255 ) {
							u = 255;
						}
						if ( v < 0 ) {
							v = 0;
						} else if ( v > 255 ) {
							v = 255;
						}
						pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | r << 16 | u << 8 | v;
					} else {
						// Reverses a colour transform. With fields 100, 8 and 4 from the top down,
						// yf is 100 - (8 + 4) / 4 = 97, g is 4 + 97 = 101 and b is 8 + 97 = 105.
						// The two lower fields are summed before the quarter is taken, as for
						// interior blocks.
						yf = (m >> 20) - ((m << 12 >> 22) + (m << 22 >> 22)) / 4;
						g = (m << 22 >> 22) + yf;
						b = (m << 12 >> 22) + yf;
						
						// alpha taken from the brightest channel
						if ( speed != 0 && speed == 1 ) {
							a = g;
							if ( yf > a ) {
								a = yf;
							}
							if ( b > a ) {
								a = b;
							}
							if ( a < 0 ) {
								a = 0;
							} else if ( a > 255 ) {
								a = 255;
							}
						}

						if ( g < 0 ) {
							g = 0;
						} else if ( g > 255 ) {
							g = 255;
						}						
						if ( yf < 0 ) {
							yf = 0;
						} else if ( yf > 255 ) {
							yf = 255;
						}						
						if ( b < 0 ) {
							b = 0;
						} else if ( b > 255 ) {
							b = 255;
						}
						pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | g << 16 | yf << 8 | b;
					}
				}
			}
		}
	}


	private final void writeLongPixels( short blockA[], long block[], int x, int y )
	{
		int yf;
		int r, g, b, a;
		int u, v;
		int speed = 0;		
		if ( reader != null && !hasAlpha ) {
			speed = reader.getSpeed();
		}
		
		for ( int i = 0; i < height && y + i < frameHeight; i++ ) {
			for ( int k = 0; k < width; k++ ) {
				if ( x + k < frameWidth ) {
					a = 255;
					if ( hasAlpha ) {
						a = blockA[ (i + margin) * paddedWidth + k + margin ];
						// A zero alpha writes a fully transparent zero pixel and skips the colour
						// conversion.
						if ( a == 0 ) {
							pixels[ ( y + i ) * frameWidth + ( x + k ) ] = 0;
							continue;
						}
						if ( a < 0 ) {
							a = 0;
						} else if ( a > 255 ) {
							a = 255;
						}
					}
					long m = block[ (i + margin) * paddedWidth + k + margin ];
					if ( packedMode ) {
						r = (int) (m >> 40);
						if ( r < 0 ) {
							r = 0;
						} else if ( r > 255 ) {
							r = 255;
						}
						u = (int) (m << 24 >> 44 >> 1) + 128;
						v = (int) (m << 44 >> 44 >> 1) + 128;
						if ( u < 0 ) {
							u = 0;
						} else if ( u > 255 ) {
							u = 255;
						}
						if ( v < 0 ) {
							v = 0;
						} else if ( v > 255 ) {
							v = 255;
						}
						pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | r << 16 | u << 8 | v;					
					} else {
						yf = (int) ((m >> 40) - ((m << 24 >> 44) + (m << 44 >> 44)) / 4L);
						g = (int) (m << 44 >> 44) + yf;
						b = (int) (m << 24 >> 44) + yf;
						
						// alpha taken from the brightest channel
						if ( speed != 0 && speed == 1 ) {
							a = g;
							if ( yf > a ) {
								a = yf;
							}
							if ( b > a ) {
								a = b;
							}
							if ( a < 0 ) {
								a = 0;
							} else if ( a > 255 ) {
								a = 255;
							}
						}
						
						if ( g < 0 ) {
							g = 0; 
						} else if ( g > 255 ) {
							g = 255;
						}						
						if ( yf < 0 ) {
							yf = 0;
						} else if ( yf > 255 ) {
							yf = 255;
						}						
						if ( b < 0 ) {
							b = 0;
						} else if ( b > 255 ) {
							b = 255;
						}
						pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | g << 16 | yf << 8 | b;
					}
				}
			}
		}
	}
	
	
	private final void writeArgbInts( short blockA[], int block[], int x, int y )
	{
		int r, g, b, a;
		int u, v;
		int m;
		int speed = 0;
		
		if ( reader != null && !hasAlpha ) {
			speed = reader.getSpeed();
		}
		
		if ( debug ) System.out.println(  "ARGB"  );
		
		// No frame bounds checks: the caller uses this only when the whole block lies inside the
		// frame.
		for ( int i = 0; i < height; i++ ) {
			for ( int k = 0; k < width; k++ ) {
				a = 255;
				if ( hasAlpha ) {
					a = blockA[ (i + margin) * paddedWidth + k + margin ];
					// A zero alpha writes a fully transparent zero pixel and skips the colour
					// conversion.
					if ( a == 0 ) {
						pixels[ ( y + i ) * frameWidth + ( x + k ) ] = 0;
						continue;
					}
					if ( a < 0 ) {
						a = 0;
					} else if ( a > 255 ) {
						a = 255;
					}
				}
				m = block[ (i + margin) * paddedWidth + k + margin ];
				if ( packedMode ) {
					r = m >> 20;
					if ( r < 0 ) {
						r = 0;
					} else if ( r > 255 ) {
						r = 255;
					}
					u = (m << 12 >> 22 >> 1) + 128;
					v = (m << 22 >> 22 >> 1) + 128;
					if ( u < 0 ) {
						u = 0;
					} else if ( u > 255 ) {
						u = 255;
					}
					if ( v < 0 ) {
						v = 0;
					} else if ( v > 255 ) {
						v = 255;
					}
					if ( u < 0 || v < 0 ) {
						System.out.print( "u=" + u + " v=" + v );						
					}
					pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | r << 16 | u << 8 | v;
				} else {
					r = (m >> 20) - ((m << 12 >> 22) + (m << 22 >> 22)) / 4;
					g = (m << 22 >> 22) + r;
					b = (m << 12 >> 22) + r;
					if ( g < 0 ) {
						g = 0;
					} else if ( g > 255 ) {
						g = 255;
					}						
					if ( r < 0 ) {
						r = 0;
					} else if ( r > 255 ) {
						r = 255;
					}						
					if ( b < 0 ) {
						b = 0;
					} else if ( b > 255 ) {
						b = 255;
					}
					// alpha taken from the brightest channel
					if ( speed != 0 && speed == 1 ) {
						a = g;
						if ( r > a ) {
							a = r;
						}
						if ( b > a ) {
							a = b;
						}
					}
					pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | g << 16 | r << 8 | b;
				}
				if ( debug ) System.out.print( Integer.toHexString( pixels[ ( y + i ) * frameWidth + ( x + k ) ] ) + " " );
			}
			if ( debug ) System.out.println();
		}
	}


	private final void writeArgbLongs( short blockA[], long block[], int x, int y )
	{
		int r, g, b, a;
		int u, v;
		int speed = 0;		
		if ( reader != null && !hasAlpha ) {
			speed = reader.getSpeed();
		}
		
		for ( int i = 0; i < height; i++ ) {
			for ( int k = 0; k < width; k++ ) {
				a = 255;
				if ( hasAlpha ) {
					a = blockA[ (i + margin) * paddedWidth + k + margin ];
					if ( a < 0 ) {
						a = 0;
					} else if ( a > 255 ) {
						a = 255;
					}
				}
				long m = block[ (i + margin) * paddedWidth + k + margin ];
				if ( packedMode ) {
					r = (int) (m >> 40);
					if ( r < 0 ) {
						r = 0;
					} else if ( r > 255 ) {
						r = 255;
					}
					u = (int) ((m << 24 >> 44 >> 1) + 128L);
					v = (int) ((m << 44 >> 44 >> 1) + 128L);
					if ( u < 0 ) {
						u = 0;
					} else if ( u > 255 ) {
						u = 255;
					}
					if ( v < 0 ) {
						v = 0;
					} else if ( v > 255 ) {
						v = 255;
					}
					if ( u < 0 || v < 0 ) {
						System.out.print( "u=" + u + " v=" + v );						
					}
					pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | r << 16 | u << 8 | v;
				} else {
					r = (int) ((m >> 40) - ((m << 24 >> 44) + (m << 44 >> 44)) / 4L);
					g = (int) (m << 44 >> 44) + r;
					b = (int) (m << 24 >> 44) + r;
					if ( g < 0 ) {
						g = 0; 
					} else if ( g > 255 ) {
						g = 255;
					}						
					if ( r < 0 ) {
						r = 0;
					} else if ( r > 255 ) {
						r = 255;
					}						
					if ( b < 0 ) {
						b = 0;
					} else if ( b > 255 ) {
						b = 255;
					}						
					// alpha taken from the brightest channel
					if ( speed != 0 && speed == 1 ) {
						a = g;
						if ( r > a ) {
							a = r;
						}
						if ( b > a ) {
							a = b;
						}
					}
					pixels[ ( y + i ) * frameWidth + ( x + k ) ] = a << 24 | g << 16 | r << 8 | b;
				}
			}
		}
	}

	
	/**
	 * Halves a size the given number of times, rounding up.
	 * @param width size to halve
	 * @param levels number of halvings
	 * @return halved size
	 */
	public static int halveRepeatedly( int width, int levels ) {
		// Rounds up on each halving: 17 halved twice gives 9, then 5.
		while ( levels --> 0 ) {
			width = ( width + 1 ) >> 1;
		}
		return width;
	}
	
	
	// decode procedure //////////////////////////////////

	private class DecodeWorker implements Runnable {
		/**
		 * Each worker owns its coefficient, alpha and gradient buffers, so only the decode step
		 * needs the shared lock.
		 */
		private int workerIndex;
		private int workerCount;
		private int coefficients[];
		private int coefficientsCopy[];
		private short alpha[];
		private boolean doneFlag[] = new boolean[1];
		private long longbufferA[];
		private long longbufferB[];
		private int coordinates[] = new int[ 2 ];
		private long test[];
		private GradientCoder[] ctTransformer = new GradientCoder[4]; 
		private int[] test2;
				
		/**
		 * Constructs thread worker to decode macroblocks of the frame.
		 * @param threadIndex index of the worker (0 for thread that calls decode, and 1...count-1 for new threads)
		 * @param threadCount number of workers
		 */
		public DecodeWorker( int threadIndex, int threadCount ) {
			this.workerIndex = threadIndex;
			this.workerCount = threadCount;
			this.coefficients = new int[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
			this.coefficientsCopy = new int[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
			test2 = new int[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
			test = new long[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
			// Long buffers are allocated up front only in long mode.
			if ( isLongMode(VideoFrameDecoder.this) ) {
				this.longbufferA = new long[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
				this.longbufferB = new long[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];				
			}
			if ( hasAlpha )  {
				this.alpha = new short[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
			}
		}
		
			
		/**
		 * Starts worker to decode blocks while there are block data left.
		 */
		public void run()
		{
			try {
				while( true ) {
					// take the next block under the shared lock
					int decodeCode = 0;
					boolean useLong = false;
					// All decode calls share one bitstream and one scan position, so they run
					// under this lock. The threads array serves as the lock object, which is why
					// decodeAll allocates it even single-threaded. Reconstruction below runs
					// outside the lock, in parallel, on macroblocks that never overlap.
					synchronized( VideoFrameDecoder.getThreads(VideoFrameDecoder.this) ) {
						if ( isLongMode(VideoFrameDecoder.this) ) {
							decodeCode = decodeMacroblock( doneFlag, alpha, coefficients, longbufferA, coordinates, ctTransformer );
							// statusSeven means this macroblock is reconstructed from the long
							// buffer; 0 counts as a decoded macroblock.
							if ( decodeCode == FrameDecoder2.statusSeven ) {
								useLong = true;
								decodeCode = 1;
							}
							if (  decodeCode == Integer.MAX_VALUE ) {
								return;
							}
							if ( decodeCode == 0 ) {
								decodeCode = 1;
							}
						} else {
							decodeCode = decodeBlock( coefficients, coordinates );
							if ( decodeCode == BlockDecoder.ESCAPE_CODE ) {
								useLong = true;
								// Long buffers are allocated on this worker's first escaped block,
								// unless long mode already allocated them in the constructor.
								if ( longbufferA == null ) {
									this.longbufferA = new long[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];
									this.longbufferB = new long[ getPaddedWidth(VideoFrameDecoder.this) * getPaddedHeight(VideoFrameDecoder.this) ];	
								}
								decodeCode = decodeLongBlock( longbufferA, coordinates );
							}
						}
					}
					
					// Only 1 leads to reconstruction. Skip and error codes fall through to the
					// next block and are filled later by applyCopies.
					if ( decodeCode == 1 ) {
						if ( useLong ) {
							reconstructLongMacroblock( doneFlag[0], alpha, longbufferA, longbufferB, coordinates[ 0 ], coordinates[ 1 ], ctTransformer );
						} else {
							reconstructMacroblock( doneFlag[0], alpha, coefficients, coefficientsCopy, coordinates[ 0 ], coordinates[ 1 ], ctTransformer );
						}
					}
					
					if ( decodeCode == 0 || decodeCode == Integer.MAX_VALUE  ) {
						break;
					}
	            }
			} catch ( Exception e ) {
				// An exception ends only this worker; the others keep taking blocks until the
				// frame ends.
				System.err.println( "Exception on decoding: " + e );
				System.out.println( "Exception on decoding: " + e );
				e.printStackTrace( System.out );
			}
		}
	}

	
	public static int getPaddedWidth( VideoFrameDecoder videoFrameDecoder )
	{
		return videoFrameDecoder.paddedWidth;
	}


	public static int getPaddedHeight( VideoFrameDecoder videoFrameDecoder )
	{
		return videoFrameDecoder.paddedHeight;
	}


	public static boolean isLongMode( VideoFrameDecoder videoFrameDecoder )
	{
		return videoFrameDecoder.longMode;
	}


	public static Thread[] getThreads( VideoFrameDecoder videoFrameDecoder )
	{
		return videoFrameDecoder.threads;
	}
	
}
