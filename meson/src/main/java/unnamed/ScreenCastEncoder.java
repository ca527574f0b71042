package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.libjpegturbo.turbojpeg.TJCompressor;



import unnamed.RenderServer.ScreenRequest;

public class ScreenCastEncoder implements ImageObserver {
	/**
	 * Gates all console tracing in this class; it is static, so setDebug on any instance turns it
	 * on for every instance.
	 */
	public static boolean debug = false ;
	/**
	 * When true, pixels are written straight into the image's int raster by copyPixels instead of
	 * going through setRGB.
	 */
	private boolean useFastCopy = true ;
	/**
	 * Supplies the remote client, the PDF viewer and render requests; while it is null,
	 * writeHeader writes nothing.
	 */
	private RenderServer source ;
	public static boolean diffEnabled ;
	public static boolean flagE = false ;
	public static boolean flagF = true ;
	/**
	 * Static and shared; enables frameCounter, blockLastSent and the progressive resend of stale
	 * blocks.
	 */
	public static boolean blockTracking = true ;
	/**
	 * Only reported to the decoder through flagForceI; encode never reads it to choose a frame
	 * type, and clearForceI resets it.
	 */
	public static boolean forceIFrame = false ;
	/**
	 * Set by encode once a client of the matching type connects, and never cleared, so every
	 * instance then runs pan detection.
	 */
	public static boolean ipadMode = false ;
	/**
	 * Selects computeBlocks (block map, allowing P frames) over computeDirtyRect (a single
	 * bounding rectangle).
	 */
	public static boolean useBlockDiff = true ;
	/**
	 * Packs changed or progressive blocks into a grid image up to 1024 pixels wide instead of a
	 * one-block-wide column.
	 */
	public static boolean altProgressive = false ;
	
	// JPEG encoding quality
	public static int defaultQuality = 90 ;
	public static int toolbarQuality = 90 ;
	public static int toolbarLoQuality = 60 ;
	/**
	 * Quality used for the frame being encoded, either hiQuality or loQuality; the strip threads
	 * read this static value while they run.
	 */
	public static int currentQuality ;
	/**
	 * Overwritten by the constructor, setBlockTracking and the setQuality presets, which affects
	 * every instance.
	 */
	public static int loQuality = 60 ;
	public static int hiQuality = 98 ;
	public static int toolbarHiQuality = 95 ;
	
	/**
	 * Opaque subsampling codes passed to compressImage; compressJpeg only checks whether the value
	 * is 1092 (equal to fullSubsampling) to choose TurboJPEG subsampling setting 0, and uses 1 for
	 * anything else.
	 */
	public static int defaultSubsampling = 1041 ;
	public static int fullSubsampling = 1092 ;
	
	private boolean toolbarMode = false ;
	
	private int tilesX = 2 ;
	private int tilesY = 2 ;

	/**
	 * Encoder modes
	 */
	public static int modeDefault = 0 ;
	public static int modeAlt = 1 ;

	/**
	 * Frame type codes
	 */
	public static int frameI = 0 ;
	public static int frameP = 1 ;
	public static int frameLP = 2 ;
	public static int frameZ = 3 ;
	/**
	 * Written only by the pan path; getFrameTypeName reports it as "P".
	 */
	public static int frameD = 4 ;

	private static int blockShift = 4 ;
	/**
	 * 16 pixels; computeBlocks maps pixel coordinates to blocks by shifting with blockShift, so
	 * the two must stay consistent.
	 */
	public static int blockSize = 1 << blockShift ;
	
	// encoder mode
	private int mode ;
	
	// last compressed image as byte data
	private byte frameData[] ;

	// full sized frame (usually I frame) image buffer
	private BufferedImage fullImage ;
	
	// dirty rect
	private int dirtyX ;
	/**
	 * The dirty rectangle uses exclusive right and bottom edges aligned to block boundaries and
	 * clamped to the frame.
	 */
	private int dirtyY ;
	private int dirtyRight ;
	private int dirtyBottom ;

	private int width, height ;
	/**
	 * Updated only inside writeHeader, so frames encoded without a source or returned headerless
	 * leave it unchanged.
	 */
	private int lastFrameType ;

	// tile sized image buffer (left-to-right and top-to-bottom)
	private Image tileImages[] = new Image[tilesX*tilesY] ;

	// pixels of previous frame
	private int prevPixels[] ;
	// pixels of difference from previous frame (-128 to +128)
	private int diffPixels[] ;
	
	// buffer pixels
	private int prevPixelsBuf[] ;
	/**
	 * Request that produced prevPixels; detectPan compares the new request rectangle with it to
	 * measure a pan.
	 */
	private ScreenRequest prevRequest ;
	
	// width or height of view is changed
	private boolean sizeChanged ;
	
	// cached image for LP frames
	private BufferedImage lpImage ;
	/**
	 * Reused across frames while its size still matches, tracked by cachedCf for the column layout
	 * and by cacheCols/cacheRows for the grid layout.
	 */
	private BufferedImage changedBlocksImage ;
	private BufferedImage progressiveImage ;
	private int lpWidth, lpHeight ;
	/**
	 * Set by computeBlocks or computeDirtyRect when nothing changed, by a zero-pixel pan, by
	 * zFrameOnly, or while a PDF page is off screen.
	 */
	private boolean zFrame ;
	/**
	 * Set by computeBlocks when the changed blocks are sparse enough for a P frame; it is cleared
	 * at the start of each full comparison.
	 */
	private boolean useProgressive ;
	/**
	 * Result of detectPan; it is written only in ipadMode, so it stays false otherwise.
	 */
	private boolean useDFrame ;
	
	private int frameCount ;
	
	private StripEncoder threads[] ;
	private BufferedImage tileBuffers[] = new BufferedImage[tilesX*tilesY] ; 
	private BufferedImage stripBuffers[] = new BufferedImage[tilesX*tilesY] ; 
	
	private int activeTilesX, activeTilesY ;
	
	// high quality encoding
	private boolean hiQualityEncoding = true ;
	/**
	 * Incremented only by Z frames and reset by every frame that carries image data; after four Z
	 * frames in a row, encode switches to hiQuality.
	 */
	private int hiQualityCounter = 0 ;
	private boolean lastFrameWasHi ;
	
	// scale x and y for decoder
	private float scaleX = -1.0f, scaleY = -1.0f ;
	
	public static Object perf ;
	public static double perfTimeA ;
	public static double perfTimeB ;
	
	// dirty state
	private boolean dirtyFlag ;
	private int dirtyCount ;

	// frame number of last sent blocks
	private int blockLastSent[] ;
	// block x,y count
	private int blockCols, blockRows ;
	// scan row for sending most faded block
	private int scanRow ;
	// current frame number
	private int frameCounter ;
	
	// number of progressive rows per update
	private final int progressiveRows = 1 ;
	/**
	 * A block is stale when frameCounter minus its blockLastSent entry exceeds this; for example,
	 * counter 25 against 14 gives 11, which is stale. Integer.MAX_VALUE entries, meaning sent at
	 * high quality, give a negative gap and never qualify.
	 */
	private final int staleThreshold = 10 ;
	
	/**
	 * First block row of the current progressive update, or -1 until one is found; written into
	 * every header.
	 */
	private int progressiveRow = -1 ;
	/**
	 * progressiveCount that the column-layout progressive image was sized for, so the image is
	 * rebuilt when the count changes.
	 */
	private int lastProgRows ;

	private int scratchGrid[][] = new int[2][2] ;
	/**
	 * Only printed in debug output; the strip thread count follows the tile grid, not this value.
	 */
	private static int cores = countCores() ;
	
	/**
	 * Chosen on every encode call: TYPE_INT_RGB when rgbFrames is set or for the two client types
	 * checked, otherwise TYPE_INT_ARGB. Buffers created earlier keep their old type.
	 */
	private int imageType ;
	
	public static int debugCounter ;
	
	/**
	 * Replaced by the source's depthMapEncoder when a source is given to the constructor;
	 * writeHeader reports its activity and occlusion grid.
	 */
	public OcclusionProbe pointerState = new OcclusionProbe() ;
	
	private final int blockRowsPerUpdate = 1 ;
	
	/**
	 * Builds an encoder with mode -1 and no source, which is neither modeDefault nor modeAlt.
	 */
	public ScreenCastEncoder() {
		this( -1 ) ;
	}
	
	public ScreenCastEncoder( int mode ) {
		this( null, mode, false ) ;
	}

	/**
	 * Sets the static loQuality for every instance; in toolbar mode, setBlockTracking then
	 * overrides it again, giving toolbarLoQuality (60) while blockTracking is true.
	 */
	public ScreenCastEncoder( RenderServer source, int mode, boolean toolbarMode ) {
		super() ;
		this.source = source ;
		this.mode = mode ;
		this.toolbarMode = toolbarMode ;
		loQuality = toolbarMode ? toolbarQuality : defaultQuality ;
		if( toolbarMode ) {
			hiQuality = toolbarHiQuality ;
			setBlockTracking( blockTracking ) ;
		}
		if( source != null ) {
			pointerState = source.depthMapEncoder ;
		}
		if( debug ) System.out.println( "MesonGLScreenCastEncoder created nCores="+cores ) ;
	}
	
