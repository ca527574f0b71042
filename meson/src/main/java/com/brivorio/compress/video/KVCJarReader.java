package com.brivorio.compress.video;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonByteBuffer;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.media.opengl.GL2;

import unnamed.BlockDecoder2;
import unnamed.DataBlock;
import unnamed.HighResTimer;
import unnamed.ImageSequenceDecoder;
import unnamed.IntArrayCache;
import unnamed.IntStack;
import unnamed.JarVideoConverter;
import unnamed.MacroBlockStream;
import unnamed.OggVorbisDecoder;
import unnamed.ShaderProgram;

/**
* KVCJarReader decodes KVC video frames stored in a KVCJAR archive,
* with optional rewind caching, prefetching and a streaming mode
* that uploads YUV textures for a video shader.
*/

public class KVCJarReader implements Runnable
{
	public static boolean useThreads = true;
	public static boolean useChromaThreads = true;
	private Thread decodeThread;
	private static boolean benchmark = false; // Set true for Video Benchmark
	private boolean benchmarkDone;

	public static boolean mono = false;

	private static int seekTarget = -1;
	public static boolean debug = false;
	public static int typeNone = 0;
	public static int typeOne = 1;
	

	public int speed = 0;
	public boolean hasAlpha;
	public boolean looping;
	private boolean useGpu = true;
	private boolean gpuMode = true;
	private boolean streaming = false;
	private boolean copyBuffer = false; // Optional support for transient buffers 
	public int bufferHandle;
	public int textureId;
	private static int fallbackTexture = 0; // Placeholder unbound texture shared by all
	public int paddedCols;
	public int paddedRows;
	public int pixelScale;
	public int sourceOffset; 
	public boolean prefetch = false; 
	public boolean allowRewind = false; 
	private InputStream dataStream; 
	private MesonByteBuffer audioSource; 
	private MesonByteBuffer videoData; 

	private boolean resizeOutput; 
	private int currentFrame = -1; 
	private int lastRequested = -1;
	private ImageSequenceDecoder frameDecoder;
	
	private int nextFrame;
	private int frameCount;
	private int width;
	private int height;
	private int outWidth;
	private int outHeight;
	private int[] pixels;
	private BufferedImage image; 
	private boolean frameMapLoaded = false;
	private IntStack frameIndex = new IntStack();
	private IntStack frameOffsets = new IntStack(); // Video data blocks offsets
	private IntStack frameRefs = new IntStack(); // Frame references for video data blocks
	private IntStack frameTypes = new IntStack(); // Type of video data blocks
	private IntStack keyIndex = new IntStack(); // Index of key frames (frame numbers)
	private IntStack keyRefs = new IntStack(); // Frames numbers of key frames (references)
	private IntStack frameSkips = new IntStack(); // Accumulated skipped blocks count
	private IntStack rollbackIndex = new IntStack(); // Rollback start block, or -1
	private boolean initialized = false; 
	private IntArrayCache frameCache;
	private boolean cacheActive = false;
	private boolean seekPending; // Set after a frame was served from the cache
	private Thread prefetchThread; 
	private int prefetchFrame; 
	private int[] prefetchPixels; 
	private float fps;
	private boolean prefetchSignalled;

	// Specific to Streaming Mode:
	private byte[] yuvBuffer; // Used in Streaming mode
	private byte[] alphaBuffer;
	private int[] chromaU;
	private int[] chromaV;
	private int[] chromaSumU;
	private int[] chromaSumV;
	private int chromaRows;
	private int stride;
	private int[] yTextures;
	private int[] alphaTextures;
	private int lastUploadedFrame = -1;
	private boolean alphaEmpty = false;
	private boolean hasExtraShader;
	private ShaderProgram extraShader;

	private ChromaWorker chromaThread;


	private static ShaderProgram videoShader;
	private static final String shaderPath = "shaders" 
								+ File.separator + "VideoShaderFragment.glsl";
	
	/**
	* KVCJarReader constructor for texture preparation purpose only 
	*/
	public KVCJarReader() throws IOException
	{
		useGpu = false;
		gpuMode = false;
	}

	

	/**
	* KVCJarReader constructor with requested GPU mode
	*/
	public KVCJarReader(boolean requestGpuMode) throws IOException
	{
		useGpu = requestGpuMode;
		gpuMode = requestGpuMode && CUDA_Adapter.available; // as the main constructor, no GPU mode without CUDA
	}

	
	
	/**
	* KVCJarReader constructor with GPU-enabled if CUDA module available
	*/
	public KVCJarReader( InputStream textDataStream, MesonByteBuffer audioSource
								, MesonByteBuffer videoData, boolean resizeOutput) throws IOException
	{
		this(textDataStream, audioSource, videoData, resizeOutput, null, true, false);
	}

	


	/**
	* KVCJarReader constructor with per instance GPU enabling
	*/
	public KVCJarReader( InputStream textDataStream, MesonByteBuffer audioSource
								, MesonByteBuffer videoData, boolean resizeOutput, boolean permitGpu) throws IOException
	{
		this(textDataStream, audioSource, videoData, resizeOutput, null, permitGpu, false);
	}

	


	/**
	* KVCJarReader constructor with frame map
	*/
	public KVCJarReader( InputStream textDataStream, MesonByteBuffer audioSource
								, MesonByteBuffer videoData, boolean resizeOutput, MesonByteBuffer frameMapStream
								, boolean permitGpu) throws IOException
	{
		this(textDataStream, audioSource, videoData, resizeOutput, frameMapStream, permitGpu, false);
	}

	


