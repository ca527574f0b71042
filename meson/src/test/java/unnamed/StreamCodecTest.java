/*
 * Round-trip tests for stream coders. BitStream's compressed 32-bit and 8-bit values are read back
 * by CompressedBitReader, and BitStream.main is run on a file of zeros. RangeCoder is tested on a
 * block of one value and a block of two distant values. MpegTsVideoStream sends frames over UDP to
 * a loopback socket, checked for transport-stream framing and for a new sequence header after the
 * frame size changes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import org.junit.Test;

public class StreamCodecTest
{
	@Test
	public void rangeCodedSymbolsReadBackAndTheSelfTestRuns() throws Exception
	{
		Random random = new Random(5);
		int[] values = new int[3000];
		BitStream out = new BitStream();
		for (int i = 0; i < values.length; i++)
		{
			// Every third value is up to 69999 and written as U32 with context 1; the rest are 0-3
			// as U8 with context 2. The reader must use the same contexts in the same order.
			values[i] = i % 3 == 0 ? random.nextInt(70000) : random.nextInt(4);
			if (i % 3 == 0)
				out.writeCompressedU32(1, values[i]);
			else
				out.writeCompressedU8(2, values[i]);
		}
		out.writeInt(0);
		out.writeInt(0);
		CompressedBitReader in = new CompressedBitReader();
		// Loads the first wordCount words of the writer's word array.
		in.loadIntArray(out.getWords(), 0, out.wordCount);
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], i % 3 == 0 ? in.readCompressedU32(1) : in.readCompressedU8(2));

		File file = File.createTempFile("bits", ".bin");
		FileOutputStream data = new FileOutputStream(file);
		data.write(new byte[4000]);
		data.close();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured to check main's report, then restored in finally even if
		// main throws.
		System.setOut(new PrintStream(printed));
		try
		{
			BitStream.main(new String[] { file.getPath() });
		}
		finally
		{
			System.setOut(console);
		}
		// The file holds 4000 zero bytes, so the report must give that length.
		assertTrue(printed.toString(), printed.toString().contains("Original length=4000"));
	}

	/** blocks of one repeated value and of two values far apart (a large minimum, a long frequency table) read back **/
	@Test(timeout = 10000)
	public void rangeCodedBlocksOfOneValueAndOfFarApartValuesReadBack()
	{
		Random random = new Random(1);
		// Block 0 is 50 copies of 7. Block 1 is 1000 values, each 1000000 or 1200000.
		int[][] blocks = { new int[50], new int[1000] };
		java.util.Arrays.fill(blocks[0], 7);
		for (int i = 0; i < blocks[1].length; i++)
			blocks[1][i] = 1000000 + 200000 * random.nextInt(2);
		for (int[] values : blocks)
		{
			RangeCoder coder = new RangeCoder();
			for (int v : values)
				coder.addValue(v);
			byte[] coded = coder.finish();
			RangeCoder decoder = new RangeCoder();
			decoder.decode(coded, 0);
			// The decoder must report as many symbols as were added before returning them in
			// order.
			assertEquals(values.length, decoder.getSymbolCount());
			for (int i = 0; i < values.length; i++)
				assertEquals(values[i], decoder.decodeSymbol());
		}
	}

	@Test
	public void framesGoOutAsMpegTransportStreamOverUdp() throws Exception
	{
		// Port 0 picks a free port on loopback. The 15 s timeout makes a missing stream fail the
		// test rather than hang it.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(15000);
		MpegTsVideoStream stream = new MpegTsVideoStream("127.0.0.1:" + socket.getLocalPort(), 64, 200000, 10);
		int[] pixels = new int[64 * 48];
		try
		{
			for (int frame = 0; frame < 40; frame++)
			{
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = (i * frame) & 0xffffff;
				stream.pushFrame(pixels, 64, 48);
				Thread.sleep(40);
			}
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			// A datagram carries whole 188-byte transport packets, and each packet starts with
			// sync byte 0x47.
			assertEquals(0, packet.getLength() % 188);
			assertEquals(0x47, packet.getData()[0]);
			// frames of a new size go out as a stream of that size: an MPEG-2 sequence header of 48x32
			String header = "\0\0\1\u00b3\3\0\u0020", sent = "";
			for (int frame = 0; frame < 100 && !sent.contains(header); frame++)
			{
				stream.pushFrame(new int[48 * 32], 48, 32);
				socket.receive(packet);
				// ISO-8859-1 maps each byte to one char, so the header can be found in the
				// accumulated text.
				sent += new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1");
			}
			assertTrue(sent.contains(header));
		}
		finally
		{
			stream.stop();
			socket.close();
		}
	}
}
