/*
 * End-to-end tests of the KVC video pipeline. encode() turns twelve synthetic 96x64 frames into a
 * .kvc stream and its .frm map, which KVCJarReader reads back together with a text description
 * and, optionally, Ogg audio. Other tests cover truncated input, the text processing, audio
 * decoding to AU, and the command-line tools for jar conversion, JPEG import and frame export.
 * Several tests run external ffmpeg and oggenc, and one starts a child JVM.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.MesonByteBuffer;

public class VideoJobsTest
{
	public static final int W = 96, H = 64, FRAMES = 12;
	/**
	 * The reader replaces $ACTUAL_WIDTH$ and $ACTUAL_HEIGHT$ with 96 and 64, as the processed-text
	 * checks below expect.
	 */
	static final String TEXT = "frameRate=2.4\nlastFrame=11\naspectCorrection(96/64)\nsize=$ACTUAL_WIDTH$x$ACTUAL_HEIGHT$\n";

	/** A gradient with a red box moving right. */
	public static int[] frame(int f)
	{
		// An opaque background with blue 0x80, red ramping with x and green with y. A 20x20 red
		// box sits at rows 20-39, starting at x = 10 + 4f; at f = 11 it spans 54-73, still inside
		// the 96-pixel width.
		int[] pixels = new int[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
			{
				boolean box = x >= 10 + 4 * f && x < 30 + 4 * f && y >= 20 && y < 40;
				pixels[y * W + x] = box ? 0xfff01e14 : 0xff000080 | (x * 255 / W) << 16 | (y * 255 / H) << 8;
			}
		return pixels;
	}

	/** Encodes the frames; returns the .kvc stream and its .frm map. */
	public static byte[][] encode(int profile) throws Exception
	{
		VideoEncoder.setQuiet(true);
		VideoEncoder encoder = new VideoEncoder(80, 80, 1041, profile, false, -1, 2);
		for (int f = 0; f < FRAMES; f++)
			encoder.encodeRgb(frame(f), W, H);
		ByteArrayOutputStream kvc = new ByteArrayOutputStream();
		// writeAll produces the .kvc bytes, and getOutput is returned beside them as the .frm map.
		encoder.writeAll(new DataOutputStream(kvc));
		return new byte[][] { kvc.toByteArray(), encoder.getOutput() };
	}

	public static File ogg(File dir) throws Exception
	{
		File wav = new File(dir, "in.wav"), ogg = new File(dir, "in.ogg");
		// ffmpeg synthesises 5 s of a 440 Hz sine at 22050 Hz into a stereo WAV, and oggenc
		// compresses it. Both must exit with 0.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=22050:duration=5", "-ac", "2", wav.getPath()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("oggenc", "-Q", "-o", ogg.getPath(), wav.getPath()).inheritIO().start().waitFor());
		return ogg;
	}

	@Test
	public void encodedVideoPlaysBackInAnyOrderInBothProfiles() throws Exception
	{
		for (int profile = 0; profile < 2; profile++)
		{
			byte[][] video = encode(profile);
			KVCJarReader reader = new KVCJarReader(new ByteArrayInputStream(TEXT.getBytes()), null,
					MesonByteBuffer.wrap(video[0]), false, null, false, false);
			reader.initialize();
			// The map built by the reader must match the encoder's map byte for byte.
			assertArrayEquals("the .frm written equals the one built", video[1], reader.serializeMaps());
			int[] pixels = new int[W * H];
			// Frames are requested out of order, with a jump back to 0, so seeking in both
			// directions is exercised. Each frame must decode above 28 dB PSNR.
			for (int f : new int[] { 0, 1, 5, 3, 11, 7, 0 })
			{
				assertTrue(reader.getVideoFrame(f, pixels));
				assertTrue("profile " + profile + " frame " + f, VideoEncoder.psnr(frame(f), pixels) > 28);
			}
			// a reader given the map decodes the same frame
			KVCJarReader mapped = new KVCJarReader(new ByteArrayInputStream(TEXT.getBytes()), null,
					MesonByteBuffer.wrap(video[0]), false, MesonByteBuffer.wrap(video[1]), false, false);
			mapped.initialize();
			int[] again = new int[W * H];
			assertTrue(mapped.getVideoFrame(7, again));
			assertTrue(reader.getVideoFrame(7, pixels));
			assertArrayEquals(pixels, again);
		}
	}

	@Test
	public void aTruncatedVideoReportsAnError() throws Exception
	{
		byte[] video = encode(1)[0];
		try
		{
			KVCJarReader reader = new KVCJarReader(new ByteArrayInputStream(TEXT.getBytes()), null,
					MesonByteBuffer.wrap(Arrays.copyOf(video, video.length * 2 / 3)), false, null, false, false);
			reader.initialize();
			fail("a truncated stream must fail");
		}
		catch (Exception e)
		{
		}
	}

	@Test(timeout = 10000)
	public void aCutFrameSequenceFailsInsteadOfWaiting() throws Exception
	{
		// the worker runs out of data after the header; the reader gets an IOException
		byte[] kvc = encode(1)[0];
		// Only the first 40 bytes are supplied. The 10 s timeout turns a decoder that waits
		// forever into a failure.
		FrameSequenceDecoder decoder = new FrameSequenceDecoder(null, new ByteArrayInputStream(Arrays.copyOf(kvc, 40)), 5);
		try
		{
			decoder.readFrame(new int[W * H]);
			fail("a cut stream must fail");
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void videoTextWithoutAFinalNewlineIsProcessed() throws Exception
	{
		// the last line, lastFrame, has no newline after it
		byte[][] video = encode(0);
		KVCJarReader reader = new KVCJarReader(new ByteArrayInputStream("size=$ACTUAL_WIDTH$x$ACTUAL_HEIGHT$\nframeRate=2.4\nlastFrame=11".getBytes()),
				null, MesonByteBuffer.wrap(video[0]), false, MesonByteBuffer.wrap(video[1]), false, false);
		reader.initialize();
		// The placeholders are filled, the lines keep their order, and no newline is added after
		// the last line.
		assertEquals("size=96x64\nframeRate=2.4\nlastFrame=11", reader.getProcessedText());
	}

	@Test
	public void audioOfAMovieDecodesToAu() throws Exception
	{
		File dir = Files.createTempDirectory("movie").toFile();
		byte[][] video = encode(0);
		KVCJarReader reader = new KVCJarReader(new ByteArrayInputStream(TEXT.getBytes()),
				MesonByteBuffer.wrap(Files.readAllBytes(ogg(dir).toPath())), MesonByteBuffer.wrap(video[0]), false,
				MesonByteBuffer.wrap(video[1]), false, false);
		reader.initialize();
		assertEquals("frameRate=2.4\nlastFrame=11\naspectCorrection(96/64)\nsize=96x64\n", reader.getProcessedText());
		byte[] au = reader.getAudioBytes();
		// The pause comes before any byte of the array is inspected, giving the decoding time to
		// fill it.
		Thread.sleep(2000);
		// AU header: the magic ".snd", the big-endian sample rate at bytes 16-19, and the channel
		// count in byte 23.
		assertEquals(".snd", new String(au, 0, 4));
		assertEquals(22050, MesonByteBuffer.wrap(Arrays.copyOfRange(au, 16, 20)).getInt());
		assertEquals(2, au[23]);
		// five seconds of stereo 16-bit sound, all of it decoded
		int last = 0;
		for (int i = 24; i < au.length; i++)
			if (au[i] != 0)
				last = i;
		// 5 s * 22050 Hz * 2 channels * 2 bytes = 441000 data bytes after the 24-byte header. The
		// last nonzero byte must fall within the final 100, so nothing was cut and nothing trails
		// past the end.
		assertTrue(last > 24 + 441000 - 100 && last < 24 + 441000);
	}

	@Test
	public void commandLineToolsConvertAndExportAMovie() throws Exception
	{
		File dir = Files.createTempDirectory("movie").toFile();
		byte[][] video = encode(1);
		File kvc = new File(dir, "video.kvc"), movie = new File(dir, "movie.kvcjar"), plain = new File(dir, "plain.jar");
		Files.write(kvc.toPath(), video[0]);
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(movie));
		// Besides the video, map, audio and text, an unrelated readme is added; it must come
		// through the conversion unchanged.
		String[] names = { "video.kvc", "video.frm", "audio.ogg", "video.txt", "readme.txt" };
		byte[][] data = { video[0], video[1], Files.readAllBytes(ogg(dir).toPath()), TEXT.getBytes(), "read me".getBytes() };
		for (int i = 0; i < names.length; i++)
		{
			jar.putNextEntry(new JarEntry(names[i]));
			jar.write(data[i]);
			jar.closeEntry();
		}
		jar.close();

		// The converted jar must hold one JPEG per frame named video000000.jpg onwards, audio.au
		// of 441024 bytes, the processed text and the readme.
		JarVideoConverter.runFromCommandLine(new String[] { movie.getPath(), plain.getPath() });
		JarFile converted = new JarFile(plain);
		for (int f = 0; f < FRAMES; f++)
			assertEquals(W, ImageIO.read(converted.getInputStream(converted.getEntry(String.format("video%06d.jpg", f)))).getWidth());
		assertEquals(441000 + 24, converted.getEntry("audio.au").getSize());
		assertTrue(new String(converted.getInputStream(converted.getEntry("video.txt")).readAllBytes()).contains("size=96x64"));
		assertEquals("read me", new String(converted.getInputStream(converted.getEntry("readme.txt")).readAllBytes()));
		converted.close();

		// numbered JPEG files into a .kvc (profile 0); runFromCommandLine ends with System.exit
		for (int f = 1; f <= FRAMES; f++)
		{
			java.awt.image.BufferedImage jpeg = new java.awt.image.BufferedImage(W, H, java.awt.image.BufferedImage.TYPE_INT_RGB);
			jpeg.setRGB(0, 0, W, H, frame(f - 1), 0, W);
			ImageIO.write(jpeg, "jpg", new File(dir, String.format("in%02d.jpg", f)));
		}
		// A separate JVM with this classpath runs VideoEncoder's main on files prefixed "in"
		// (in01.jpg to in12.jpg) and must exit with 0. The in.kvc it writes is read back below.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"unnamed.VideoEncoder", new File(dir, "in").getPath(), "2", "80").inheritIO().start().waitFor());
		KVCJarReader encoded = new KVCJarReader(new ByteArrayInputStream(TEXT.getBytes()), null,
				MesonByteBuffer.wrap(Files.readAllBytes(new File(dir, "in.kvc").toPath())), false, null, false, false);
		encoded.initialize();
		int[] pixels = new int[W * H];
		// Frame 11, the last, is checked against its source at above 28 dB.
		assertTrue(encoded.getVideoFrame(FRAMES - 1, pixels));
		assertTrue(VideoEncoder.psnr(frame(FRAMES - 1), pixels) > 28);

		// Exported frames are numbered from 1, as frame0001.jpg to frame0012.jpg.
		FrameSequenceDecoder.exportFrames(new String[] { new File(dir, "frame").getPath(), kvc.getPath() });
		for (int f = 1; f <= FRAMES; f++)
			assertEquals(H, ImageIO.read(new File(dir, String.format("frame%04d.jpg", f))).getHeight());

		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try
		{
			ImageSequenceDecoder.main(new String[] { kvc.getPath() });
		}
		finally
		{
			System.setOut(console);
		}
		// ImageSequenceDecoder's printed report must reach the last frame index, 11.
		assertTrue(printed.toString().contains("Frame DECODED = " + (FRAMES - 1)));
	}
}