	/**
	* Main KVCJarReader constructor
	* @param textDataStream input stream to read a text file describing video
	* @param audioSource buffer holding audio data
	* @param videoData buffer holding video data
	* @param resizeOutput if true we resize to nearest power of 2
	* @param frameMapStream frame map buffer, may be null
	* @param permitGpu mode enabler
	* @param isStream - specifies we want streaming mode
	*/
	public KVCJarReader( InputStream textDataStream, MesonByteBuffer audioSource, MesonByteBuffer videoData
								, boolean resizeOutput, MesonByteBuffer frameMapStream, boolean permitGpu, boolean isStream) throws IOException
	{
		dataStream = textDataStream;
		this.audioSource = audioSource;
		this.videoData = videoData;
		boolean enableGpu = permitGpu && useGpu;
		
		if (isStream)
		{
			// Streaming mode is enabled, GPU mode is not used in this case
			enableGpu = false;
			gpuMode = false;
			streaming = true;
		}
		
		if (!useGpu)
		{
			CUDA_Adapter.setCudaEnabled(false);
		}

		if (copyBuffer) {
			// Copy the video data into a buffer owned by this reader
			this.videoData.rewind();
			int gotSize = videoData.remaining();
			byte [] videoBytes = new byte[gotSize];
			videoData.get(videoBytes, 0, gotSize);
			this.videoData = MesonByteBuffer.wrap(videoBytes);
		}

		this.resizeOutput = resizeOutput; 
		this.setGpuMode(enableGpu); 

		if (!CUDA_Adapter.available)
		{
			// GPU is not available
			setGpuMode(false);
		}

		if (gpuMode)
		{
			// Create temporary decoder to read the video properties
			frameDecoder = new ImageSequenceDecoder(this, null, this.videoData, true); 
			frameCount = frameDecoder.getFrameCount();
			width = frameDecoder.getWidth();
			height = frameDecoder.getHeight();
			hasAlpha = frameDecoder.isAltCoding(); 
			frameDecoder = null; 

			// Do not resize output in GPU mode
			if (gpuMode)
			{
				this.resizeOutput = false;
			}
		}
		else
		{
			// Create STANDARD decoder
			frameDecoder = new ImageSequenceDecoder(this, this.videoData); 
			frameCount = frameDecoder.getFrameCount();
			width = frameDecoder.getWidth();
			height = frameDecoder.getHeight();
			hasAlpha = frameDecoder.isAltCoding();

			if (frameDecoder.getProfile() == ImageSequenceDecoder.NO_PROFILE)
			{
				// Regular video without profile is not played in streaming mode
				streaming = false;
			}
		}

		if (this.resizeOutput)
		{
			outWidth = JarVideoConverter.nearestPowerOfTwo(width);
			outHeight = JarVideoConverter.nearestPowerOfTwo(height);
			pixels = new int[width*height]; // Decoder always outputs original (nonresized) data
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}


		if (frameMapStream != null)
		{
			loadFrameMap(frameMapStream);
		}

		this.allowRewind = audioSource == null;
				
		if (gpuMode)
		{
			allowRewind = false;
			prefetch = false;
		}


		// Streaming Mode
		if (streaming)
		{
			allowRewind = false; // Streaming mode does not make any sense with Seeking
			prefetch = false;
		}


		if (streaming)
		{
			pixels = new int[width*height]; // Decoder always outputs original (nonresized) data
			chromaRows = (height+1) / 2; 
			stride = width;
			if ((stride & 3) != 0)
			{
				stride = (width & ~3) + 4; // Align rows to 4 bytes
			}
			yuvBuffer = new byte[stride * (height + chromaRows)]; // Luma rows followed by packed U&V rows
			if (hasAlpha)
			{
				alphaBuffer = new byte[stride * height]; // Alpha channel
			}
			chromaU = new int[(width+1) / 2];
			chromaV = new int[(width+1) / 2];
			chromaSumU = new int[(width+1) / 2];
			chromaSumV = new int[(width+1) / 2];
		}

	}

	
	
	public void setSpeed(int value)
	{
		this.speed = value;
	}
	
	
	
	public int getSpeed()
	{
		return this.speed;
	}
	
	

	public boolean getHasAlpha()
	{
		return hasAlpha;
	}



	public boolean getGpuMode()
	{
		return gpuMode;
	}



	public boolean getStreaming()
	{
		return streaming;
	}



	public void setGpuMode(boolean value)
	{
		gpuMode = value;		
	}



	/** Opens a KVCJAR serialized as a File
	* @param path is a File path.
	*/
	public static KVCJarReader open( String path) throws IOException
	{
		return open(path, false); // Do not request GPU mode by default
	}



	/* 
	* Opens a File based KVCJAR
	* @param requestGpuMode request to use PC or GPU mode
	* @param path is a File path
	*/
	public static KVCJarReader open(String path, boolean requestGpuMode) throws IOException
	{
		KVCJarReader result = null;
		ByteArrayInputStream textReader = null; // Text input stream, if any
		try
		{
			// Read the whole file at once
			DataInputStream fileStream = new DataInputStream(new FileInputStream(path));
			byte[] kvcjarData = new byte[(int) (new File(path)).length()];

			try
			{
				fileStream.readFully(kvcjarData);
			}
			finally
			{
				fileStream.close();
			}

			JarInputStream jarStream = new JarInputStream(new ByteArrayInputStream(kvcjarData));
			JarEntry jarEntry = null;
			byte[] fmapBuffer = null;

			do
			{
				jarEntry = jarStream.getNextJarEntry();

				if (jarEntry == null)
				{
					break;
				}

				if (jarEntry.getName().toLowerCase().endsWith(".kvc"))
				{
					result = new KVCJarReader(textReader, null
							, MesonByteBuffer.wrap(readEntry(jarStream, jarEntry))
							, false, requestGpuMode);

					// Reattach a frame map if any
					if (fmapBuffer != null)
					{
						MesonByteBuffer fmap = MesonByteBuffer.wrap(fmapBuffer);
						result.loadFrameMap(fmap);
					}
				}
				else if (jarEntry.getName().toLowerCase().endsWith(".ogg"))
				{
					// Audio entries are skipped
				}
				else if (jarEntry.getName().toLowerCase().endsWith(".txt")) 
				{
					byte[] textBuffer = readEntry(jarStream, jarEntry);
					textReader = new ByteArrayInputStream(textBuffer);

					if (result != null)
					{
						result.setDataStream(textReader);
					}
				}
				else if (jarEntry.getName().toLowerCase().endsWith(".frm")) 
				{
					fmapBuffer = readEntry(jarStream, jarEntry); 

					if (result != null)
					{
						result.loadFrameMap(MesonByteBuffer.wrap(fmapBuffer));
					}
				}
			} while (jarEntry != null);
		}
		catch (Exception ex)
		{
			if (result == null)
			{
				throw new IOException(ex);
			}
			ex.printStackTrace(System.out);			
		}

		result.initialize();
		return result;
	}



