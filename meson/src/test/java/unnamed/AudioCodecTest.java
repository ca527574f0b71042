/*
 * Exercises the audio code end to end. A stereo sine test signal is written to WAV, compressed by
 * the external oggenc tool, decoded to AU by OggVorbisDecoder and compared sample by sample
 * through AuInputStream. Other tests check AU writing and the half-rate copy made by
 * AuOutputStream.main, StreamingSoundServer feeding two clients, and the mu-law round trip error.
 * The Ogg test needs oggenc on the PATH.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioCodecTest
{
	/**
	 * Amplitude 12000 at 441 Hz times (channel + 1) at 22050 Hz, so channel 0 is 441 Hz and
	 * channel 1 is 882 Hz. 22050 / 441 = 50, so both tones repeat exactly every 50 frames, and the
	 * two channels differ, which shows up any swap.
	 */
	static short sine(int i, int channel)
	{
		return (short) (12000 * Math.sin(i * (channel + 1) * 2 * Math.PI * 441 / 22050));
	}

	@Test
	public void oggVorbisFileDecodesToAuOfTheRightLengthAndRate() throws Exception
	{
		// createTempFile reserves a unique name; deleting the file and making a directory of the
		// same name turns it into a private temp directory.
		File dir = File.createTempFile("ogg", "");
		dir.delete();
		dir.mkdir();
		int frames = 22050;
		// Four bytes per frame: two channels of 16-bit samples.
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++)
			for (int c = 0; c < 2; c++)
			{
				short s = sine(i, c);
				// Low byte first, matching the little-endian AudioFormat (bigEndian false) used
				// when the WAV is written.
				pcm[i * 4 + c * 2] = (byte) s;
				pcm[i * 4 + c * 2 + 1] = (byte) (s >> 8);
			}
		File wav = new File(dir, "in.wav"), ogg = new File(dir, "in.ogg"), au = new File(dir, "out.au");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 16, 2, true, false), frames),
				AudioFileFormat.Type.WAVE, wav);
		// oggenc must exit with 0; -Q keeps it quiet.
		assertEquals(0, new ProcessBuilder("oggenc", "-Q", "-o", ogg.getPath(), wav.getPath()).inheritIO().start().waitFor());
		// One second of raw PCM is 88200 bytes, so an Ogg file under 8 KiB shows the tone really
		// was compressed.
		assertTrue(ogg.length() < 8192);
		OggVorbisDecoder.main(new String[] { ogg.getPath(), au.getPath() });
		AuInputStream in = new AuInputStream(au.getPath());
		assertEquals(22050, in.getSampleRate());
		assertEquals(2, in.getChannels());
		assertEquals(AuOutputStream.PCM16, in.getEncoding());
		// the decoder gives whole blocks, so a short stream may end up to one block later
		assertEquals(au.length() - 24, in.getDataSize());
		// At least the 88200 bytes written and fewer than (22050 + 1024) * 4 = 92296.
		assertTrue(in.getDataSize() >= frames * 4 && in.getDataSize() < (frames + 1024) * 4);
		double error = 0, signal = 0;
		for (int i = 0; i < frames; i++)
			for (int c = 0; c < 2; c++)
			{
				// Samples are read interleaved in the same channel order they were written.
				double d = in.readShort() - sine(i, c);
				error += d * d;
				signal += sine(i, c) * sine(i, c);
			}
		in.close();
		// Error energy under 1% of signal energy, that is a signal-to-noise ratio above 20 dB.
		assertTrue(error < signal / 100);
	}

	@Test
	public void auWriterRecordsTheDataSizeAndHalvingKeepsEveryOtherFrame() throws Exception
	{
		File in = File.createTempFile("full", ".au"), out = File.createTempFile("half", ".au");
		// 100 frames of 44100 Hz stereo PCM16, each frame (i, -i): 100 * 2 * 2 = 400 data bytes.
		AuOutputStream writer = new AuOutputStream(in.getPath(), AuOutputStream.PCM16, 44100, 2);
		for (int i = 0; i < 100; i++)
		{
			writer.writeShort(i);
			writer.writeShort(-i);
		}
		writer.close();
		AuOutputStream.main(new String[] { in.getPath(), out.getPath() });
		assertEquals(400, new AuInputStream(in.getPath()).getDataSize());
		AuInputStream half = new AuInputStream(out.getPath());
		assertEquals(22050, half.getSampleRate());
		// Half of the 100 frames at 4 bytes each is 200 bytes; frames 0, 2, 4 ... are the ones
		// expected to remain.
		assertEquals(200, half.getDataSize());
		for (int i = 0; i < 100; i += 2)
		{
			assertEquals(i, half.readShort());
			assertEquals(-i, half.readShort());
		}
		half.close();
	}

	/** with two clients, the commands written to both reach each of them, one drain after the other **/
	@Test
	public void streamingSoundServerFeedsEveryClient() throws Exception
	{
		byte[] pcm = new byte[22050 * 4];
		java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 16, 2, true, false), pcm.length / 4),
				AudioFileFormat.Type.WAVE, wav);
		// clientCount is static and shared, so it is saved here and restored in finally for the
		// tests that follow.
		int clients = com.brivorio.meson.MesonApplet.clientCount;
		com.brivorio.meson.MesonApplet.clientCount = 2;
		StreamingSoundServer server = null;
		try
		{
			server = new StreamingSoundServer(wav.toByteArray());
			server.setMuted(false);
			// Gives the server time to produce output before each client's buffer is drained.
			Thread.sleep(300);
			assertNotNull(server.drainBuffer(0));
			assertNotNull(server.drainBuffer(1));
		}
		finally
		{
			com.brivorio.meson.MesonApplet.clientCount = clients;
			if (server != null)
				server.dispose();
		}
	}

	@Test
	public void muLawRoundTripKeepsSamplesWithinItsStep()
	{
		// Samples across the whole 16-bit range in steps of 97. The allowed error is max(8, |s| /
		// 16), for example 1000 at s = 16000, because the mu-law step grows with magnitude.
		for (int s = -32768; s < 32768; s += 97)
		{
			int back = MuLawCodec.decodeMuLaw(MuLawCodec.encodeMuLaw((short) s));
			assertTrue(s + " -> " + back, Math.abs(back - s) <= Math.max(8, Math.abs(s) / 16));
		}
	}
}