	/**
	 * Does not refresh pointerState, which keeps whatever the constructor assigned.
	 */
	public void setSource( RenderServer source ) {
		this.source = source ;
	}
	
	/**
	 * The next tracked encode reallocates blockLastSent, fills it with the current counter and
	 * restarts the scan at row 0.
	 */
	public void clearBlocks() {
		blockLastSent = null ;
	}

	/**
	 * Name last passed to setQuality, including names it does not recognize.
	 */
	private static String prevQualityName ;
	/**
	 * Set when a preset steps up from "low" or "med"; encode then runs resetBlockTimes so blocks
	 * already sent at the old high quality become eligible again.
	 */
	private static boolean qualityChanged = false ;
	private static String pendingQuality = null ;
	/**
	 * Saves the current preset name and applies a new one; further pushes are ignored until
	 * popQuality. If no preset was set yet, pendingQuality stays null, so the push is not recorded
	 * and popQuality restores nothing.
	 */
	public static void pushQuality( String name ) {
		if( pendingQuality == null ) {
			pendingQuality = prevQualityName ;
			setQuality( name ) ;
		}
	}
	public static void popQuality() {
		if( pendingQuality != null ) {
			setQuality( pendingQuality ) ;
		}
		pendingQuality = null ;
	}
	/**
	 * Null is ignored. Unknown names change no numbers but still become prevQualityName. For
	 * example, "low" followed by "high" sets lo/hi to 60/95 and raises qualityChanged.
	 */
	public static void setQuality( String quality ) {
		if( quality == null ) return ;
		if( quality.equals( "low" ) ) {
			loQuality = 20 ;
			hiQuality = 75 ;
			if( debug ) System.out.println( "Quality: "+loQuality+" "+hiQuality+" " ) ;
		} else
		if( quality.equals( "med" ) ) {
			loQuality = 40 ;
			hiQuality = 85 ;
			if( prevQualityName != null && prevQualityName.equals( "low" ) ) {
				qualityChanged = true ;
			}
			if( debug ) System.out.println( "Quality: "+loQuality+" "+hiQuality+" " ) ;
		} else
		if( quality.equals( "high" ) ) {
			loQuality = 60 ;
			hiQuality = 95 ;
			if( prevQualityName != null && ( prevQualityName.equals( "low" ) || prevQualityName.equals( "med" ) ) ) {
				qualityChanged = true ;
			}
			if( debug ) System.out.println( "Quality: "+loQuality+" "+hiQuality+" " ) ;
		}
		prevQualityName = quality ;
	}
	
	public void clearForceI( boolean sentImage ) {
		forceIFrame = false ;
	}
	
	/**
	 * Changes the static flag and loQuality for every instance, in toolbar and non-toolbar mode
	 * alike.
	 */
	public void setBlockTracking( boolean enable ) {
		blockTracking = enable ;
		if( blockTracking ) {
			loQuality = toolbarLoQuality ;
		} else {
			loQuality = toolbarQuality ;
		}
	}
	
	public void setDebug( boolean debug ) {
		ScreenCastEncoder.debug = debug ;
	}
	
	/**
	 * Returning false tells AWT that no further image updates are wanted.
	 */
	public boolean imageUpdate( Image img, int infoflags, int x, int y, int w, int h ) {
		return false ;
	}

	public int getFrameCount() {
		return frameCount ;
	}
	
	public int getDirtyCount() {
		return dirtyCount ;
	}
	
	public boolean isDirty() {
		return dirtyFlag ;
	}

	/**
	 * Returns frame type on last encoding
	 */
	public String getFrameTypeName() {
		if( lastFrameType == frameI ) return "I" ; else
			if( lastFrameType == frameZ ) return "Z" ; else
				if( lastFrameType == frameLP ) return "LP" ; else
					return "P" ;
	}

	/**
	 * save current pixels for next frame
	 */
	private final void savePixels( int pixels[], ScreenRequest request ) {
		// prevPixels must hold at least pixels.length entries, which encode ensures before any
		// call. A null array leaves both the stored pixels and the stored request unchanged.
		if( debug && pixels != null ) System.out.println( "Encoder savePixels pixels.length="+pixels.length+" prevPixels.length="+prevPixels.length ) ;
		if( pixels != null ) {
			System.arraycopy( pixels, 0, prevPixels, 0, pixels.length ) ;
			prevRequest = request ;
		}
	}
	