	/**
	* Read Jar entry
	*/
	private static byte[] readEntry(JarInputStream JarStream, JarEntry jarEntry)
								 throws IOException
	{
		long tmpLen = jarEntry.getSize();
		int initialCapacity = (tmpLen > 0) ? (int) Math.min(tmpLen, 65536L) : 8192;
		ByteArrayOutputStream out = new ByteArrayOutputStream(initialCapacity);
		byte[] chunk = new byte[8192];
		while (true) {
			int count = JarStream.read(chunk, 0, chunk.length);
			if (count <= 0) {
				break;
			}
			out.write(chunk, 0, count);
		}

		return out.toByteArray();
	}



	/**
	* Returns the video texture handle
	* @return texture handle
	*/
	public int getTextureId()
	{
		return this.textureId;
	}



	/**
	* Set video rewind status
	* @param setValue specifies if KVCJAR is allowed to rewind in backward direction
	*/
	public void setAllowRewind(boolean setValue)
	{
		// Rewind is not changed in GPU mode
		if (!gpuMode)
		{
			allowRewind = setValue;
		}
	}


	

	/** 
	* Build the frame map if it was not loaded and reset the frame decoder
	* @throws IOException on KVCJAR read error
	*/
	public void initialize() throws IOException
	{
		if (!frameMapLoaded)
		{
			if (gpuMode)
			{
				// The frame map is built with the software decoder
				gpuMode = false;
				buildFrameMap();
				gpuMode = true;
				frameDecoder = null;
			}
			else
			{
				buildFrameMap();
			}
		}

		resetFrameDecoder(); 
		initialized = true;
	}



	public byte[] serializeMaps() throws IOException
	{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(outStream);
		writeIntList(output, frameIndex);
		writeIntList(output, frameOffsets);
		writeIntList(output, frameRefs);
		writeIntList(output, frameTypes);
		writeIntList(output, keyIndex);
		writeIntList(output, keyRefs);
		writeIntList(output, frameSkips);
		writeIntList(output, rollbackIndex);

		return outStream.toByteArray();
	}



	private final void writeIntList(DataOutputStream output, IntStack stack) throws IOException
	{
		// Mark size, zero compression
		int size = stack.size;
		output.writeInt(size);

		for (int i = 0; i < size; i++)
		{
			output.writeInt(stack.data[i]);
		}		
	}



	/** Frame map of a pre-recorded video allows to "fly over" 
	* without decoding packets of data not required to build the frame
	*/
	public void loadFrameMap(MesonByteBuffer inputStream) throws IOException
	{
		MesonByteBuffer input = inputStream;
		if (!readIntList(input, frameIndex, true))
		{
			return;
		}

		readIntList(input, frameOffsets, false);
		readIntList(input, frameRefs, false);
		readIntList(input, frameTypes, false);

		readIntList(input, keyIndex, false);
		readIntList(input, keyRefs, false);
		readIntList(input, frameSkips, false);
		readIntList(input, rollbackIndex, false);

		frameMapLoaded = true; 
	}



	private final boolean readIntList(MesonByteBuffer input, IntStack stack, boolean checkCompression)
											throws IOException
	{
		stack.clear();
		int size = input.getInt();
		if (checkCompression && ((size >>> 24) != 0))
		{
			System.err.println("Unsupported compression of the Video Frame Map");
			return false;
		}
		for (int i = 0; i < size; i++)
		{
			stack.push(input.getInt());
		}

		return true;
	}



	/**
	* Reset frame decoder into initial state in order to pull frames from very beginning
	*/
	private final void resetFrameDecoder() throws IOException
	{
		if (gpuMode)
		{
			return;
		}

		// Create a KVC decoder
		frameDecoder = new ImageSequenceDecoder(this, this.videoData);
	}

	


	/** 
	* Returns number of video frames
	* @return video frames count
	*/
	public int getFrameCount()
	{
		return frameCount;
	}
	


	/** 
	* Returns a video frame width in pixels 
	* It takes power of 2 padding into account when 
	* resizeOutput was requested 
	* @return width in pixels
	*/
	public int getWidth()
	{
		if (resizeOutput)
		{
			return outWidth;
		}
		else
		{
			return width;
		}
	}



	/** 
	* Returns a video frame height in pixels 
	* It takes power of 2 padding into account when 
	* resizeOutput was requested 
	* @return height in pixels
	*
	*/
	public int getHeight()
	{
		if (resizeOutput)
		{
			return outHeight;
		}
		else
		{
			return height;
		}
	}



	/** 
	* Returns a video frame width for visual scaling
	* @return width in UV scale
	*
	*/
	public float getAspectWidth()
	{
		// In GPU mode the width is relative to the padded texture
		if (gpuMode)
		{
			return (float) width / (paddedCols * pixelScale); 
		}
		else
		{
			return width;
		}
	}



	/** 
	* Returns a video frame height for visual scaling
	* @return height in UV scale
	*
	*/
	public float getAspectHeight()
	{
		// In GPU mode the height is relative to the padded texture
		if (gpuMode)
		{
			return (float) height / (paddedRows * pixelScale); 
		}
		else
		{
			return height;
		}
	}



	/** Sets input text stream from JAR
	* @param textDataStream input stream from JAR ZIP-Entry 
	*/
	public void setDataStream( InputStream textDataStream)
	{
		dataStream = textDataStream;
	}



	/** Reads text from input stream 
	* @return text from input stream
	*/
	public String readText() throws IOException
	{
		StringBuffer stringBuffer = new StringBuffer();
		int ch = dataStream.read();
		while (ch != -1)
		{
			stringBuffer.append((char)ch);
			ch = dataStream.read();
		}
		return stringBuffer.toString();
	}



	/**
	* Reads the text entry, substitutes size and audio tokens and
	* extracts the frame rate and number of frames
	* @return processed text
	*/
	public String getProcessedText() throws IOException
	{
		String textEntry = readText();
		return substituteTokens(textEntry, width, height, resizeOutput, canPlayAudio());
	}



