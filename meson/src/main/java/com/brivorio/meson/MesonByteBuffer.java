package com.brivorio.meson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
Big-endian reads over a byte[] or a memory-mapped region of a file.
*/

public class MesonByteBuffer
{
	private final ByteBuffer buffer;

	private MesonByteBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}

	public static MesonByteBuffer wrap(byte[] data)
	{
		return new MesonByteBuffer(ByteBuffer.wrap(data));
	}

	/** maps size bytes of the file from position on; MesonInputStream finds this by reflection **/
	public MesonByteBuffer(String sourceUrl, FileChannel channel, long position, long size) throws IOException
	{
		this(channel.map(FileChannel.MapMode.READ_ONLY, position, size));
	}

	public byte get()
	{
		return buffer.get();
	}

	public MesonByteBuffer get(byte[] dst, int off, int len)
	{
		buffer.get(dst, off, len);
		return this;
	}

	public int getInt()
	{
		return buffer.getInt();
	}

	public short getShort()
	{
		return buffer.getShort();
	}

	public float getFloat()
	{
		return buffer.getFloat();
	}

	public int position()
	{
		return buffer.position();
	}

	public MesonByteBuffer position(int newPosition)
	{
		buffer.position(newPosition);
		return this;
	}

	public int remaining()
	{
		return buffer.remaining();
	}

	public MesonByteBuffer rewind()
	{
		buffer.rewind();
		return this;
	}
}
