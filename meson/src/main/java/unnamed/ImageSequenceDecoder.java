/*
 * Decodes a sequence of packed-int frames from either a DataInputStream or a MesonByteBuffer, one
 * block at a time. The constructor reads a fixed header first, which may switch the reader's GPU
 * mode off. It then builds an intra decoder, a predictor and an inter decoder that all share that
 * geometry. Each decode call reads block headers in stream order: type 4 blocks are fed to the
 * predictor, and the next block decodes into currentFrame, using previousFrame as reference for
 * types 2 and 5. In GPU mode the two frame arrays hold single device handles instead of pixels,
 * and results are not copied back to the caller.
 */
package unnamed;

import com.brivorio.compress.video.BufferObjects;
import com.brivorio.compress.video.CUDA_Adapter;
import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.MesonByteBuffer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ImageSequenceDecoder
{
	private boolean		debug			= false;
	
	/**
	 * readHeader rejects any stream whose version byte exceeds this value.
	 */
	private static int	maxVersion		= 3;
	
	/**
	 * Both block dimensions are defaults only; readHeader overwrites them from the stream before
	 * any decoder is built.
	 */
	public int			blockWidth		= 8;
	public int			blockHeight		= 2048;
	public int			frameIndex;
	
	/**
	 * Bit masks tested against the header's flags word; the arithmetic bit sets looping on the
	 * reader rather than a field here.
	 */
	public static int	FLAG_ALT_CODING	= 1;
	public static int	FLAG_ARITH_CODING= 2;
	private boolean		altCoding;
	
	/**
	 * Compared with the profile byte: a stream with NO_PROFILE forces GPU mode off.
	 */
	public static int	NO_PROFILE		= 0;
	public static int	PROFILE_ONE		= 1;
	
	/**
	 * Compared with the header byte after the profile: any value other than MODE_ONE forces GPU
	 * mode off.
	 */
	public static int	MODE_NONE		= 0;
	public static int	MODE_ONE		= 1;
	
	private DataInputStream		input;
	private MesonByteBuffer		byteBuffer;
	private int			version;
	private int			profile;
	private int			frameCount;
	private int			nextFrame;
	private int			width;
	private int			height;
	
	/**
	 * On the CPU path these hold width*height pixels each; on the GPU path they are one-element
	 * arrays holding a device handle.
	 */
	private int[]				currentFrame;
	private int[]				previousFrame;
	/**
	 * Initial buffers only: readBlockHeader replaces both with the arrays of the block just read.
	 */
	private byte[]				dataBuffer	= new byte[65536];
	private int[]				intBuffer	= new int[8192];
	private FrameDecoder		intraDecoder;
	private BlockDecoder2		interDecoder;
	private MacroBlockStream	predictor;
	
	public static long totalDecodeTime= 0;
	
	public int motionRange;
	private float     gain;
	private float     quality;
	
	private KVCJarReader kvcReader;
	/**
	 * After every decoded frame this is reset to -1 and lastFrameIndex records the index passed
	 * in.
	 */
	private int          pendingFrameIndex= -1;
	private int          lastFrameIndex;
	
	private DataBlock[] blockHeaders= new DataBlock[128];

	public ImageSequenceDecoder(KVCJarReader reader, InputStream _in) throws IOException
	{
		this(reader, _in, null, false);
	}
	
	public ImageSequenceDecoder(KVCJarReader reader, MesonByteBuffer buffer) throws IOException
	{
		this(reader, null, buffer, false);
	}
	
	public ImageSequenceDecoder(KVCJarReader reader, InputStream _in,  MesonByteBuffer buffer) throws IOException
	{
		this(reader, _in, buffer, false);
	}
	
	/**
	 * When both a stream and a buffer are given, every header and block read uses the stream. With
	 * skipIO true only the header is read, so decoders and frame arrays stay null and no decode
	 * method may be called.
	 */
	public ImageSequenceDecoder(KVCJarReader reader, InputStream _in,  MesonByteBuffer buffer, boolean skipIO) throws IOException
	{
		if(debug)
			System.out.println("Creating ImageSequenceDEcoder from " + ((buffer != null) ? "MesonByteBuffer" : "InputStream"));
		
		this.kvcReader= reader;

		if(_in != null)
		{
			if(_in instanceof DataInputStream)
				this.input = (DataInputStream)_in;
			else
				this.input = new DataInputStream(_in);
		}
		if(buffer != null)
		{
			// Rewinding makes the header read start at the buffer's beginning, whatever its
			// position was.
			buffer.rewind();
			this.byteBuffer= buffer;
		}
		
		// The header must be read before anything below, since it sets the size, block geometry,
		// motion range and possibly turns GPU mode off.
		this.readHeader();
		
		if(skipIO)
			return;
		
		this.intraDecoder = new FrameDecoder(reader, width, height, profile);
		
		if(reader != null && reader.getGpuMode())
			this.predictor = new BlockStreamWriter(reader, width, height, blockWidth, blockHeight, profile);
		else
			this.predictor = new MacroBlockStream(reader, width, height, blockWidth, blockHeight, profile);

		// Built after the predictor because it is handed that instance and decodes through it.
		this.interDecoder = new BlockDecoder2(reader, width, height, predictor, this.motionRange, this.blockWidth);
		
		if(reader != null && reader.getGpuMode())
		{
			// A textureId of 0 means the shared device buffers have not been allocated yet; they
			// are created once and stored on the reader, so later decoders on the same reader
			// reuse them.
			if(reader.textureId == 0)
			{
				// Columns and rows are rounded up to whole square tiles of blockWidth; for
				// 1920x1080 with blockWidth 8 that gives 240x135 tiles and 240*135*8*8*4 =
				// 8,294,400 bytes.
				reader.paddedCols = width / blockWidth;
				if((width % blockWidth) != 0)
					reader.paddedCols++;
				reader.paddedRows = height / blockWidth;
				if((height % blockWidth) != 0)
					reader.paddedRows++;
				reader.pixelScale= blockWidth;
				reader.sourceOffset = (reader.paddedCols * reader.paddedRows * reader.pixelScale * reader.pixelScale) << 2;
				reader.bufferHandle = BufferObjects.getCudaAdapter().allocDevice(reader.sourceOffset);
				BufferObjects.getCudaAdapter().memsetDevice(reader.bufferHandle, 0, reader.sourceOffset);
				reader.textureId = BufferObjects.allocBuffer(reader.sourceOffset);
			}
			
			// The texture is refilled with 0xff000000 on every construction, even when the buffers
			// already existed.
			int[] fill= new int[reader.sourceOffset / 4];
			Arrays.fill(fill, 0xff000000);
			int handle= BufferObjects.registerAndMapCuda(reader.textureId);
			BufferObjects.getCudaAdapter().copyIntsToDevice(handle, fill, fill.length);
			BufferObjects.unmapCudaBuffer(reader.textureId, true);
			
			this.previousFrame= new int[1];
			this.previousFrame[0]= reader.bufferHandle;
			
			this.currentFrame= new int[1];
		}
		else
		{
			this.currentFrame = new int[this.width * this.height];
			this.previousFrame = new int[this.width * this.height];
			
			this.fillOpaque(currentFrame);
		}

	}

	
	public int getMotionRange()
	{
		return this.motionRange;
	}
	
	public int getBlockWidth()
	{
		return this.blockWidth;
	}
	
	/**
	 * Clears the reference frame: the device buffer is zeroed on the GPU path, while the CPU path
	 * fills it with 0xff000000.
	 */
	public void clearOutput()
	{
		if(kvcReader != null && kvcReader.getGpuMode())
			clearDevice(this.previousFrame[0]);
		else
			Arrays.fill(this.previousFrame, 0xff000000);
	}
	
	/**
	 * On the GPU path the texture is mapped to get a device pointer, zeroed over sourceOffset
	 * bytes, and unmapped again.
	 */
	public void resetFrame()
	{
		if(kvcReader != null && kvcReader.getGpuMode())
		{
			int handle= BufferObjects.registerAndMapCuda(kvcReader.textureId);
			BufferObjects.getCudaAdapter().memsetDevice(handle, 0, kvcReader.sourceOffset);
			BufferObjects.unmapAndUnregisterCuda(handle);
		}
		else
			Arrays.fill(currentFrame, 0xff000000);
	}
	
	public void fillOpaque(int[] frame)
	{
		Arrays.fill(frame, 0xff000000);
	}
	
	public void clearDevice(int handle)
	{
		if(kvcReader != null && kvcReader.getGpuMode())
			BufferObjects.getCudaAdapter().memsetDevice(handle, 0, kvcReader.sourceOffset);
	}
	
	public MacroBlockStream getPredictor()
	{
		return this.predictor;
	}
	
	public void setPredictor(MacroBlockStream _predictor)
	{
		this.predictor = _predictor;
	}
	
	public int getFrameCount()
	{
		return this.frameCount;
	}
	
	public int getWidth()
	{
		return this.width;
	}
	
	public int getHeight()
	{
		return this.height;
	}
	
	public int getProfile()
	{
		return this.profile;
	}
	
	public boolean isAltCoding()
	{
		return this.altCoding;
	}
	
	/**
	 * Seeds the current frame on the CPU path; frame must not be longer than width*height. Nothing
	 * happens in GPU mode.
	 */
	public void setFrame(int[] frame)
	{
		if(kvcReader == null || !kvcReader.getGpuMode())
			System.arraycopy(frame, 0, this.currentFrame, 0, frame.length);
	}
	
	public int decodeNextFrame(int[] frame) throws IOException
	{
		return this.decodeFrame(frame, false);
	}
	
	/**
	 * The argument passed down is the old nextFrame, but reading block headers overwrites
	 * nextFrame with the header's frame number. So the value returned is the frame number of the
	 * last header read, and the field then points one past it.
	 */
	public int decodeFrame(int[] frame, boolean skip) throws IOException
	{
		this.decodeFrameData(nextFrame, skip);
		
		if(kvcReader == null || !kvcReader.getGpuMode())
			System.arraycopy(this.currentFrame, 0, frame, 0, this.currentFrame.length);
		
		return nextFrame++;
	}
	
	/**
	 * Meant for the CPU path; in GPU mode currentFrame has length 1, so only the handle slot is
	 * copied.
	 */
	public int getCurrentFrame(int[] frame) throws IOException
	{
		System.arraycopy(this.currentFrame, 0, frame, 0, this.currentFrame.length);
		
		return nextFrame;
	}
	
	/**
	 * No seeking happens: the next block in the stream is decoded and the argument is only
	 * recorded as the frame index. The method returns its own argument, while the field is set
	 * from the block header and then incremented.
	 */
	public int decodeFrameAt(int nextFrame, int[] frame) throws IOException
	{
		this.nextFrame = nextFrame;
		decodeFrameData(nextFrame, false);
		
		if(kvcReader == null || !kvcReader.getGpuMode())
			System.arraycopy(this.currentFrame, 0, frame, 0, this.currentFrame.length);
		
		this.nextFrame++;
		return nextFrame;
	}
	
	/**
	 * Fields are read in a fixed order: marker, version, profile, mode byte, then frame count,
	 * width, height, block width, block height, motion range, gain, quality and flags. The
	 * width*height check keeps the frame arrays' length within int range.
	 */
	private final void readHeader() throws IOException
	{
		if(this.readByte() != 250)
			throw new IOException("Invalid stream header");
		this.version = readByte();
		if(this.version > maxVersion)
			throw new IOException("Unsupported KVC version " + this.version);
		this.profile = readByte();
		if(kvcReader != null && kvcReader.getGpuMode() && this.profile == NO_PROFILE)
		{
			kvcReader.setGpuMode(false);
		}
		
		int reserved1= readByte();
		if(kvcReader != null && kvcReader.getGpuMode() && reserved1 != MODE_ONE)
		{
			kvcReader.setGpuMode(false);
		}
		
		frameCount = this.readInt();
		width = this.readInt();
		height = this.readInt();
		if(width <= 0 || height <= 0 || (long) width * (long) height > Integer.MAX_VALUE)
			throw new IOException("Invalid frame size " + width + "x" + height);
		blockWidth = this.readInt();
		blockHeight = this.readInt();
		motionRange = this.readInt();
		gain = this.readFloat();
		quality = this.readFloat();
		int flags = this.readInt();
		
		if((flags & FLAG_ALT_CODING) != 0)
			this.altCoding = true;
		if((flags & FLAG_ARITH_CODING) != 0 && kvcReader != null)
			kvcReader.looping= true;
		
		if(this.debug)
		{
			System.out.println("SIZE=" + width + "x" + height);
			System.out.println("QUALITY=" + quality);
			if(kvcReader != null)
				System.out.println("USE_ARITH_SCHRO=" + kvcReader.looping);
		}
	}
	
	private final int readByte() throws IOException
	{
		// read() yields -1 at end of stream, which fails the header marker check.
		if(input != null)
			return this.input.read();
		// Masking keeps the signed byte in 0..255 so it compares equal to the marker value.
		return byteBuffer.get() & 0xff;
	}

	private final int readInt() throws IOException
	{
		if(input != null)
			return this.input.readInt();
		return byteBuffer.getInt();
	}
	
	private final float readFloat() throws IOException
	{
		if(input != null)
			return this.input.readFloat();
		return byteBuffer.getFloat();
	}
	
	private final void decodeFrameData(int frameIndex, boolean skip) throws IOException
	{
		int blockType = readBlockHeader(frameIndex);
		
		// Copying before decoding keeps the prior frame as reference for inter blocks. Only a
		// skipped type 0 block avoids the copy, leaving both frames untouched.
		if((kvcReader == null || !kvcReader.getGpuMode()) && (!skip || blockType != 0))
			System.arraycopy(currentFrame, 0, previousFrame, 0, currentFrame.length);

		// Macro-block data blocks are fed to the predictor until a frame block follows
		while(blockType == 4)
		{
			if(this.debug)
			{
				long cc= (long) HighResTimer.elapsedMicros();
				System.out.println(cc + " ***** ImageSequenceDecoder: frame type=MB");
			}
			predictor.feed(dataBuffer);
			
			blockType = this.readBlockHeader(frameIndex);
		}
		
		long cc= 0;
		if(this.debug)
			cc= (long) HighResTimer.elapsedMicros();
		
		switch(blockType)
		{
		case 0:
			if(this.debug)
			{
				if(skip)
					System.out.println(cc + " ***** ImageSequenceDecoder: frame type=I SKIPPED");
				else
					System.out.println(cc + " ***** ImageSequenceDecoder: frame type=I");
			}
			if(!skip)
				intraDecoder.decodeFrame(dataBuffer, this.currentFrame);
			break;

		case 2:
		case 5:
			if(this.debug)
				System.out.println(cc + " ***** ImageSequenceDecoder: frame type=P");
			
			// Mapping the texture puts its device pointer into currentFrame[0], so the inter
			// decoder writes straight into the texture.
			if(kvcReader != null && kvcReader.getGpuMode())
			{				
				currentFrame[0]=BufferObjects.registerAndMapCuda(kvcReader.textureId);
				if(this.debug)
					System.out.println(cc + " ***** ImageSequenceDecoder:device pointer mapped");
			}
			
			this.interDecoder.decodeBlocks(dataBuffer, intBuffer, this.previousFrame, this.currentFrame);
			
			if(this.debug)
				System.out.println((long) HighResTimer.elapsedMicros() + " ***** ImageSequenceDecoder: decoded");
			break;
			
		// A type 3 block changes nothing; on the CPU path currentFrame still equals the copy just
		// made into previousFrame.
		case 3:
			if(this.debug)
				System.out.println(cc + " ***** ImageSequenceDecoder: frame type=Z");
			break;

		default:
			throw new IOException("Invalid data block type " + blockHeader.type);
		}
		
		// Waiting for the device here ensures GPU writes are finished before the caller uses the
		// texture.
		if(kvcReader != null && kvcReader.getGpuMode())
			BufferObjects.getCudaAdapter().cudaThreadSynchronize();
		
		if(this.debug)
			System.out.println((long) HighResTimer.elapsedMicros() + " ***** ImageSequenceDecoder: synchronized");

		pendingFrameIndex= -1;
		lastFrameIndex= frameIndex;
	}
	
	private DataBlock blockHeader= new DataBlock();
	
	/**
	 * A single DataBlock is reused, so dataBuffer and intBuffer alias its arrays and stay valid
	 * only until the next header is read.
	 */
	private final int readBlockHeader(int frameIndex) throws IOException
	{
		if(this.input != null)
			blockHeader.read(this.input);
		else
			blockHeader.read(byteBuffer);
		
		int blockType= blockHeader.type;
		this.nextFrame = blockHeader.frameNumber;
		this.dataBuffer = blockHeader.data;
		this.intBuffer= blockHeader.intData;
		
		return blockType;
	}

	
	/**
	 * Decodes every frame of the file named by the first argument, printing the header size and a
	 * line per frame. Any exception is printed, and the stream is closed in every case.
	 */
	public static void main(String[] args)
	{
		CUDA_Adapter cudaAdapter= new CUDA_Adapter();
		
		long t1= System.currentTimeMillis();
		BufferedInputStream in= null;
		
		try
		{
			String path= args[0];
			in= new BufferedInputStream(new FileInputStream(path), 1048576);
			String outputPath= path.substring(0, path.length() - 4);
			ImageSequenceDecoder decoder = new ImageSequenceDecoder(new KVCJarReader(true), in);
			
			int frameCount= decoder.getFrameCount();
			int width= decoder.getWidth();
			int height= decoder.getHeight();
			System.out.println("Frame Count = " + frameCount);
			System.out.println("Frame Width = " + width);
			System.out.println("Frame Height = " + height);
						
			int[] frame = new int[width * height];
			
			for(int i= 0; i< frameCount; i++)
			{
				decoder.decodeNextFrame(frame);
				System.out.println("Frame DECODED = " + i);
			}
			
			System.out.println("****************** Elapsed time=" + (System.currentTimeMillis() - t1));
			System.out.println("****************** Average decoding time=" + ((totalDecodeTime) / frameCount));
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
		finally
		{
			if(in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace(System.out);
				}
			}
		}
	}
}