	private final String substituteTokens(String actualEntry, int actualWidth, int actualHeight
								, boolean redim, boolean hasAudio) throws IOException
	{
		String textEntry = actualEntry;
		String newText = textEntry;
		
		if (textEntry.indexOf("$ACTUAL_WIDTH$") != -1)
		{
			String midText;
			if (redim)
			{
				midText = JarVideoConverter.replaceAllMarkers(textEntry, "$ACTUAL_WIDTH$", 
										JarVideoConverter.nearestPowerOfTwo(actualWidth)+"");
				midText = JarVideoConverter.replaceAllMarkers(midText, "$ACTUAL_HEIGHT$", 
										JarVideoConverter.nearestPowerOfTwo(actualHeight)+"");
			}
			else
			{
				midText = JarVideoConverter.replaceAllMarkers(
							textEntry, "$ACTUAL_WIDTH$", actualWidth+"");
				midText = JarVideoConverter.replaceAllMarkers(
							midText, "$ACTUAL_HEIGHT$", actualHeight+"");
			}

			newText = JarVideoConverter.replaceAllMarkers(
						midText, "$AUDIO$", hasAudio==true? "audio.au": "");
		}

		// Extract frame rate and number of frames from video.txt
		parseFrameRate(newText);

		return newText;
	}



	/**
	* Parse frame rate and video frames count
	*/
	private final void parseFrameRate(String data)
	{
		try
		{
			int startVal = data.indexOf("frameRate=") + "frameRate=".length();
			int endVal = data.indexOf("\n", startVal);
			String frameRateStr = data.substring(startVal, (endVal < 0) ? data.length() : endVal);

			startVal = data.indexOf("lastFrame=") + "lastFrame=".length();
			endVal = data.indexOf("\n", startVal);
			String lastFrameStr = data.substring(startVal, (endVal < 0) ? data.length() : endVal);

			float realFps = Float.parseFloat(frameRateStr);
			fps = Integer.parseInt(lastFrameStr) / realFps;
		}
		catch (Exception ex) 
		{
			System.err.println("Error extracting FPS and Frame Count from video.txt");
		}
	}



	/**
	* Returns audio bytes for reproduction
	* @return audio bytes for reproduction
	*/
	public byte[] getAudioBytes() throws IOException
	{

		if (audioSource == null)
		{
			return null;
		}

		if (	(MesonApplet.runningAsApplet)
			&&
				(MesonApplet.restricted)
		)
		{
			MesonApplet.audioDenied = true;
			return null;
		}

		long startTime = 0;
		if (debug)
		{
			startTime = (long) HighResTimer.elapsedMicros();
		}

		byte[] audio = null;
		if (fps > 0)
		{
			// Decode into a preallocated buffer (AU header of 24 bytes plus samples and reserve)
			int size = 24 + (44100*2) * (int) fps+100000;
 
			if (mono)
			{
				size = 24 + 44100 * (int) fps+50000;
			}

			audio = new byte[size];
			OggVorbisDecoder oggDecoder = new OggVorbisDecoder(audioSource, audio);
			if (mono)
			{
				oggDecoder.setMuLaw();
			}
			
			new Thread(oggDecoder).start();
			oggDecoder.pause();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex) { }
		}
		else
		{
			// Decode into a temporary file
			File audTmp = File.createTempFile("Temp_", ".au");
			audTmp.deleteOnExit();
			new OggVorbisDecoder(audioSource, audTmp.getAbsolutePath()).decode();
			audio = new byte[(int) audTmp.length()];
			DataInputStream inputStream = new DataInputStream(new FileInputStream(audTmp));
			try
			{
				inputStream.readFully(audio);
			}
			finally
			{
				inputStream.close();
			}

			// Remove temporary file
			audTmp.delete();
		}
		if (debug)
		{
			System.out.println("Audio Decompression length="+audio.length+" bytes time ="+((long)HighResTimer.elapsedMicros()-startTime)+" mcsec");
		}