	/**
	 * 
	 * @param zFrameOnly Generate z-frame only if possible instead of full screencast image
	 * @return compressed byte array of screen cast image(s)
	 */
	public byte[] encode( int pixels[], int screenX, int screenY, int imageWidth, int imageHeight, int frameNumber, boolean forcedIFrame, boolean zFrameOnly, float scaleX, float scaleY, int encodeFlags, long startTime, long packetNumber, byte[] clientMessages, byte[] panViewMatrix, ScreenRequest request, ScreenRequest newRequest ) {
			// Switching to 4x1 tiles for this client type is permanent for the instance, and
			// ipadMode is static.
			String device = null ;
			if( source != null && source.getRemoteClient() != null ) {
				device = source.getRemoteClient().clientType ;
				if( device.equals( "iPad" ) ) {
					tilesX = 4 ;
					tilesY = 1 ;
					ipadMode = true ;
				}
			}

			if( MesonApplet.rgbFrames || ( device != null && device.equals( "iPad" ) ) || ( device != null && device.equals( "android" ) ) ) {
				imageType = BufferedImage.TYPE_INT_RGB ;
			} else {
				imageType = BufferedImage.TYPE_INT_ARGB ;
			}
		// Must run before blocks are scanned so that rows already sent at the old high quality are
		// counted as stale again.
		if( qualityChanged ) {
			resetBlockTimes() ;
			qualityChanged = false ;
		}
		// Microseconds from nanoTime (milliseconds on fallback); the difference is sent as the
		// encoder time in each header.
		long start = nanoTime();
		// frame size
		width = imageWidth ;
		height = imageHeight ;
		if( debug ) System.out.println( "encode "+imageWidth+"x"+imageHeight+" frameNo="+frameNumber+" forcedIFrame="+forcedIFrame+" request="+newRequest+" pixels="+pixels ) ;
		
		if( prevPixels == null || prevPixels.length != imageWidth*imageHeight ) {
			prevPixels = new int[imageWidth*imageHeight] ;
			prevPixelsBuf = new int[imageWidth*imageHeight] ;
			forcedIFrame = true ;
			sizeChanged = true ;
		} else 
		if( sizeChanged ) {
			forcedIFrame = true ;
			sizeChanged = false ;
		}

		// Block counts round up as computeBlocks rounds gridCols (width 1000 gives 63 columns,
		// the last one partial).
		if( blockTracking ) {
			// frameCounter advances only while tracking is on; the block map is reset whenever the
			// block grid size changes.
			frameCounter++ ;
			int blocksX = ( imageWidth + blockSize - 1 ) / blockSize ;
			int blocksY = ( imageHeight + blockSize - 1 ) / blockSize ;
			if( blockLastSent == null || blockCols != blocksX || blockRows != blocksY ) {
				blockLastSent = new int[blocksX*blocksY] ;
				blockCols = blocksX ;
				blockRows = blocksY ;
				Arrays.fill( blockLastSent, frameCounter ) ;
				scanRow = 0 ;
				progressiveBlocks = new byte[blocksX*progressiveRows] ;
			}
		}
		
		// LO_QUALITY_FRAME or HI_QUALITY_ENCODING
		hiQualityEncoding = hiQualityCounter >= 4 ;
		currentQuality = ( hiQualityEncoding ) ? hiQuality : loQuality ;
		if( debug ) System.out.println( "LO_QUALITY="+loQuality+" HI_QUALITY="+hiQuality+" CURR_QUALITY="+currentQuality ) ;
		
		// force I frame when changing into HI_QUALITY_ENCODING
		if( hiQualityEncoding && !lastFrameWasHi ) {
			forcedIFrame = true ;
			if( debug ) System.out.println( "HI_QUALITY_ENCODING="+hiQualityEncoding+" lastFrameWasHiQuality="+lastFrameWasHi+" forcedIFrame="+forcedIFrame ) ;
		}
			
		try {
			if( !forcedIFrame ) {
				// With zFrameOnly, no comparison or progressive scan runs, so progressiveCount
				// keeps its value from the previous frame.
				if( zFrameOnly ) {
					zFrame = true ;
				} else {
					// compare the new image with previous frame then find dirty rectangle
					zFrame = false ;
					useProgressive = false ;
					
					// A pan that rounds to zero pixels on both axes (for example dX 1 at scale 0.4
					// gives (int)0.9 = 0) is sent as a Z frame instead.
					if( ipadMode ) {
						useDFrame = detectPan( newRequest, pixels ) ;
						if( useDFrame && (panX == 0) && (panY == 0) ) {
							zFrame = true ;
							if( debug ) System.out.println( "************ ZFrame generated instead of D-frame" ) ;
						}
					}

					// find changed blocks or dirty rectangle
					if( !useDFrame ) {
						if( useBlockDiff ) {
							computeBlocks( pixels ) ;
						} else {
							computeDirtyRect( pixels ) ;
						}
					}
					// Chooses the progressive row from blockLastSent as it stood before this
					// frame's changed blocks are marked as sent.
					if( blockTracking ) {
						updateProgressive() ;
					}
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
				DataOutputStream dos = new DataOutputStream( baos ) ;
				PdfViewer pdf = null ;
				// While the open PDF page is off screen, every frame becomes a Z frame; zSkipped
				// remembers this so the first frame with the page back on screen sets
				// forcedIFrame.
				if( source != null && source.isZoomEnabled() ) {
					pdf = source.getPdfViewer() ;
					if( pdf != null && pdf.isOpen() && pdf.isPageOffscreen() ) {
						zFrame = true ;
						zSkipped = true ;
						if( debug ) System.out.println( "************ ZFrame generated instead of pdf page outside the screen" ) ;
					} else
					if( zSkipped ) {
						forcedIFrame = true ;
						zSkipped = false ;
					} 
				}
				// Z layout: start time, header, then optional progressive bitmap and JPEG, client
				// messages and pan matrix, each length-prefixed; prevPixels is not updated.
				if( zFrame ) {
					// if frame is z type, new frame is header data only (x,y,w,h,frameType)
					if( debug ) System.out.println( "Make Z" ) ;
					
					dos.writeLong( startTime ) ;
					
					writeHeader( dos, screenX, screenY, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight, frameZ, frameNumber, 0, 0, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
					
					if( progressiveCount > 0 ) {
						frameData = encodeProgressive( pixels ) ;
						writeBytes( dos, packBits( progressiveBlocks ) ) ;
						writeBytes( dos, frameData ) ;
						if( debug ) System.out.println( "Add Progressive "+progressiveCount+" bytes="+frameData.length ) ;
					}
					
					if( clientMessages != null ) {
						writeBytes( dos, clientMessages ) ;
					}
					if( panViewMatrix != null ) {
						writeBytes( dos, panViewMatrix ) ;
					}
					
					dos.close() ;
					hiQualityCounter++ ;
					return baos.toByteArray() ;
				}
				
				// D frame: the exposed bands are encoded at loQuality, and the header carries
				// panX/panY in the data X/Y slots with a zero data size. The horizontal band is
				// followed by the vertical band in dFrameData.
				if( useDFrame ) {
					// moving pixels are send as Motion frame
					hiQualityEncoding = false ;
					currentQuality = loQuality ;

					frameData = encodeMotion( pixels ) ;
					// Saved after encoding so the next comparison runs against this frame.
					savePixels( pixels, newRequest ) ;
					hiQualityCounter = 0 ;
					dos.writeLong( startTime ) ;
					writeHeader( dos, screenX, screenY, panX, panY, 0, 0, imageWidth, imageHeight, frameD, frameNumber, 1, 1, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
					writeBytes( dos, frameData ) ;
					writeBytes( dos, dFrameData ) ;
					if( debug ) System.out.println( "Make D bytes="+frameData.length ) ;
					if( debug ) System.out.println( "Make D bytes1="+dFrameData.length ) ;
					if( progressiveCount > 0 ) {
						frameData = encodeProgressive( pixels ) ;
						writeBytes( dos, packBits( progressiveBlocks ) ) ;
						writeBytes( dos, frameData ) ;
						if( debug ) System.out.println( "Add Progressive "+progressiveCount+" bytes="+frameData.length ) ;
					}
					if( clientMessages != null ) {
						writeBytes( dos, clientMessages ) ;
					}
					if( panViewMatrix != null ) {
						writeBytes( dos, panViewMatrix ) ;
					}
					
					dos.close() ;
					return baos.toByteArray() ;
				}
				
				// P frame made of changed blocks
				if( useBlockDiff && useProgressive && !forcedIFrame ) {
					forcedIFrame = changedCount == changedBlocks.length ;
					if( !forcedIFrame ) {
						hiQualityEncoding = false ;
						currentQuality = loQuality ;
						
						// 32-bit image with tiles of changed blocks
						if( altProgressive ) {
							frameData = encodeChangedGrid( pixels ) ;
						} else {
							frameData = encodeChangedBlocks( pixels ) ;
						}
						
						savePixels( pixels, newRequest ) ;
						hiQualityCounter = 0 ;
						dos.writeLong( startTime ) ;
						// In a P header, the data Y slot holds changedCount and the data W/H slots
						// hold the block grid size; the packed bitmap that follows tells the
						// decoder which blocks the JPEG holds, in raster order.
						writeHeader( dos, screenX, screenY, 0, changedCount, gridCols, gridRows, imageWidth, imageHeight, frameP, frameNumber, 1, 1, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
						writeBytes( dos, packBits( changedBlocks ) ) ;
						writeBytes( dos, frameData ) ;
						if( debug ) System.out.println( "Make P "+changedCount+" bytes="+frameData.length ) ;
						
						if( progressiveCount > 0 ) {
							frameData = encodeProgressive( pixels ) ;
							writeBytes( dos, packBits( progressiveBlocks ) ) ;
							writeBytes( dos, frameData ) ;
							if( debug ) System.out.println( "Add Progressive "+progressiveCount+" bytes="+frameData.length ) ;
						}
						
						if( clientMessages != null ) {
							writeBytes( dos, clientMessages ) ;
						}
						if( panViewMatrix != null ) {
							writeBytes( dos, panViewMatrix ) ;
						}
						
						dos.close() ;
						
						return baos.toByteArray() ;
					}
				} else
				if( dirtyX != 0 || dirtyY != 0 || (dirtyRight-dirtyX) != imageWidth || (dirtyBottom-dirtyY) != imageHeight ) {
					// if dirty rect is not equals whole frame, compressed LP frame is returned
					// keep previous image data (by copying current pixels to previous pixels)
					hiQualityEncoding = false ;
					currentQuality = loQuality ;
					
					// number of horizontal tiles
					activeTilesX = tilesX ;
					// Tiling depends on the full image size, not the dirty rectangle: width 1000
					// with 2 tiles gives 500 and keeps 2, while width 120 gives 60, which is at
					// most 64, so 1 tile is used.
					if( imageWidth/activeTilesX <= 64 ) activeTilesX = 1 ;
					
					// number of vertical tiles
					activeTilesY = tilesY ;
					if( imageHeight/activeTilesY <= 64 ) activeTilesY = 1 ;

					int workPixels[] = pixels ;
					if( diffEnabled && prevPixels != null ) {
						if( diffPixels == null || diffPixels.length < pixels.length ) {
							diffPixels = new int[pixels.length] ;
						}
						computeDiff( diffPixels, prevPixels, pixels ) ;
						workPixels = diffPixels ;
					}

					// A single tile is written length-prefixed; encodeStrips output is already a
					// sequence of length-prefixed strips and is written raw.
					if( activeTilesX*activeTilesY == 1 ) {
						// single image
						frameData = encodeRegion( dirtyX, dirtyY, dirtyRight-dirtyX, dirtyBottom-dirtyY, workPixels ) ;
					} else {
						// multi threaded version
						frameData = encodeStrips( dirtyX, dirtyY, dirtyRight-dirtyX, dirtyBottom-dirtyY, workPixels, false ) ;
					}
					// Marks the blocks inside the dirty rectangle as sent this frame; for example,
					// dirtyX 32 with width 48 covers blocks 2 to 4. Floor division leaves out a
					// trailing partial block at the frame edge.
					if( blockTracking ) {
						int blockX0 = dirtyX / blockSize ;
						int blockY0 = dirtyY / blockSize ;
						int blockX1 = blockX0 + (dirtyRight-dirtyX) / blockSize ;
						int blockY1 = blockY0 + (dirtyBottom-dirtyY) / blockSize ;
						for( int y=blockY0; y<blockY1; y++ ) {
							for( int x=blockX0; x<blockX1; x++ ) {
								blockLastSent[y*blockCols+x] = frameCounter ;
							}
						}
					}
					
					lpWidth = dirtyRight - dirtyX ;
					lpHeight = dirtyBottom - dirtyY ;
					savePixels( pixels, newRequest ) ;
					hiQualityCounter = 0 ;
					dos.writeLong( startTime ) ;
					writeHeader( dos, screenX, screenY, dirtyX, dirtyY, lpWidth, lpHeight, imageWidth, imageHeight, frameLP, frameNumber, activeTilesX, activeTilesY, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
					if( activeTilesX*activeTilesY == 1 ) {
						writeBytes( dos, frameData ) ;
					} else {
						dos.write( frameData ) ;
					}
					if( debug ) System.out.println( "Make LP "+(lpWidth)+"x"+(lpHeight)+" bytes="+frameData.length ) ;

					if( progressiveCount > 0 ) {
						frameData = encodeProgressive( pixels ) ;
						writeBytes( dos, packBits( progressiveBlocks ) ) ;
						writeBytes( dos, frameData ) ;
						if( debug ) System.out.println( "Add Progressive "+progressiveCount+" bytes="+frameData.length ) ;
					}

					if( clientMessages != null ) {
						writeBytes( dos, clientMessages ) ;
					}
					if( panViewMatrix != null ) {
						writeBytes( dos, panViewMatrix ) ;
					}
					
					dos.close() ;
					return baos.toByteArray() ;
				} else {
					// if dirty rect equals whole frame, an I frame is sent
					forcedIFrame = true ;
				}
			}
			
			if( !forcedIFrame ) return null ;
			
			// full I frame
			if( debug ) System.out.println( "Make I" ) ;
			progressiveCount = 0 ;
			activeTilesX = tilesX ;
			activeTilesY = tilesY ;
			if( tilesX*tilesY == 1 ) {
				if( fullImage == null || fullImage.getWidth() != imageWidth || fullImage.getHeight() != imageHeight ) {
					fullImage = new BufferedImage( imageWidth, imageHeight, imageType ) ;
				}
				int workPixels[] = pixels ;
				if( diffEnabled && prevPixels != null ) {
					if( diffPixels == null || diffPixels.length < pixels.length ) {
						diffPixels = new int[pixels.length] ;
					}
					computeDiff( diffPixels, prevPixels, pixels ) ;
					workPixels = diffPixels ;
				}
				// single image
				if( useFastCopy ) {
					copyPixels( fullImage, 0, 0, imageWidth, imageHeight, workPixels, 0, imageWidth ) ;
				} else {
					fullImage.setRGB( 0, 0, imageWidth, imageHeight, workPixels, 0, imageWidth ) ;
				}
				frameData = compressImage( fullImage, currentQuality, defaultSubsampling ) ;
				lastFrameWasHi = currentQuality == hiQuality ;
				// In modeDefault, the bare JPEG is returned with no start time, header or client
				// data.
				if( mode == modeDefault ) return frameData ;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
				DataOutputStream dos = new DataOutputStream( baos ) ;
				dos.writeLong( startTime ) ;
				writeHeader( dos, screenX, screenY, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight, frameI, frameNumber, 1, 1, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
				writeBytes( dos, frameData ) ;
				if( clientMessages != null ) {
					writeBytes( dos, clientMessages ) ;
				}
				if( panViewMatrix != null ) {
					writeBytes( dos, panViewMatrix ) ;
				}
				
				dos.close() ;
				savePixels( pixels, newRequest ) ;
				hiQualityCounter = 0 ;

				if( blockTracking ) {
					if( currentQuality == loQuality ) {
						Arrays.fill( blockLastSent, frameCounter ) ;
					} else {
						Arrays.fill( blockLastSent, Integer.MAX_VALUE ) ;
					}
					scanRow = 0 ;
				}
				
		return baos.toByteArray() ;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
			DataOutputStream dos = new DataOutputStream( baos ) ;

			int workPixels[] = pixels ;
			if( diffEnabled && prevPixels != null ) {
				if( diffPixels == null || diffPixels.length < pixels.length ) {
					diffPixels = new int[pixels.length] ;
				}
				computeDiff( diffPixels, prevPixels, pixels ) ;
				workPixels = diffPixels ;
			}

			// multi threaded version
			frameData = encodeStrips( 0, 0, imageWidth, imageHeight, workPixels, true ) ;
			
			dos.writeLong( startTime ) ;
			writeHeader( dos, screenX, screenY, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight, frameI, frameNumber, tilesX, tilesY, scaleX, scaleY, encodeFlags, (int)(nanoTime()-start), packetNumber, request ) ;
			dos.write( frameData ) ;
			if( clientMessages != null ) {
				writeBytes( dos, clientMessages ) ;
			}
			if( panViewMatrix != null ) {
				writeBytes( dos, panViewMatrix ) ;
			}
			
			dos.close() ;
			savePixels( pixels, newRequest ) ;
			hiQualityCounter = 0 ;
			if( blockTracking )  {
				if( currentQuality == loQuality ) {
					Arrays.fill( blockLastSent, frameCounter ) ;
				} else {
					Arrays.fill( blockLastSent, Integer.MAX_VALUE ) ;
				}
				scanRow = 0 ;
			}

			return baos.toByteArray() ;
		} catch( Exception ex ) {
			System.err.println( "MesonGLScreenCastEncoder: exception on encoding" ) ;
			ex.printStackTrace( System.err ) ;
		}
		return null ;
	}

	/**
	 * Each channel becomes (new - old) / 2 + 128, truncated toward zero, with alpha forced to
	 * 0xFF; for example, red 100 to 110 gives 133, and the full range -255 to 255 maps to 1 to
	 * 255.
	 */
	private final void computeDiff( int diff[], int oldPixels[], int newPixels[] ) {
		for( int i=0; i<newPixels.length; i++ ) {
			int v1 = oldPixels[i] ;
			int v2 = newPixels[i] ;
			diff[i] = 0xFF000000 | ((( ( v2 >> 16 & 0xFF ) - ( v1 >> 16 & 0xFF ) ) / 2 + 0x80 ) << 16 ) | ((( ( v2 >> 8 & 0xFF ) - ( v1 >> 8 & 0xFF ) ) / 2 + 0x80 ) << 8 ) | ( ( ( v2 & 0xFF ) - ( v1 & 0xFF ) ) / 2 + 0x80 ) ;
		}
	}

	private int cachedCf ;
	/**
	 * Stacks the changed blocks top to bottom in a blockSize-wide image, in raster order, and
	 * marks each one as sent this frame. Edge blocks copy only their in-frame part, leaving the
	 * rest of their slot as before. Returns null if compression fails.
	 */
	private final byte[] encodeChangedBlocks( int[] pixels ) {
		byte[] jpegBytes = null ;
		if( changedBlocksImage == null || cachedCf != changedCount ) {
			changedBlocksImage = new BufferedImage( blockSize, changedCount*blockSize, imageType ) ;
			cachedCf = changedCount ;
		}
		int cnt = 0 ;
		for( int y=0; y<gridRows; y++ ) {
			for( int x=0; x<gridCols; x++ ) {
				if( changedBlocks[y*gridCols+x] == 1 ) {
					// get block dimensions
					int xPos = x * blockSize ;
					int yPos = y * blockSize ;
					int imgW = blockSize ;
					int imgH = blockSize ;
					if( xPos+blockSize >= width ) {
						imgW = width - xPos ;
					}
					if( yPos+blockSize >= height ) {
						imgH = height - yPos ;
					}
					
					// copy block into the strip image
					if( useFastCopy ) {
						copyPixels( changedBlocksImage, 0, cnt*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					} else {
						changedBlocksImage.setRGB( 0, cnt*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					}
					cnt++ ;
					// mark timestamp of this block
					if( blockTracking ) {
						blockLastSent[y*blockCols+x] = frameCounter ;
					}
				}
			}
		}
		try {
			jpegBytes = compressImage( changedBlocksImage, currentQuality, defaultSubsampling ) ;
		} catch( Exception ex ) {
			ex.printStackTrace( System.err ) ;
		}
		return jpegBytes ;
	}
	
	/**
	 * One byte per block across progressiveRows block rows, 1 meaning resend; filled by
	 * updateProgressive and packed into the frame with packBits.
	 */
	private byte[] progressiveBlocks ;
	private int progressiveCount ;
	/**
	 * Same stacking as encodeChangedBlocks but reads block rows from progressiveRow, compresses at
	 * hiQuality with fullSubsampling, and marks each sent block Integer.MAX_VALUE so it is not
	 * picked again until resetBlockTimes.
	 */
	private final byte[] encodeProgressive( int pixels[] ) {
		if( altProgressive ) {
			return encodeProgressiveGrid( pixels ) ;
		}
		byte[] jpegBytes = null ;
		if( progressiveImage == null || lastProgRows != progressiveCount ) {
			progressiveImage = new BufferedImage( blockSize, progressiveCount*blockSize, imageType ) ;
			lastProgRows = progressiveCount ;
		}
		int cnt = 0 ;
		for( int y=0; y<progressiveRows; y++ ) {
			for( int x=0; x<blockCols; x++ ) {
				if( progressiveBlocks[y*blockCols+x] == 1 ) {
					// get block dimensions
					int xPos = x * blockSize ;
					int yPos = (progressiveRow+y) * blockSize ;
					int imgW = blockSize ;
					int imgH = blockSize ;
					if( xPos+blockSize >= width ) {
						imgW = width - xPos ;
					}
					if( yPos+blockSize >= height ) {
						imgH = height - yPos ;
					}
					
					// copy block into the strip image
					if( useFastCopy ) {
						copyPixels( progressiveImage, 0, cnt*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					} else {
						progressiveImage.setRGB( 0, cnt*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					}
					cnt++ ;
					if( blockTracking ) {
						blockLastSent[(progressiveRow+y)*blockCols+x] = Integer.MAX_VALUE ;
					}
				}
			}
		}
		try {
			jpegBytes = compressImage( progressiveImage, hiQuality, fullSubsampling ) ;
		} catch( Exception ex ) {
			ex.printStackTrace( System.err ) ;
		}
		return jpegBytes ;
	}
	
	private int cacheCols, cacheRows ;
	/**
	 * Lays blocks out in a grid up to 1024 / 16 = 64 columns wide; for example, 150 changed blocks
	 * give 64 columns and 3 rows (1024x48 pixels), and 10 blocks give 10 columns and 1 row. A
	 * reused image has its last row blanked first, because that row may hold fewer blocks than
	 * before.
	 */
	private final byte[] encodeChangedGrid( int[] pixels ) {
		int cols = cacheCols ;
		int rows = cacheRows ;
		byte[] jpegBytes = null ;
		boolean cancelClear = false ;
		if( changedBlocksImage == null || cachedCf != changedCount ) {
			cols = 1024 / blockSize ;
			if( changedCount < cols ) {
				cols = changedCount ;
			}
			rows = changedCount / cols ;
			if( changedCount % cols != 0 ) rows++ ;
			if( changedBlocksImage == null || cols != cacheCols || rows != cacheRows ) {
				changedBlocksImage = new BufferedImage( cols*blockSize, rows*blockSize, imageType ) ;
				cacheCols = cols ;
				cacheRows = rows ;
				cancelClear = true ;
			}
			cachedCf = changedCount ;
		}
		if( !cancelClear ) {
			if( useFastCopy ) {
				// blankPixels holds 1024 x 16 = 16384 entries, exactly one block row at scan width
				// 1024.
				copyPixels( changedBlocksImage, 0, (rows-1)*blockSize, cols*blockSize, blockSize, blankPixels, 0, 1024 ) ;
			} else {
				changedBlocksImage.setRGB( 0, (rows-1)*blockSize, cols*blockSize, blockSize, blankPixels, 0, 1024 ) ;
			}
		}
		int cnt = 0 ;
		for( int y=0; y<gridRows; y++ ) {
			for( int x=0; x<gridCols; x++ ) {
				if( changedBlocks[y*gridCols+x] == 1 ) {
					// get block dimensions
					int xPos = x * blockSize ;
					int yPos = y * blockSize ;
					int imgW = blockSize ;
					int imgH = blockSize ;
					if( xPos+blockSize >= width ) {
						imgW = width - xPos ;
					}
					if( yPos+blockSize >= height ) {
						imgH = height - yPos ;
					}
					
					int tx = cnt % cols ;
					int ty = cnt / cols ;
					// copy block into the grid image
					if( useFastCopy ) {
						copyPixels( changedBlocksImage, tx*blockSize, ty*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					} else {
						changedBlocksImage.setRGB( tx*blockSize, ty*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					}
					cnt++ ;
					// mark timestamp of this block
					if( blockTracking ) {
						blockLastSent[y*blockCols+x] = frameCounter ;
					}
				}
			}
		}
		try {
			jpegBytes = compressImage( changedBlocksImage, currentQuality, defaultSubsampling ) ;
		} catch( Exception ex ) {
			ex.printStackTrace( System.err ) ;
		}
		return jpegBytes ;
	}
	
	private int progCols, progRows ;
	/**
	 * Grid variant of encodeProgressive with the same layout rules as encodeChangedGrid; unlike
	 * the column version, it compresses with defaultSubsampling.
	 */
	private final byte[] encodeProgressiveGrid( int[] pixels ) {
		int cols = progCols ;
		int rows = progRows ;
		byte[] jpegBytes = null ;
		boolean cancelClear = false ;
		if( progressiveImage == null || lastProgRows != progressiveCount ) {
			cols = 1024 / blockSize ;
			if( progressiveCount < cols ) {
				cols = progressiveCount ;
			}
			rows = progressiveCount / cols ;
			if( progressiveCount % cols != 0 ) rows++ ;
			if( progressiveImage == null || cols != progCols || rows != progRows ) {
				progressiveImage = new BufferedImage( cols*blockSize, rows*blockSize, imageType ) ;
				progCols = cols ;
				progRows = rows ;
				cancelClear = true ;
			}
			lastProgRows = progressiveCount ;
		}
		if( !cancelClear ) {
			if( useFastCopy ) {
				copyPixels( progressiveImage, 0, (rows-1)*blockSize, cols*blockSize, blockSize, blankPixels, 0, 1024 ) ;
			} else {
				progressiveImage.setRGB( 0, (rows-1)*blockSize, cols*blockSize, blockSize, blankPixels, 0, 1024 ) ;
			}
		}
		int cnt = 0 ;
		for( int y=0; y<progressiveRows; y++ ) {
			for( int x=0; x<blockCols; x++ ) {
				if( progressiveBlocks[y*blockCols+x] == 1 ) {
					// get block dimensions
					int xPos = x * blockSize ;
					int yPos = (progressiveRow+y) * blockSize ;
					int imgW = blockSize ;
					int imgH = blockSize ;
					if( xPos+blockSize >= width ) {
						imgW = width - xPos ;
					}
					if( yPos+blockSize >= height ) {
						imgH = height - yPos ;
					}
					
					int tx = cnt % cols ;
					int ty = cnt / cols ;
					// copy block into the grid image
					if( useFastCopy ) {
						copyPixels( progressiveImage, tx*blockSize, ty*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					} else {
						progressiveImage.setRGB( tx*blockSize, ty*blockSize, imgW, imgH, pixels, xPos+yPos*width, width ) ;
					}
					cnt++ ;
					if( blockTracking ) {
						blockLastSent[(progressiveRow+y)*blockCols+x] = Integer.MAX_VALUE ;
					}
				}
			}
		}
		try {
			jpegBytes = compressImage( progressiveImage, hiQuality, defaultSubsampling ) ;
		} catch( Exception ex ) {
			ex.printStackTrace( System.err ) ;
		}
		return jpegBytes ;
	}
	
	// blank pixels used to clear the last row of grid images (scan width 1024)
	private int blankPixels[] = new int[16384] ;
	
	/**
	 * Packs one flag per byte into bits, least significant first, rounding the length up; for
	 * example, [1,0,1,0,0,0,0,0,1] becomes the two bytes 5 and 1.
	 */
	private final byte[] packBits( byte[] selection ) {
		byte[] data = new byte[selection.length/8] ;
		if( selection.length % 8 != 0 ) data = new byte[selection.length/8+1] ;
		for( int i=0; i<selection.length; i++ ) {
			if( selection[i] == 1 ) {
				data[i>>3] |= (1 << (i&7)) ;
			}
		}
		return data ;
	}
	
	private final byte[] encodeRegion( int x, int y, int w, int h, int pixels[] ) {
		return encodeRegionQ( x, y, w, h, pixels, defaultSubsampling ) ;
	}

	/**
	 * lpImage is rebuilt only when its own size differs from the requested region.
	 */
	private final byte[] encodeRegionQ( int x, int y, int w, int h, int pixels[], int subsamp ) {
		// lazy buffer image
		if( lpImage == null || lpImage.getWidth() != w || lpImage.getHeight() != h ) {
			lpImage = new BufferedImage( w, h, imageType ) ;
		}
		
		// copy rect to buffer image
		byte frameData[] ;
		// If copying fails, the error is logged and the image is still compressed with whatever it
		// held; only a compression failure returns null.
		try {
			try {
				if( useFastCopy ) {
					copyPixels( lpImage, 0, 0, w, h, pixels, x+y*width, width ) ;
				} else {
					lpImage.setRGB( 0, 0, w, h, pixels, x+y*width, width ) ;
				}
			} catch( Exception ex ) {
				System.err.println( "Error on LP-frame encoding: "+w+"x"+h ) ;
				ex.printStackTrace( System.err ) ;
			}
			frameData = compressImage( lpImage, currentQuality, subsamp ) ;
			// lastFrameWasHi follows every region compression, including both D-frame bands.
			lastFrameWasHi = currentQuality == hiQuality ;
			return frameData ;
		} catch( Exception ex ) {
			System.err.println( "Error on LP-frame encoding: "+w+"x"+h ) ;
			ex.printStackTrace( System.err ) ;
		}
		return null ;
	}
	
	/**
	 * encodes the newly exposed horizontal band and vertical band after a pan
	 */
	private final byte[] encodeMotion( int pixels[] ) {
		byte[] data0 ;
		int yOffset = 0 ;
		if( panY == 0 ) {
			data0 = new byte[0] ;
		} else {
			int y0 ;
			if( panY > 0 ) {
				y0 = height - panY ;
				yOffset = 0 ;
			} else {
				y0 = 0 ;
				yOffset = -panY ;
			}
			data0 = encodeRegionQ( 0, y0, width, Math.abs(panY), pixels, 1092 ) ;
		}
		
		// An axis without motion yields an empty array, so writeBytes sends a zero length for it.
		if( panX == 0 ) {
			dFrameData = new byte[0] ;
		} else {
			int h1 = height - Math.abs( panY ) ;
			int x1 ;
			if( panX > 0 ) {
				x1 = width - panX ;
			} else {
				x1 = 0 ;
			}
			dFrameData = encodeRegionQ( x1, yOffset, Math.abs(panX), h1, pixels, 1092 ) ;
		}
		// Every block counts as sent after a pan, since the shifted content is treated as current.
		if( blockLastSent != null ) Arrays.fill( blockLastSent, frameCounter ) ;
		return data0 ;
	}
	
	/**
	 * split x,y,w,h to strips then run in parallel encoding
	 * @param inputPixels 0xAARRGGBB format
	 */
	private final byte[] encodeStrips( int x, int y, int w, int h, int[] inputPixels, boolean fullMode ) {
		long start = nanoTime() ;
		boolean cacheSupported = PixelCache.checkSupport( source ) ;
		PixelCache.CacheEntry entry = null ;
		if( cacheSupported ) {
			Object value ;
			value = PixelCache.fetchEntry( x, y, w, h, inputPixels, width, currentQuality, defaultSubsampling ) ;
			if( value != null ) {
				if( value instanceof byte[] ) {
					return (byte[])value ;
				}
				entry = (PixelCache.CacheEntry)value ; 
			}
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
		DataOutputStream dos = new DataOutputStream( baos ) ;
		int stripW = w/activeTilesX ;
		int stripH = h/activeTilesY ;
		
		threads = new StripEncoder[tilesX*tilesY] ;
		int cnt = 0 ;
		for( int _y=0; _y<stripH*activeTilesY; _y+=stripH ) {
			for( int _x=0; _x<stripW*activeTilesX; _x+=stripW ) {
				threads[cnt] = new StripEncoder(cnt, x+_x, y+_y, stripW, stripH, inputPixels, fullMode ) ;
				threads[cnt].setPriority( Thread.currentThread().getPriority()-1  ) ;
				threads[cnt].start() ;
				if( debug ) System.out.println( nanoTime()+" encodeMultiThread has started thread "+cnt ) ;
				cnt++ ;
			}
		}
		// wait for all threads and write their data in order
		try {
			for( int i=0; i<cnt; i++ ) {
				threads[i].join() ;
				writeBytes( dos, threads[i].getData2() ) ;
			}
			dos.close() ;
		} catch( Exception ex ) {
			ex.printStackTrace( System.err ) ;
		}
		if( debug ) System.out.println( nanoTime()+" encodeMultiThread ended time="+(nanoTime()-start) ) ;
		byte[] buf = baos.toByteArray() ;
		if( cacheSupported && entry != null ) {
			entry.setBytes( buf ) ;
		}
		return buf ;
	}

	private boolean toolbarHidden ;
	/**
	 * Each frame type reuses the data X/Y/W/H slots for its own values. The sections after the
	 * fixed fields appear only under the conditions tested below, and the decoder must apply the
	 * same conditions to read them.
	 */
	private final void writeHeader( DataOutputStream dos, int screenX, int screenY, int dirtyX, int dirtyY, int dirtyW, int dirtyH, int width, int height, int frameType, int frameNumber, int activeTilesX, int activeTilesY, float scaleX, float scaleY, int serverInfo, int encoderTime, long packetNumber, ScreenRequest request ) throws IOException {
		// no header without a source
		if( source == null ) return ;
		
		// write header informations 
		// (ID, frame type, mode, block size, X, Y, data X, Y, W, H, full W, H, frame#, TilesX, TilesY)
		dos.writeShort( 2733 ) ;
		dos.writeShort( frameType ) ;	// frame type
		dos.writeShort( mode ) ; 		// mode
		dos.writeShort( blockSize ) ;		// block size
		dos.writeShort( screenX ) ;		// screen X position
		dos.writeShort( screenY ) ;		// screen Y position
		dos.writeShort( dirtyX ) ;		// data X
		dos.writeShort( dirtyY ) ;		// data Y
		dos.writeShort( dirtyW ) ;		// data W
		dos.writeShort( dirtyH ) ;		// data H
		dos.writeShort( width ) ;		// full W
		dos.writeShort( height ) ;		// full H
		if( debug ) System.out.println( "MesonGLScreenCastEncoder size="+width+"x"+height ) ;
		dos.writeInt( frameNumber ) ;	// sequential frame number
		dos.writeShort( activeTilesX ) ;// tiles in X direction
		dos.writeShort( activeTilesY ) ;// tiles in Y direction
		dos.writeFloat( scaleX ) ;	// view scale x
		dos.writeFloat( scaleY ) ;	// view scale y

		// server info bit flags and server info
		if( currentQuality == hiQuality ) {
			serverInfo |= ScreenCastDecoder.flagHiQuality ;
		}
		if( forceIFrame ) {
			serverInfo |= ScreenCastDecoder.flagForceI ;
		}
		ControlLayout clientSideToolbar = MesonGLApplet.getClientSideToolbar() ;
		if( MesonGLApplet.isToolbarHidden() ) {
			serverInfo |= ScreenCastDecoder.flagToolbarHidden ;
			// check if persisted toolbar has changed
			boolean toolbarDirty = clientSideToolbar.consumeDirty() ;
			toolbarHidden = toolbarDirty ;
			if( !toolbarHidden ) toolbarHidden = source.consumeRenderRequest() ;
			if( toolbarHidden ) {
				serverInfo |= ScreenCastDecoder.flagToolbarDirty ;
				if( toolbarDirty ) {
					source.requestRenderOnOthers() ;
				}
			}
			if( clientSideToolbar.isPersistent() ) {
				serverInfo |= ScreenCastDecoder.flagToolbarPersistent ;
				if( clientSideToolbar.isReversed() ) {
					serverInfo |= ScreenCastDecoder.flagToolbarReversed ;
				}
			}
		}
		if( pointerState.isActive() ) {
			serverInfo |= ScreenCastDecoder.flagPointerActive ;
			if( pointerState.isOcclusionChanged() ) {
				serverInfo |= ScreenCastDecoder.flagOcclusionChanged ;
			}
		}
		if( diffEnabled ) {
			serverInfo |= ScreenCastDecoder.flagDiff ;
		}
		
		if( MesonGLApplet.XXX ) {
			serverInfo |= ScreenCastDecoder.flagXXX ;
		}

		PdfViewer pdf = null ;
		int pageIndex = 0 ;
		if( source != null && source.isZoomEnabled() ) {
			pdf = source.getPdfViewer() ;
			if( pdf != null && pdf.isOpen() && pdf.getPageXBounds() != null ) {
				// transfer also pdf-page clipping bounds data
				serverInfo |= ScreenCastDecoder.flagPdfBounds ;
				pageIndex = pdf.getPageIndex() ;
			}
		}
		if( flagE ) {
			serverInfo |= ScreenCastDecoder.flagE ;
		}
		if( flagF ) {
			serverInfo |= ScreenCastDecoder.flagF ;
		}
		
		if( MesonApplet.pdfEnabled && source.isPdfActive() ) {
			serverInfo |= ScreenCastDecoder.flagPdfActive ;
		}
		
		dos.writeInt( serverInfo ) ;

		dos.writeInt( encoderTime ) ;
		dos.writeLong( packetNumber ) ;
		// Buffer and texture bytes summed, then divided down to whole megabytes; for example,
		// 50,331,648 bytes gives 48.
		int memory = ( GraphicMemoryTracker.instance.getBufferBytes() + GraphicMemoryTracker.instance.getTextureBytes() ) / 1024 / 1024 ;
		dos.writeInt( memory ) ;

		dos.writeShort( progressiveCount ) ;
		dos.writeShort( progressiveRow ) ;

		if( source.getRemoteClient() != null ) {
			dos.writeShort( source.getRemoteClient().id ) ;
		} else {
			dos.writeShort( 0 ) ;
		}

		// pdf page index or 0
		dos.writeShort( pageIndex ) ;

		// The zoom rectangle is written whenever the applet setting allows it and a request
		// exists; no serverInfo bit marks it.
		if( MesonApplet.zoomRectEnabled && request != null ) {
			dos.writeFloat( request.scale ) ;
			dos.writeShort( request.rect.x ) ;
			dos.writeShort( request.rect.y ) ;
			dos.writeShort( request.rect.width ) ;
			dos.writeShort( request.rect.height ) ;
		}
		
		// client side toolbar coordinates
		if( ( serverInfo & ScreenCastDecoder.flagToolbarHidden ) != 0 ) {
			// Persistent toolbar data follows only when toolbarHidden (here, dirty) is set: the
			// view size when reversed, otherwise four floats per toolbar rectangle.
			if( clientSideToolbar.isPersistent() && toolbarHidden ) {
				if( clientSideToolbar.isReversed() ) {
					dos.writeShort( clientSideToolbar.getViewWidth() ) ;
					dos.writeShort( clientSideToolbar.getViewHeight() ) ;
				} else {
					float allLefts[] = clientSideToolbar.getLefts() ;
					float allTops[] = clientSideToolbar.getTops() ;
					float allRights[] = clientSideToolbar.getRights() ;
					float allBottoms[] = clientSideToolbar.getBottoms() ;
					for( int i=0; i<allLefts.length; i++ ) {
						dos.writeFloat( allLefts[i] ) ;
						dos.writeFloat( allTops[i] ) ;
						dos.writeFloat( allRights[i] ) ;
						dos.writeFloat( allBottoms[i] ) ;
					}
				}
			}
		}
		if( pointerState.isActive() ) {
			if( pointerState.isOcclusionChanged() ) {
				dos.writeShort( pointerState.getGridWidth() ) ;
				dos.writeShort( pointerState.getGridHeight() ) ;
				writeBytes( dos, pointerState.packSamples() ) ;
			}
		}
		if( ( serverInfo & ScreenCastDecoder.flagPdfBounds ) != 0 ) {
			int xc[] = pdf.getPageXBounds() ;
			dos.writeShort( xc.length ) ;
			for( int i=0; i<xc.length; i++ ) {
				dos.writeShort( xc[i] ) ;
			}
			int xoff[] = pdf.getPageOffsets() ;
			dos.writeShort( xoff.length ) ;
			for( int i=0; i<xoff.length; i++ ) {
				dos.writeShort( xoff[i] ) ;
			}
		}
		
		lastFrameType = frameType ;
	}

	/**
	 * A four-byte length precedes the data; an empty array writes only the zero length.
	 */
	private final void writeBytes( DataOutputStream dos, byte[] data ) throws IOException {
		dos.writeInt( data.length ) ;
		dos.write( data ) ;
	}
	
	/**
	 * The top-down pass keeps narrowing px0 over later rows, so it ends at the leftmost changed
	 * column, and the bottom-up pass likewise finds the rightmost. If nothing changed, py0 stays
	 * -1, zFrame is set and the dirty fields hold unrounded sentinel values.
	 */
	private final void computeDirtyRect( int pixels[] ) {
		int px0 = width, px1, py0 = -1, py1 = -1 ;
		// find top row and leftmost changed column
		scanTop:
		for( int y=0; y<height; y++ ) {
			for( int x=0; x<px0; x++ ) {
				int index = y*width+x ;
				if( pixels[index] != prevPixels[index] ) {
					if( py0 == -1 ) py0 = y ;
					px0 = x ;
					if( px0 == 0 ) {
						break scanTop ;
					}
					break ;
				}
			}
		}
		px1 = px0 ;
		// find bottom row and rightmost changed column
		if( py0 != -1 ) {
			scanBottom:
			for( int y=height-1; y>=py0; y-- ) {
				for( int x=width-1; x>=px1; x-- ) {
					int index = y*width+x ;
					if( pixels[index] != prevPixels[index] ) {
						if( py1 == -1 ) py1 = y ;
						px1 = x ;
						if( px1 == width-1 ) {
							break scanBottom ;
						}
						break ;
					}
				}
			}
		}
		
		if( py0 == -1 && py1 == -1 ) {
			zFrame = true ;
		} else {
			zFrame = false ;
		}
		if( !zFrame ) {
			// Left/top round down and right/bottom round up past the last changed pixel to an
			// exclusive block edge, clamped to the frame. For example, px0 37 becomes 32 and px1
			// 50 becomes 64.
			px0 = (px0/blockSize)*blockSize ;
			py0 = (py0/blockSize)*blockSize ;
			px1 = (px1/blockSize+1)*blockSize ;
			py1 = (py1/blockSize+1)*blockSize ;
			if( px1 > width ) px1 = width ;
			if( py1 > height ) py1 = height ;
		}
		dirtyX = px0 ;
		dirtyY = py0 ;
		dirtyRight = px1 ;
		dirtyBottom = py1 ;
	}

	private int panX, panY ;
	private static int panSumY = 0 ;
	private static int panPixelSumY = 0 ;
	private byte dFrameData[] ;
	
	/**
	 * Rejects a pan unless both requests exist, the new one is ready, the rectangle size matches
	 * and it actually moved. The request offset is then scaled to frame pixels, rounding half away
	 * from zero; for example, a 1024-pixel frame for a 512-wide rectangle gives scale 2, so dX 10
	 * becomes 20 and dX -3 becomes -6.
	 */
	private final boolean detectPan( ScreenRequest newRequest, int[] pixels ) {
		if( prevRequest == null ) return false ;
		if( newRequest == null ) return false ;
		if( !newRequest.responseReady ) return false ;
		if( newRequest.rect.width != prevRequest.rect.width ) {
			return false ;
		}
		if( newRequest.rect.height != prevRequest.rect.height ) {
			return false ;
		}
		int dX = newRequest.rect.x - prevRequest.rect.x ;
		int dY = newRequest.rect.y - prevRequest.rect.y ;
		if( dX == 0 && dY == 0 ) {
			return false ;
		}
		// Rejected when both offsets exceed half the view; a large shift on one axis alone is
		// still a pan unless it exceeds the frame.
		if( Math.abs( dX ) > newRequest.rect.width/2 && Math.abs( dY ) > newRequest.rect.height/2 ) {
			return false ;
		}
		
		panSumY += dY ;
		
		// convert request offset into frame pixels
		float scale = (float)width/newRequest.rect.width ;
		
		if( dX >= 0 ) {
			panX = (int)(dX*scale+0.5f) ;
		} else {
			panX = -(int)(-dX*scale+0.5f) ;
		}
		if( dY >= 0 ) {
			panY = (int)(dY*scale+0.5f) ;
		} else {
			panY = -(int)(-dY*scale+0.5f) ;
		}
		
		// panX and panY keep the scaled values even when this check rejects the pan.
		if( Math.abs( panX ) > width || Math.abs( panY ) > height ) return false ;
		panPixelSumY += panY ;
		
		return true ;
	}
	
	private byte changedBlocks[] ;
	private int gridCols, gridRows ;
	private int changedCount ;
	/**
	 * Samples every other pixel, offset by one on odd rows, so half the pixels are compared. Once
	 * a block is marked, x jumps to the last sample in that block: for off 1, x1 0 gives x = 16 -
	 * 2 + 1 = 15, and the +2 step lands on 17, the next block's first odd column.
	 */
	private final void computeBlocks( int pixels[] ) {
		gridCols = width / blockSize ;
		if( width % blockSize != 0 ) gridCols++ ;
		gridRows = height / blockSize ;
		if( height % blockSize != 0 ) gridRows++ ;
		
		// create changedBlocks bit map {0,1}
		// clear or create block map data
		if( changedBlocks != null && changedBlocks.length == gridCols*gridRows ) {
			for( int i=0; i<changedBlocks.length; i++ ) {
				changedBlocks[i] = 0 ;
			}
		} else {
			changedBlocks = new byte[gridCols*gridRows] ;
		}
		changedCount = 0 ;
		// scan every other pixel, shifted by one on odd rows; skip the rest of a block once it is marked
		int blockIndex ;
		int inc = 2 ;
		for( int y=0; y<height; y++ ) {
			int y1 = y >> blockShift ;
			int off = y & 1 ;
			for( int x=off; x<width; x+=inc ) {
				int x1 = x >> blockShift ;
				blockIndex = y1*gridCols + x1 ;
				if( changedBlocks[blockIndex] == 1 ) {
					x = ( x1+1 ) * blockSize - inc + off  ;
				} else {
					int v = y*width + x ;
					if( pixels[v] != prevPixels[v] ) {
						changedBlocks[blockIndex] = 1 ;
						x = ( x1+1 ) * blockSize - inc + off  ;
						changedCount++ ;
					}
				}
			}
		}
		// Builds the block-aligned bounding box of the changed blocks, clamped to the frame, as
		// the dirty rectangle.
		zFrame = changedCount == 0 ;
		if( !zFrame ) {
			int minX = Integer.MAX_VALUE ;
			int minY = Integer.MAX_VALUE ;
			int maxX = -Integer.MAX_VALUE ;
			int maxY = -Integer.MAX_VALUE ;
			for( int y=0; y<gridRows; y++ ) {
				for( int x=0; x<gridCols; x++ ) {
					blockIndex = y*gridCols + x ;
					if( changedBlocks[blockIndex] == 1 ) {
						int _x = x * blockSize ;
						int _y = y * blockSize ;
						if( _x < minX ) {
							minX = _x ;
						}
						if( _y < minY ) {
							minY = _y ;
						}
						if( _x > maxX ) {
							maxX = _x ;
						}
						if( _y > maxY ) {
							maxY = _y ;
						}
					}
				}
			}
			maxX += blockSize ;
			if( maxX > width ) maxX = width ;
			maxY += blockSize ;
			if( maxY > height ) maxY = height ;
			dirtyX = minX ;
			dirtyY = minY ;
			dirtyRight = maxX ;
			dirtyBottom = maxY ;

			int regionSize = ( dirtyRight-dirtyX ) * ( dirtyBottom-dirtyY );
			// Example: a 320x160 box holds 200 block slots, so fewer than 150 changed blocks (and
			// fewer than 2048 in total) selects a P frame.
			useProgressive = changedCount < 0.75 * regionSize / blockSize / blockSize && changedCount < 2048 ;
		}
	}
	
	/**
	 * Walks at most one full cycle of block rows from scanRow, wrapping around, and takes the
	 * first row with a stale block. scanRow then moves past it so the next frame continues from
	 * there. With no stale block, the count stays 0 and progressiveRow keeps its old value. Relies
	 * on blockLastSent and progressiveBlocks allocated by encode.
	 */
	private final void updateProgressive() {
		// find the next block row that has stale blocks and mark them for progressive update
		int runS = scanRow ;
		progressiveCount = 0 ;
		Arrays.fill( progressiveBlocks, (byte)0 ) ;
		do {
			for( int i=0; i<blockCols; i++ ) {
				int count = frameCounter - blockLastSent[scanRow*blockCols+i] ;
				if( count > staleThreshold ) {
					progressiveBlocks[i] = (byte)1 ;
					progressiveCount++ ;
				}
			}
			if( progressiveCount > 0 ) {
				break ;
			}
			scanRow = ( scanRow+1 ) % blockRows ;
		} while( scanRow != runS ) ;
		if( progressiveCount == 0 ) {
			return ;
		}
		progressiveRow = scanRow ;
		
		// Runs only when progressiveRows is above 1.
		for( int y=1; y<progressiveRows; y++ ) {
			for( int x=0; x<blockCols; x++ ) {
				int count = frameCounter - blockLastSent[(scanRow+y)*blockCols+x] ;
				if( count > staleThreshold ) {
					progressiveBlocks[y*blockCols+x] = (byte)1 ;
					progressiveCount++ ;
				}
			}
		}
		scanRow = ( scanRow+1 ) % blockRows ;
	}
	
	/**
	 * High-quality markers are turned back into the current counter, so those blocks become stale
	 * after staleThreshold more frames and are resent at the new high quality.
	 */
	private final void resetBlockTimes() {
		if( blockLastSent == null ) return ;
		for( int i=0; i<blockLastSent.length; i++ ) {
			if( blockLastSent[i] == Integer.MAX_VALUE ) {
				blockLastSent[i] = frameCounter ; 
			}
		}
	}

	public byte[] compressImage( BufferedImage image, int quality, int sampling ) {
			return compressJpeg( image, quality, sampling ) ;
	}

	/**
	 * A new TJCompressor is created per call and closed in finally. Only the first
	 * getCompressedSize() bytes of the returned buffer are kept. Returns null for a null image or
	 * any failure.
	 */
	public byte[] compressJpeg( BufferedImage image, int quality, int sampling ) {
		if( image == null ) return null ;
		long start = 0 ;
		TJCompressor compressor = null ;
		try {
			compressor = new TJCompressor() ;
			compressor.setJPEGQuality( quality ) ;
			// Only the exact value 1092 selects subsampling setting 0; defaultSubsampling and
			// every other value select 1.
			if( sampling == 1092 ) {
				compressor.setSubsamp( 0 ) ;
			} else {
				compressor.setSubsamp( 1 ) ;
			}
			byte[] wrkBuffer = compressor.compress( image, 0 ) ;
			int len = compressor.getCompressedSize() ;
			byte[] buffer = new byte[len] ;
			System.arraycopy( wrkBuffer, 0, buffer, 0, len ) ;
			

			return buffer ;
		} catch( Exception ex ) {
			ex.printStackTrace() ;
		} finally {
			if( compressor != null ) {
				try {
					compressor.close() ;
				} catch( Exception ex ) {
				}
			}
		}
		return null ;
	}

	/**
	 * Reflection call of nanoTime(), returns microseconds (milliseconds on failure)
	 */
	private static long nanoTime() {
		try {
			// The method is looked up reflectively on every call; the fallback returns
			// milliseconds, so time units differ when it is taken.
			Method method = System.class.getMethod( "nanoTime" ) ;
			Long ret = (Long)method.invoke( null, (Object[])null ) ;
			return ret.longValue()/1000 ;
		} catch( Exception ex ) {
		}
		return System.currentTimeMillis() ;
	}
	
	/**
	 * counts Runtime.availableProcessors() by reflection
	 */
	private static int countCores() {
		try {
			Object runtime = Runtime.class.getMethod( "getRuntime" ).invoke( null, (Object[])null ) ;
			Method method = Runtime.class.getMethod( "availableProcessors" ) ;
			return ((Integer)method.invoke( runtime, (Object[])null )).intValue() ;
		} catch( Exception ex ) {
		}
		return 1 ;
	}

	/**
	 * Encoder thread used in multi-thread mode
	 */
	class StripEncoder extends Thread {
		private int stripIndex ;
		private int stripX ;
		private int stripY ;
		private int stripW ;
		private int stripH ;
		private int inputPixels[] ;
		private boolean fullMode ;
		public byte[] data ;
		
		public StripEncoder( int idx, int x, int y, int w, int h, int[] pixels, boolean _fullMode ) {
			this.stripIndex = idx ;
			this.stripX = x ;
			this.stripY = y ;
			this.stripW = w ;
			this.stripH = h ;
			this.inputPixels = pixels ;
			this.fullMode = _fullMode ;
		}
		
		public byte[] getData2() {
			return data ;
		}
		
		@Override
		public void run() {
			if( debug ) System.out.println( currentTimeMicros()+" strip encoding thread "+stripIndex+" started" ) ;
			BufferedImage image ;
			if( fullMode ) {
				image = getStripBuffers( ScreenCastEncoder.this )[stripIndex] ;
				if( image == null || image.getWidth() != stripW || image.getHeight() != stripH ) {
					if( image != null ) image.flush() ;
					image = getStripBuffers( ScreenCastEncoder.this )[stripIndex] = new BufferedImage( stripW, stripH, getImageType( ScreenCastEncoder.this ) ) ;
				}
			} else {
				image = getStripImages( ScreenCastEncoder.this )[stripIndex] ;
				if( image == null || image.getWidth() != stripW || image.getHeight() != stripH ) {
					if( image != null ) image.flush() ;
					image = getStripImages( ScreenCastEncoder.this )[stripIndex] = new BufferedImage( stripW, stripH, getImageType( ScreenCastEncoder.this ) ) ;
				}
			}
			long start = 0 ;
			if( debug ) start = currentTimeMicros() ;
			if( useFastCopyOf( ScreenCastEncoder.this ) ) {
				copyPixelsOf( ScreenCastEncoder.this, image, 0, 0, stripW, stripH, inputPixels, stripX+stripY*getWidthOf( ScreenCastEncoder.this ), getWidthOf( ScreenCastEncoder.this ) ) ;
			} else {
				image.setRGB( 0, 0, stripW, stripH, inputPixels, stripX+stripY*getWidthOf( ScreenCastEncoder.this ), getWidthOf( ScreenCastEncoder.this ) ) ;
			}
			if( debug ) System.out.println( "setRGB "+stripW+"x"+stripH+" time="+(currentTimeMicros()-start) ) ;
			try {
				data = compressImage( image, currentQuality, defaultSubsampling ) ;
				setLastHi( ScreenCastEncoder.this, currentQuality == hiQuality ) ;
			} catch( Exception ex ) {
				ex.printStackTrace( System.out ) ;
			}
			if( debug ) System.out.println( currentTimeMicros()+" strip encoding thread "+stripIndex+" ended" ) ;
		}
	}
	
	public final static long currentTimeMicros() {
		return nanoTime() ;
	}
	
	/**
	 * Static accessors that StripEncoder uses to reach the enclosing encoder's fields;
	 * getStripImages returns tileBuffers.
	 */
	public final static BufferedImage[] getStripBuffers( ScreenCastEncoder scast ) {
		return scast.stripBuffers ;
	}
	public final static int getImageType( ScreenCastEncoder scast ) {
		return scast.imageType ;
	}
	public final static BufferedImage[] getStripImages( ScreenCastEncoder scast ) {
		return scast.tileBuffers ;
	}
	public final static boolean useFastCopyOf( ScreenCastEncoder scast ) {
		return scast.useFastCopy ;
	}
	public final static int getWidthOf( ScreenCastEncoder scast ) {
		return scast.width ;
	}
	public final static void copyPixelsOf( ScreenCastEncoder scast, BufferedImage image, int dstx, int dsty, int width, int height, int pixels[], int srcOffset, int srcw ) {
		scast.copyPixels( image, dstx, dsty, width, height, pixels, srcOffset, srcw ) ;
	}
	public final static boolean setLastHi( ScreenCastEncoder scast, boolean b ) {
		scast.lastFrameWasHi = b ;
		return scast.lastFrameWasHi ;
	}

	/**
	 * True while Z frames were sent because the PDF page was off screen; encode clears it once the
	 * page returns.
	 */
	private boolean zSkipped = false ;
	
	/**
	 * Requires an image backed by an int raster, as every image created here is. When the origin
	 * is 0,0, the source stride equals the copy width and the pixel count equals the image area,
	 * the whole array is copied at once. Otherwise rows are copied with stride w in the image and
	 * srcw in the source; for example, dsty 32 in a 16-wide image starts at index 512. A copy that
	 * goes out of range stops silently and leaves the image partly updated.
	 */
	private final void copyPixels( BufferedImage image, int dstx, int dsty, int width, int height, int pixels[], int srcOffset, int srcw ) {
		// get internal pixel table
		int graphicsPixels[] = ((DataBufferInt)image.getRaster().getDataBuffer()).getData() ;
		if( graphicsPixels == null ) return ;
		if( pixels == null ) return ;
		try {
			int w = image.getWidth() ;
			int h = image.getHeight() ;
			if( dstx == 0 && dsty == 0 && width == srcw && h*w == pixels.length ) {
				System.arraycopy( pixels, 0, graphicsPixels, 0, pixels.length ) ;
			} else {
				int dst = dstx+w*dsty ;
				int src = srcOffset ;
				for( int y=0; y<height; y++ ) {
					System.arraycopy( pixels, src, graphicsPixels, dst, width ) ;
					dst += w ;
					src += srcw ;
				}
			}
			
		} catch( Exception ex ) {
			return ;
		}
	}
}
