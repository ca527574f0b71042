/*
 * Round-trip tests of the KVC codec pieces. Wavelet coefficient blocks are encoded by
 * VarBitEncoder and decoded by FrameDecoder2 in plain and arithmetic modes. The packed inverse
 * wavelet transform is checked against the forward transform per field on an odd 9x7 block.
 * Range-coded Exp-Golomb symbols and raw bits are read back, and DataBlock serialisation is
 * tested, including a truncated read. Static switches a test changes are reset in finally so later
 * tests see the defaults.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import com.brivorio.meson.MesonByteBuffer;

public class KvcStreamTest
{
	@Test
	public void waveletCoefficientsReadBackFromThePlainAndTheArithmeticStream() throws Exception
	{
		Random random = new Random(3);
		int[][] blocks = new int[3][32 * 32];
		for (int[] block : blocks)
			for (int i = 0; i < block.length; i++)
				block[i] = random.nextInt(4) == 0 ? random.nextInt(300) - 150 : 0;
		int[] weights = new int[32 * 32];
		// The same weight everywhere means each decoded value is checked the same way: shifted
		// right by 20 it must give back the original coefficient.
		Arrays.fill(weights, 1024);
		for (boolean arithmetic : new boolean[] { false, true })
		{
			// The static flag is tied to the mode: the false pass pairs with the plain decoder and
			// the true pass with the arithmetic one.
			VarBitEncoder.multiCoreEnabled = arithmetic;
			try
			{
				VarBitEncoder encoder = new VarBitEncoder(32, 32, 3);
				for (int[] block : blocks)
					encoder.encodeBlock(block.clone(), FrameDecoder2.statusOk, false, false, true);
				// A null block with statusTwo follows the three data blocks; the decoder must
				// report statusTwo after three statusOk frames.
				encoder.encodeBlock(null, FrameDecoder2.statusTwo, false, false, false);
				FrameDecoder2 decoder = new FrameDecoder2(encoder.finish(), 32, 32, 3, true, 1024, arithmetic);
				for (int[] block : blocks)
				{
					int[] out = new int[32 * 32];
					assertEquals(FrameDecoder2.statusOk, decoder.decodeFrame(false, out, null, weights, 20, 10));
					for (int i = 0; i < out.length; i++)
						assertEquals("coefficient " + i, block[i], out[i] >> 20);
				}
				assertEquals(FrameDecoder2.statusTwo, decoder.decodeFrame(false, new int[32 * 32], null, weights, 20, 10));
			}
			finally
			{
				VarBitEncoder.multiCoreEnabled = false;
			}
		}
	}

	@Test
	public void packedInverseTransformsEachFieldLikeForwardForOddSizes()
	{
		// three fields packed in an int (fast and slow path) or a long, on a 9x7 block
		int w = 9, h = 7;
		Random random = new Random(5);
		int[][] fields = new int[3][w * h];
		int[] packed = new int[w * h];
		long[] packedLong = new long[w * h];
		for (int i = 0; i < w * h; i++)
		{
			for (int[] field : fields)
				field[i] = random.nextInt(61) - 30;
			// Int layout: field 0 in bits 20 and up, field 1 in bits 10-19 and field 2 in bits
			// 0-9, each masked to 10 bits. Values -30..30 fit, for example -1 becomes 0x3FF.
			packed[i] = fields[0][i] << 20 | (fields[1][i] & 0x3FF) << 10 | fields[2][i] & 0x3FF;
			// The long layout uses 20-bit lanes: field 0 from bit 40, field 1 in bits 20-39 and
			// field 2 in bits 0-19.
			packedLong[i] = (long) fields[0][i] << 40 | (fields[1][i] & 0xFFFFFL) << 20 | fields[2][i] & 0xFFFFFL;
		}
		WaveletTransform transform = new WaveletTransform();
		for (int[] field : fields)
			transform.forward(field, 0, 0, w, h, w);
		transform.forwardLong(packedLong, new long[w * h], 0, 0, w, h, w);
		for (int i = 0; i < w * h; i++)
			assertArrayEquals("long " + i, new long[] { fields[0][i], fields[1][i], fields[2][i] },
					new long[] { packedLong[i] >> 40, packedLong[i] << 24 >> 44, packedLong[i] << 44 >> 44 });
		for (boolean fast : new boolean[] { true, false })
		{
			// Each pass starts from the packed untransformed values; afterwards each lane must
			// match the corresponding field from the forward transform above.
			int[] image = packed.clone();
			WaveletTransform.fastPath = fast;
			try
			{
				transform.inverse(image, new int[w * h], 0, 0, w, h, w);
			}
			finally
			{
				// Resets to the default of true even if inverse throws.
				WaveletTransform.fastPath = true;
			}
			for (int i = 0; i < w * h; i++)
				assertArrayEquals("fast " + fast + " " + i, new int[] { fields[0][i], fields[1][i], fields[2][i] },
						new int[] { image[i] >> 20, image[i] << 12 >> 22, image[i] << 22 >> 22 });
		}
	}

	@Test
	public void motionCodesAndBitsReadBackFromTheRangeCoder()
	{
		Random random = new Random(4);
		int[] values = new int[5000];
		ByteBitWriter writer = new ByteBitWriter();
		for (int i = 0; i < values.length; i++)
		{
			// Every 50th value is up to 2^20 and the rest are 0-2. Even indices go out as symbols
			// with parameters 0 and 5, odd ones as 20 raw bits under 6, and the reader must use
			// the same order.
			values[i] = i % 50 == 0 ? random.nextInt(1 << 20) : random.nextInt(3);
			if (i % 2 == 0)
				writer.writeSymbol(0, 5, values[i]);
			else
				writer.writeBits(6, values[i], 20);
		}
		// Flushes the coder state before toBytes takes the output.
		writer.finish();
		RangeDecoder reader = new RangeDecoder(writer.toBytes());
		for (int i = 0; i < values.length; i++)
			assertEquals("value " + i, values[i], i % 2 == 0 ? reader.decodeExpGolomb(0, 5) : reader.decodeBits(6, 20));
	}

	@Test
	public void dataBlocksReadBackAndATruncatedBlockFails() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The second block is built from ints with flags 3, so both payload forms are exercised.
		DataBlock[] written = { new DataBlock(DataBlock.TYPE_I_FRAME, 7, new byte[] { 1, 2, 3, 4, 5 }),
				new DataBlock(DataBlock.TYPE_P_FRAME, 8, new int[] { -1, 42 }, 3) };
		for (DataBlock spilled : written)
		{
			spilled.loadFromDisk();
			spilled.write(out);
		}
		byte[] stream = bytes.toByteArray();

		// One DataBlock is reused for both reads. A remaining count of 0 afterwards shows the two
		// writes and two reads consumed exactly the same bytes.
		MesonByteBuffer buffer = MesonByteBuffer.wrap(stream);
		DataBlock block = new DataBlock();
		block.read(buffer);
		assertEquals(7, block.frameNumber);
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, block.data);
		block.read(buffer);
		assertEquals(DataBlock.TYPE_P_FRAME, block.type);
		assertEquals(3, block.flags);
		assertArrayEquals(new int[] { -1, 42 }, block.intData);
		assertEquals(0, buffer.remaining());

		try
		{
			// Only the first 10 bytes, read through the DataInputStream overload; reading must end
			// in EOFException.
			new DataBlock().read(new DataInputStream(new ByteArrayInputStream(stream, 0, 10)));
			fail("a block cut short must fail");
		}
		catch (EOFException e)
		{
		}
	}
}