		return audio;
	}





	public int getAudioSize() throws IOException
	{

		if ( (MesonApplet.runningAsApplet) & (MesonApplet.restricted) )
		{
			return 0;
		}


		
		int result = 0;

		if (fps > 0)
		{
			result = 24 + (44100*2) * (int) fps +100000;
		}

		return result;
	}



	/**
	* Sets a video frame number to be decoded, asynchronously in streaming mode
	* @param frameNumber - a video frame number to be decoded
	*/
	public void requestFrame( int frameNumber)
	{
		if (!initialized)
		{
			return;
		}

		nextFrame = frameNumber;

		if (debug)
		{
			System.out.println("KVCJarReader setVideoFrame() called nextFrameNumber="
							+frameNumber+" at "+ ((long) HighResTimer.elapsedMicros()) );
		}

		if (	(streaming)
			&&
				(useThreads)
			&&
				(frameNumber != currentFrame)
			)
		{
			decodeThread = new Thread(this);
			decodeThread.start();
		}
		else
		{
			decodeThread = null;
		}
	}



	/** 
	* Decode a video frame number earlier requested via requestFrame()
	* @return true if frame is decoded and frame data updated
	* @throws IOException on KVCJAR read error
	*/
	public boolean decodeRequested() throws IOException
	{
		if (!initialized)
		{
			return false;
		}

		boolean result = false;

		if (streaming)
		{
			if (decodeThread != null)
			{
				try
				{
					decodeThread.join();
				}
				catch(InterruptedException ex) {}
				result = true;
			}
			else
			{
				result = getVideoFrame(nextFrame, pixels);
			}

			return result;
	
		}
		else
		{
			result = getVideoFrame(nextFrame, null);
			return result;
		}


	}



	/** 
	* Decode a video frame and place in in memory array
	* @param frameNumber - a video frame number to be decoded
	* @param toPixels - int array receiving the frame
	* @return true if frame is decoded and frame data updated
	* @throws IOException on KVCJAR read error
	*/
	public boolean getVideoFrame( int frameNumber, int[] toPixels) throws IOException
	{
		if (debug)
		{
			System.out.println("KVCJarReader "+this+" getVideoFrame called frameNumber="+frameNumber
					+" current clock="+ ((long) HighResTimer.elapsedMicros()) +" initialized="+initialized);
		}

		if (!initialized)
		{
			return false;
		}

		long startTime = 0;
		int skipCount = 0; 

		if (debug)
		{
			startTime = (long) HighResTimer.elapsedMicros();
			skipCount = frameNumber - currentFrame;
		}

		if (gpuMode)
		{
			BufferObjects.flushPendingDeletes(); // Free up pending video allocations if any
		}


		if (	(gpuMode)
			&&
				(frameDecoder == null)
		)
		{
			frameDecoder = new ImageSequenceDecoder(this, this.videoData);
		}

		if (	(allowRewind)
			&&
				(!cacheActive)
			&&
				(currentFrame != -1)
			&&
				(frameNumber < currentFrame)
		)
		{
			cacheActive = true;

			if (frameCache == null)
			{
				frameCache = new IntArrayCache();
			}
		}

		if (KVCJarReader.benchmark && (!benchmarkDone))
		{
			long benchStart = (long) HighResTimer.elapsedMicros();
			System.out.println("Video performance evaluation starts at "+(benchStart / 1E06));

			frameDecoder.decodeFrameAt(0, toPixels);

			for (int i=1; i < frameCount; i++)
			{
				frameDecoder.decodeFrame(toPixels, false); 
			}

			long endTime = (long) HighResTimer.elapsedMicros();
			System.out.println("Video performance evaluation ends at "+(endTime / 1E06));
			System.out.println("Video performance evaluation "+width+"x"+height+" "+frameCount+" frames");
			System.out.println("Video performance evaluation FPS="+(int)(frameCount / ((endTime-benchStart) / 1E06) + 0.5));

			benchmarkDone = true; 
		}

		if (	(frameNumber >= 0)
			&&
				(frameNumber < frameCount)
		)
		{
			if (KVCJarReader.seekTarget >= 0)
			{
				int keyFrameIndex = KVCJarReader.seekTarget;
				int keyBlock;

				// Locate key frame block
				do
				{
					keyBlock = frameIndex.data[keyFrameIndex];
				}
				while (frameTypes.data[keyBlock] != 0);

				videoData.position(frameOffsets.data[keyBlock]);
				frameDecoder.decodeFrameAt(frameNumber, toPixels);
				currentFrame = frameNumber;
				skipCount = 0; 

				if (debug)
				{
					logFrameTiming(frameNumber, skipCount, startTime);
				}

				return true;
			}

			if (cacheActive)
			{
				int[] cachedData = frameCache.get(frameNumber);
				if (cachedData != null)
				{
					// Restore cached frame to allow playback rewind
					System.arraycopy(cachedData, 0, toPixels, 0, cachedData.length);
					currentFrame = frameNumber;
					seekPending = true; 

					if (debug)
					{
						logFrameTiming(frameNumber, skipCount, startTime);
					}

					return true;
				}
			}
			else
			{
				if (frameNumber == currentFrame)
				{
					if ((!gpuMode) && (!streaming))
					{
						// Copy the current frame again
						frameDecoder.getCurrentFrame(toPixels);
					}

					if (debug)
					{
						logFrameTiming(frameNumber, skipCount, startTime);
					}

					return true;
				}
			}


			if (	(prefetch)
				&&
					(prefetchThread != null)
			)
			{
				try 
				{
					prefetchThread.join();
					prefetchThread = null;
					if (frameNumber == prefetchFrame)
					{
						System.arraycopy(prefetchPixels, 0, toPixels, 0, prefetchPixels.length);
						currentFrame = frameNumber;
						if (cacheActive)
						{
							frameCache.put(frameNumber, toPixels);
						}
	
						if (frameNumber < (frameCount - 1))
						{
							// Continue with prefetching
							startPrefetch(frameNumber+1);
						}

						if (debug)
						{
							logFrameTiming(frameNumber, skipCount, startTime);
						}

						return true;
					}
					// The decoder has already advanced to the prefetched frame
					currentFrame = prefetchFrame;
				}
				catch (InterruptedException ex) {}
			}

		
			int keyFrameNumber = frameIndex.data[frameNumber];
			boolean relatedFrameData = frameTypes.data[keyFrameNumber] == 0; 
			int checkFrame = currentFrame + 1; 

			if (	relatedFrameData
				&&
					(frameNumber > (currentFrame + 1))
				&&
					(!seekPending)
			)
			{
				// If only key frame blocks lie between current frame and requested frame
				// skip in one touch to the requested key frame

				boolean noRelativeData = true;
				int skippedKeys = 0;

				int checkFrameIndex = frameIndex.data[checkFrame];
				while (checkFrameIndex < keyFrameNumber)
				{
					if (frameTypes.data[checkFrameIndex] != 0)
					{
						noRelativeData = false;
						break;
					}
					skippedKeys++;
					++checkFrameIndex;
				}


				if (noRelativeData)
				{
					videoData.position(frameOffsets.data[keyFrameNumber]);
					frameDecoder.decodeFrame(toPixels, false);
					currentFrame = frameNumber;

					if (debug)
					{
						logFrameTiming(frameNumber, skippedKeys+1, startTime);
					}

					return true;
				}
			}

			if (	(	(!(	(frameNumber == (currentFrame 		+ 1))
							||
							(frameNumber == (currentFrame+1 	+ 1))
							||
							(frameNumber == (currentFrame+1+1 	+ 1))
						))
					)
				||
					seekPending
			)
			{

				if (seekPending)
				{
					// Restart sequential decoding after a cached frame
					seekPending = false;
					currentFrame = -1;
				}

				if (relatedFrameData)
				{
					// Key frame requested - decode it directly
					resetDecoderTo(keyFrameNumber);
					videoData.position(frameOffsets.data[keyFrameNumber]);
					frameDecoder.decodeFrameAt(frameNumber, toPixels);
					currentFrame = frameNumber;

					if (cacheActive)
					{
						frameCache.put(frameNumber, toPixels);
					}

					if (debug)
					{
						logFrameTiming(frameNumber, skipCount, startTime);
					}

					return true;
				}
				else
				{
					// Not key frame requested - look back for a key frame
					int keyFrameIndex = keyFrameNumber-1;
					boolean endReached = false; 
					boolean rollbackRequired = false; 

					while (keyFrameIndex >= 0)
					{
						if (	(currentFrame != -1)
							&&
								(keyFrameIndex == frameIndex.data[currentFrame])
						)
						{
							// Continue from the current frame
							break;
						}

						if (frameTypes.data[keyFrameIndex] == 0)
						{
							rollbackRequired = true;
							break;
						}
						keyFrameIndex--;
					}

					if (keyFrameIndex < 0)
					{
						endReached = true;
					}

					if (endReached)
					{
						// Start again from the first frame with a new decoder
						currentFrame = -1;
						frameDecoder = new ImageSequenceDecoder(this, this.videoData);
					}
					
					if (rollbackRequired)
					{
						if (debug)
						{
							System.out.println("Roll back to frame "+keyFrameIndex 
									+" clock="+ ((long) HighResTimer.elapsedMicros()) );
						}

						resetDecoderTo(keyFrameIndex);
						videoData.position(frameOffsets.data[keyFrameIndex]);
						frameDecoder.decodeFrameAt(keyFrameIndex, toPixels); 

						currentFrame = frameRefs.data[keyFrameIndex]; 
						if(cacheActive)
						{
							frameCache.put(currentFrame, toPixels);
						}

						if (debug)
						{
							System.out.println("Rolled back to frame "+keyFrameIndex
									+" clock="+ ((long) HighResTimer.elapsedMicros()) );
						}

					}
				}

				// Catch up with the requested frame
				while (currentFrame < frameNumber)
				{
					frameDecoder.decodeFrame(toPixels, ((currentFrame + 1) < frameNumber)); 
					currentFrame++;

					if (cacheActive)
					{
						frameCache.put(currentFrame, toPixels);
					}
				}

				if (cacheActive)
				{
					frameCache.put(frameNumber, toPixels); 
				}

				if (debug)
				{
					logFrameTiming(frameNumber, skipCount, startTime);
				}

				return true;
			}
			else
			{
				// Catch up with current sequential frame
				while (currentFrame < frameNumber)
				{
					frameDecoder.decodeFrame(toPixels, (	(relatedFrameData)
															&&
															((currentFrame + 1) < frameNumber))
													);

					currentFrame++;

					if (cacheActive)
					{
						frameCache.put(currentFrame, toPixels);
					}
				}

				if (cacheActive)
				{
					frameCache.put(frameNumber, toPixels); 
				}

				if (prefetch)
				{
					if (prefetchPixels == null)
					{
						prefetchPixels = new int[width*height];
					}

					if (frameNumber < (frameCount - 1))
					{
						startPrefetch(frameNumber+1);
					}
				}

				if (debug)
				{
					logFrameTiming(frameNumber, skipCount, startTime);
				}

				return true;
			}

		}

		return false;
	}



	private long lastTime;
	private int frameCounter;
	private long totalDecodeTime;



	private final void logFrameTiming(int frameNumber, int skips, long startTime)
	{
		long duration = (long) HighResTimer.elapsedMicros() - startTime;
		// Log start time, delta from previous call and decoding duration
		System.out.print(startTime+"("+(startTime-lastTime)+")"+ " getVideoFrame "+frameNumber+" time="+duration+" mcs "  );
		for (int i=0; i < skips-1; i++)
		{
			System.out.print("*");
		}
		System.out.println("\n");

		lastTime = startTime;
		frameCounter++;

		if (frameCounter > 10)
		{
			totalDecodeTime += duration;
			System.out.println("------------------------ Average Decoding Time = "
								+(totalDecodeTime / (frameCounter-10))+" mcs -------------------------------");
		}
	
	}


	/**
	* Start asynchronous decoding of a given frame
	* @param frameNumber start decoding of a given frame number
	*/
	private final void startPrefetch(int frameNumber)
	{
		prefetchFrame = frameNumber;
		prefetchSignalled = false;
		prefetchThread = new Thread(this);
		prefetchThread.start();			
		waitForSignal();
	}



	/** 
	* Thread synchronization wait() 
	*/
	private final synchronized void waitForSignal()
	{
		try
		{
			while (!prefetchSignalled)
			{
				wait();
			}
		}
		catch(InterruptedException ex) 
		{ 
		} 
	}



	/** 
	* Thread synchronization notify() 
	*/
	private final synchronized void wakeWaiter()
	{
		prefetchSignalled = true;
		notify();
	}	



	/** 
	* Asynchronous decoding for streaming mode and prefetching
	*/
	public void run() 
	{
		try 
		{
			if (streaming)
			{
				getVideoFrame(nextFrame, pixels);  
			}
			else
			{
				wakeWaiter();
				frameDecoder.decodeNextFrame(prefetchPixels);
			}			
		}
		catch (IOException ex) 
		{
			ex.printStackTrace(System.err);
		}
	}



	/**
	* Restore the predictor state needed to decode from the given block
	*/
	private final void resetDecoderTo(int frameNumber) 
	{
		MacroBlockStream predictor = frameDecoder.getPredictor();
		predictor.clear();

		if (rollbackIndex.data[frameNumber] == -1)
		{
			// No rollback required
			return;
		}

		DataBlock block = new DataBlock();
		int firstFrame = rollbackIndex.data[frameNumber]; 
		videoData.position(frameOffsets.data[firstFrame]);
		for (int i=firstFrame; i < frameNumber; i++)
		{
			// Feed pending macro block packets to the predictor
			if (frameTypes.data[i] == 4)
			{
				videoData.position(frameOffsets.data[i]);

				try
				{
					block.readSkippable(videoData, true); 
					if (block.type == 4)
					{
						predictor.feed(block.getData());
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace(System.err);
				}
			}
		}

		videoData.position(frameOffsets.data[frameNumber]);
		predictor.setBlockIndex(frameSkips.data[frameNumber]);
	}



	/**
	* Used by applets to check if audio can be played
	* @return true if audio is available and allowed
	*/
	public boolean canPlayAudio()
	{
		if (	(audioSource!= null)
			&&
				(MesonApplet.runningAsApplet)
			&&
				(MesonApplet.restricted)
		)
		{
			MesonApplet.audioDenied = true;
			return false;
		}
		else
		{
			return (audioSource != null);
		}
	}



	/**
	* Call this method after reading audio data to clear audioSource instance variable
	*/
	public void clearAudio()
	{
		audioSource = null;
	}


	
	public boolean hasAudio()
	{
		return audioSource != null;
	}



	/**
	* Returns current frame number
	*/
	public int getCurrentFrame()
	{
		return currentFrame;
	}



	/**
	* Builds the frame map by scanning the video data blocks
	*/
	public void buildFrameMap() throws IOException
	{
		System.err.println("Warning! Building frame map dynamically. " +
							"The KVCJAR file is outdated. Upgrade it for better performance " +
							"using KVCJarFrameMap utility.");

		long time = (long)HighResTimer.elapsedMicros();
		frameDecoder = new ImageSequenceDecoder(this, this.videoData);
		frameCount = frameDecoder.getFrameCount();

		BlockDecoder2 observer = new BlockDecoder2(
						null, width, height, null, frameDecoder.getMotionRange(), frameDecoder.getBlockWidth());

		DataBlock block = new DataBlock();
		int skipBlocks = 0;
		int pendingBlocks = 0; 
		int rollbackFrame = -1; 
		int frameNumber = 0;
		while (videoData.remaining() > 0)
		{
			int position = videoData.position();
			frameOffsets.push(position);

			block.readLength(videoData, true);
			frameTypes.push(block.type);
			frameRefs.push(block.frameNumber);

			if (block.type == 4)
			{
 				pendingBlocks++;
			}
			else
			{
				frameIndex.push(frameNumber);
				if (block.type == 0)
				{
					// Find the block where rollback has to start
					int lastPendingBlocks = pendingBlocks;
					rollbackFrame = frameNumber;
					keyIndex.push(frameNumber);
					keyRefs.push(block.frameNumber);

					while (lastPendingBlocks > 0)
					{
						rollbackFrame--;

						if (frameTypes.data[rollbackFrame] == 4)
						{
							lastPendingBlocks--;
						}
					}
				}
				else if ( (block.type == 2) 
							|| (block.type == 5) )
				{
					int skipBlocksTarget = block.flags;
					if (block.flags == 0)
					{
						// No count stored - count the blocks
						if (block.type == 2) 
						{
							skipBlocksTarget = observer.countZeroBlocks(block.intData);
						}
						else
						{
							skipBlocksTarget = observer.countZeroBlocksFromBytes(block.data);
						}
					}
					else if (block.flags == -1)
					{
						skipBlocksTarget = 0;
					}

					skipBlocks += skipBlocksTarget;

					while (skipBlocks >= frameDecoder.blockHeight)
					{
						pendingBlocks--;
						skipBlocks -= frameDecoder.blockHeight; 
					}
				}
			}
		
			if (pendingBlocks > 0)
			{
				rollbackIndex.push(rollbackFrame);
			}
			else
			{
				rollbackIndex.push(-1);
			}

			frameSkips.push(skipBlocks);

			frameNumber++;
		}

		videoData.rewind();

		if(debug)
		{
			System.out.println("Frame Map Size = "+frameOffsets.size);
			System.out.println("Building frame map time="+
							((long)HighResTimer.elapsedMicros()-time) / 1000L+" ms");
		}
	
	}



	/**
	* Prepare the video texture with filters set
	*/
	public void prepareTexture()
	{
		setupTexture(true);
	}



	/** 
	* Set video frame texture attributes
	*/
	public void setupTexture(boolean setFilters)
	{
		GL2 gl = BufferObjects.getGL();

		if (	(!initialized)
			&&
				(fallbackTexture == 0)
		)
		{
			// Allocate the fallback unbound static video texture
			fallbackTexture = BufferObjects.allocBuffer(16);
			byte[] fillImg = new byte[16];
			BufferObjects.writeBytes(fallbackTexture, 0, fillImg, 0, 16);
		}

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		if (initialized)
		{
			BufferObjects.unmapAndUnregisterCuda(textureId);
			BufferObjects.bindBuffer(textureId);
		}
		else 
		{
			// Bind to the fallback texture
			BufferObjects.unmapAndUnregisterCuda(fallbackTexture);
			BufferObjects.bindBuffer(fallbackTexture);
		}

		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA,
							paddedCols * pixelScale, paddedRows * pixelScale, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, 0L);

		if (setFilters)
		{
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
			gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
			gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		}


		gl.glEnable(GL2.GL_BLEND);
	}
	
	
	/** 
	* Deactivate texture buffer bindings so you can draw something besides video.
	*/
	public void unbindTexture() 
	{
		BufferObjects.bindBuffer(0);
	}


	
	/**
	* Convert decoded pixels into the packed layout for VideoShaderFragment.glsl:
	* the first channel as luma rows, followed by half resolution U and V rows.
	* Also copies the alpha channel and checks if it is completely empty.
	* @return true if all alpha values are zero
	*/
	private final boolean packYuv(int initSY, int inStepSY, int[] chromaStorageU, int[] chromaStorageV)
	{
		boolean allZero = true; // Stays true while all alpha values are zero
		int actualChroma = stride * height;
		boolean lastCol = ( (width & 1) != 0);
		boolean lastRow = ( (height & 1) != 0);
		boolean yOdd = false;
		boolean inLastRow = false;
		int vVal = 0, uVal = 0;
		int half = 2;

		for (int y = initSY; y < height; y++)
		{
			int offsetChrome = actualChroma + (y >> 1) * stride;

			if (	(lastRow)
				&&
				(y == (height - 1))
			)
			{
				inLastRow = true;
				yOdd = true;
				half = 1;
			}
			else
			{
				half = 2;
			}

			boolean xCancel = false;
			boolean xOdd = false;

			for (int x = 0; x < width; x++)
			{
				int clr = pixels[y * width + x];
				yuvBuffer[y * stride + x] = (byte) ((clr >> 16) & 0xff);
				int xColor = x >> 1;

				if (	(lastCol)
					&&
						(x == (width - 1))
				)
				{
					xCancel = true;
					xOdd = true;
					vVal = 0;
					uVal = 0;

					if (inLastRow)
					{
						half = 0;
					}
					else
					{
						half = 1;
					}
				}

				if (yOdd && xOdd)
				{
					// Write averaged U and V of the pixel group
					int target = offsetChrome + x - 1;
					if (xCancel)
					{
						target++;
					}
					yuvBuffer[target] = (byte) ((chromaStorageU[xColor] + uVal + ((clr >> 8) & 0xff)) >> half);
					yuvBuffer[target + 1] = (byte) ((chromaStorageV[xColor] + vVal + (clr & 0xff)) >> half);
					chromaStorageU[xColor] = 0;
					chromaStorageV[xColor] = 0;
				}
				else if (yOdd)
				{
					uVal = (clr >> 8) & 0xff;
					vVal = clr & 0xff;
				}
				else
				{
					chromaStorageU[xColor] += (clr >> 8) & 0xff;
					chromaStorageV[xColor] += clr & 0xff;
				}

				if (hasAlpha)
				{
					byte alpha = (byte) ((clr >> 24) & 0xff);
					if (alpha != 0)
					{
						allZero = false;
					}
					alphaBuffer[y * stride + x] = alpha;
				}

				xOdd = !xOdd;
			}

			yOdd = !yOdd;
			// Skip the row pair handled by the other thread
			if ((inStepSY > 1) && ((y & 1) == 1))
			{
				y += inStepSY;
			}
		}			

		return allZero;
	}


	
	/** 
	* Prepare and upload the YUV and alpha textures for streaming mode
	* and activate the video shader
	*/
	public void uploadFrame(MesonGLApplet applet, GL2 gl, String tag)
	{
		alphaEmpty = false;

		if (lastUploadedFrame != nextFrame)
		{
			int threads = 2;

			// Skip thread for small video frames
			if ( (!useChromaThreads) || (height <= 400 ))
			{
				threads = 1;
			}

			if (threads == 2)
			{
				chromaThread = new ChromaWorker();
				chromaThread.start();
				alphaEmpty = packYuv(0, threads, chromaU, chromaV);
				try
				{
					chromaThread.join();
				}
				catch(InterruptedException ex) {}
				alphaEmpty = alphaEmpty && chromaThread.rowsEmpty;
			}
			else
			{
				alphaEmpty = packYuv(0, threads, chromaU, chromaV);
			}
	

			if (yTextures == null)
			{
				yTextures = new int[1];
				gl.glGenTextures(1, yTextures, 0);

				gl.glActiveTexture(GL2.GL_TEXTURE0);
				gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, yTextures[0]);

				gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_LUMINANCE8
					, stride, height + chromaRows, 0, GL2.GL_LUMINANCE, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yuvBuffer));
			}
			else
			{
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, yTextures[0]);

				gl.glTexSubImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, stride, height + chromaRows, GL2.GL_LUMINANCE
													, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yuvBuffer));
			}


			if ( (hasAlpha) && (!alphaEmpty) )
			{
				if (alphaTextures == null)
				{
					alphaTextures = new int[1];
					gl.glGenTextures(1, alphaTextures, 0);

					gl.glActiveTexture(GL2.GL_TEXTURE1);
					gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, alphaTextures[0]);

					gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_LUMINANCE8
						, width, height, 0, GL2.GL_LUMINANCE, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(alphaBuffer));

				}
				else
				{
					gl.glActiveTexture(GL2.GL_TEXTURE1);
					gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, alphaTextures[0]);

					// Update Texture
					gl.glTexSubImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, width, height, GL2.GL_LUMINANCE
										, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(alphaBuffer));
				}
			}

		}		

		if (	(hasAlpha)
			&&
				(alphaEmpty) 
		)
		{
			lastUploadedFrame = nextFrame;
			return;
		}


		if (alphaTextures != null)
		{
			gl.glActiveTexture(GL2.GL_TEXTURE1);
			gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, alphaTextures[0]); 

			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
			gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
		}

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, yTextures[0]); 

		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

		if (videoShader == null)
		{
			videoShader = new ShaderProgram(applet.saveDrawable);
			videoShader.load(shaderPath);
			videoShader.compile();

			if (videoShader.isLoaded())
			{
				System.out.println("Video Shader loaded");
			}
			else
			{
				System.out.println("Video Shader not loaded");
			}
		}

		// Remember the currently active shader to restore it in finishFrame()
		hasExtraShader = false;
		extraShader = ShaderProgram.current();
		if ((extraShader != null) && (extraShader.isLoaded())) 
		{
			hasExtraShader = true;
		}
		else
		{
			extraShader = null;
		}

		videoShader.bind();
		videoShader.setUniform("yuvTex", 0);
		videoShader.setUniform("width", (float) width);
		videoShader.setUniform("height", (float) height);
		videoShader.setUniform("hasAlpha", hasAlpha ? 1 : 0);
		videoShader.setUniform("alphaTex", 1);
	}



	/**
	* Deactivate the video shader and restore the previous one
	*/
	public void finishFrame(MesonGLApplet applet)
	{
		videoShader.unbind();			

		if ((hasExtraShader) && (extraShader != null))
		{
			// Reactivate
			extraShader.bind();
		}

		lastUploadedFrame = nextFrame;
	}



	/** 
	* Releases buffers and hands textures over for deletion
	*/
	@Override
	public void finalize() throws Throwable
	{
		try
		{
			if (bufferHandle != 0)
			{
				BufferObjects.queueCudaFree(bufferHandle);
			}

			if (textureId != 0)
			{
				BufferObjects.discardBuffer(textureId);
			}

			if (yTextures != null)
			{
				MesonGLApplet.videoTextureToDelete = yTextures[0];
			}

			if (alphaTextures != null)
			{
				MesonGLApplet.videoAlphaTextureToDelete = alphaTextures[0];
			}
		}
		finally
		{
			super.finalize();
		}
	}


	/** 
	* Static access to chroma sums, used by the chroma worker
	* @return chroma U component
	*/
	public static int[] getChromaSumU(KVCJarReader instance) 
	{
		return instance.chromaSumU;
	}



	/** 
	* Static access to chroma sums, used by the chroma worker
	* @return chroma V component
	*/
	public static int[] getChromaSumV(KVCJarReader instance) 
	{
		return instance.chromaSumV;
	}



	/** 
	* Packs rows of the given instance
	* @param startY starting row
	* @param stepY row step, 1 or 2 depending on the number of threads
	* @return true if all alpha values are zero
	*/

	public static boolean packRows(KVCJarReader instance, int startY, int stepY, int[] storageU, int[] storageV)
	{
		return instance.packYuv(startY, stepY, storageU, storageV);
	}




	private class ChromaWorker extends Thread
	{
		private boolean rowsEmpty = true;

		@Override
		public void run()
		{ 
			rowsEmpty = packRows(KVCJarReader.this, 2, 2, KVCJarReader.getChromaSumU(KVCJarReader.this), KVCJarReader.getChromaSumV(KVCJarReader.this));
		}
	}



}
