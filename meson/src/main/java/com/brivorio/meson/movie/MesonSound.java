/*
 * Plays one in-memory audio file through an output line from AudioLine, using a background thread
 * that reads the decoded stream and writes it to the line. Mu-law input is expanded to 16-bit PCM
 * as it is read; other encodings are written as the stream yields them. Callers steer the thread
 * through fields guarded by this: setMuted sets playing and notifies, seek and pause clear playing
 * and leave a seekTarget the thread applies before its next read, and close or a failed play clear
 * thread, which the loop treats as its stop signal. Position is computed from the clock, as time
 * since the first write after a start or seek plus the seek offset, not read from the line.
 */
package com.brivorio.meson.movie;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


import unnamed.AudioLine;
import unnamed.AudioSource;
import unnamed.MuLawCodec;

public class MesonSound implements Runnable, AudioSource
	{	private byte[] data;
		private boolean stopped;
		private AudioLine outputLine;
		private AudioInputStream stream;
		public AudioFormat format;
		private Thread thread;
		/**
		 * Bytes read per pass; mu-law reads half this many so the expanded samples fill the
		 * buffer.
		 */
		public static int bufferSize = 131072;
		public volatile boolean playing;
		private boolean looping;
		private long durationMicros, offsetMicros, startTime;
		/**
		 * Seconds to jump to; negative means no seek is pending, and while one is pending the
		 * thread writes nothing.
		 */
		private double seekTarget = -1.0;
		public double volume = 1.0;
		/**
		 * Set by getPosition; when a looping stream wraps, it makes the thread drain the line
		 * before restarting the clock.
		 */
		private boolean rewindPending;
		public static boolean primed;
		private boolean ulaw;
		public static Object perf;
		public static double perfScale;

	public MesonSound(byte[] data) throws Exception
		{	this.data = data;
			openStream();
		}

	/**
	 * When the flag is false, no stream is opened and no thread starts until play opens them.
	 */
	public MesonSound(byte[] data, boolean closeAfterReading) throws Exception
		{	this.data = data;
			if (closeAfterReading) openStream();
			else stopped = true;
		}

	private void openStream() throws Exception
		{	stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
			stream.mark(data.length); // reset (seek, loop) returns to the first sample, past the header
			format = stream.getFormat();
			// Duration is bytes over bytes per second: 44100 Hz stereo 16-bit PCM has 4-byte
			// frames, so 176400 bytes last 1000000 us.
			if (format.getEncoding() == AudioFormat.Encoding.ULAW)
				{	ulaw = true;
					// mu-law is expanded to 16-bit samples, so the output format declares 16 bits, the
					// file's channels, 2 bytes a channel and the low byte first, as MuLawCodec.decodeTable holds them.
					format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16, format.getChannels(), 2 * format.getChannels(), format.getFrameRate(), false);
					// Output frames are twice the input bytes per frame, hence the factor two:
					// 8000 Hz mono gives 2-byte frames, so 8000 bytes last 8000*1000000*2/(8000*2)
					// = 1000000 us; data.length counts the header bytes too.
					durationMicros = data.length * 1000000L * 2L / (long) (format.getFrameRate() * format.getFrameSize());
				}
			else
				durationMicros = data.length * 1000000L / (long) (format.getFrameRate() * format.getFrameSize());
			stopped = false;
			playing = false;
			outputLine = AudioLine.acquire(this);
			if (!primed)
				{	// play one second of silence once to warm up the output
					// The flag is static, so only the first sound opened in the process plays it;
					// drain waits for the silence to finish, and stop plus flush leave the line
					// idle.
					primed = true;
					outputLine.line.start();
					int size = (int) (format.getFrameRate() * format.getFrameSize());
					outputLine.line.write(new byte[size], 0, size);
					outputLine.line.drain();
					outputLine.line.stop();
					outputLine.line.flush();
				}
			thread = new Thread(this, "Audio Stream");
			thread.start();
		}

	/**
	 * Waits in 100 ms slices until play sets playing or this thread stops being the current one;
	 * the timeout rechecks even without a notify. Returns false once stopped, telling run to exit.
	 */
	private synchronized boolean awaitPlaying() throws Exception
		{	while (!playing && thread == Thread.currentThread())
				wait(100);
			return !stopped;
		}

	public void run()
		{	byte[] buffer = new byte[bufferSize];
			byte[] ulawBuffer = ulaw ? new byte[bufferSize / 2] : null;
			try	{	boolean needsDrain = false;
					while (thread == Thread.currentThread())
						{	if (!awaitPlaying()) return;
							synchronized (this)
								{	if (seekTarget >= 0.0)
										{	long skip = (long) (format.getFrameRate() * seekTarget);
											stream.reset();
											skip *= format.getFrameSize();
											if (ulaw) skip /= 2;
											stream.skip(skip);
											// Clearing startTime restarts the clock at the next
											// write, while offsetMicros from seek already holds
											// the new position.
											startTime = 0;
											seekTarget = -1.0;
										}
								}

							int got;
							if (ulaw)
								{	int ulawGot = stream.read(ulawBuffer);
									for (int i = 0; i < ulawGot; ++i)
										{	int b = ulawBuffer[i];	// expand each mu-law byte to a 16-bit sample via the lookup table
											buffer[i * 2] = MuLawCodec.decodeTable[(b & 0xff) << 1];
											buffer[i * 2 + 1] = MuLawCodec.decodeTable[((b & 0xff) << 1) + 1];
										}
									// End of stream stays -1; otherwise the byte count doubles, as
									// each input byte became two.
									got = ulawGot < 0 ? -1 : ulawGot << 1;
								}
							else
								got = stream.read(buffer);
							// A pause or seek during the read holds the data here until play
							// resumes, and close exits before writing.
							if (!awaitPlaying()) return;
							AudioLine line = outputLine;
							if (got == -1)
								{	if (looping)
										{	stream.reset();
											needsDrain = rewindPending;
										}
								}
							else if (seekTarget < 0.0 && line != null)	// set by seek()
								{	if (needsDrain)
										{	needsDrain = false;
											line.line.drain();
											startTime = currentTimeMicros();
										}
									// The clock starts with the first write after play or seek, so
									// elapsedMicros stays 0 while nothing has been written.
									if (startTime == 0) startTime = currentTimeMicros();
									int wrote = line.line.write(buffer, 0, got);
									// One retry writes what the line did not take, unless a seek
									// or close arrived meanwhile.
									if (wrote < got && seekTarget < 0.0 && !stopped)
										line.line.write(buffer, wrote, got - wrote);
								}
						}
				}
			catch (Exception e)
				{	if (!stopped) e.printStackTrace();
				}
			// Cleanup runs on every exit while this thread is still current. stopped makes the next
			// play reopen the stream.
			if (thread == Thread.currentThread())
				{	stopped = true;
					releaseLine();
					if (stream != null) try { stream.close(); } catch (Exception e2) {}
					stream = null;
					thread = null;
					format = null;
				}
		}

	private void ensureLine() throws Exception
		{	if (outputLine == null) outputLine = AudioLine.acquire(this);
		}

	private void releaseLine()
		{	if (outputLine != null)
				{ AudioLine.release(outputLine);
					outputLine = null;
				}
		}

	private synchronized long elapsedMicros()
		{	if (startTime == 0) return 0;
			return currentTimeMicros() - startTime;
		}

	/**
	 * AudioSource callback: while playing, a looping sound restarts the line; otherwise playing is
	 * cleared and the stream rewound to the mark.
	 */
	public void onStopped()
		{	if (playing)
				{	if (looping)
						outputLine.line.start();
					else
						{	playing = false;
							try { stream.reset(); } catch (Exception e) {}
						}
				}
		}

	/**
	 * Example: with a 2000000 us duration, 2500000 us elapsed and no offset, a looping sound
	 * reports 0.5 s. Returns 0 when stopped, and every other call sets rewindPending.
	 */
	public double getPosition()
		{	if (stopped) return 0;
			rewindPending = true;
			long pos = elapsedMicros() + offsetMicros;
			if (looping) pos %= durationMicros;
			return pos * 1E-6;
		}

	/**
	 * Starts playback, reopening the stream and thread first if stopped; the argument sets whether
	 * end of stream rewinds. On failure the line is released, thread cleared so the reader exits,
	 * and stopped set so the next call reopens.
	 */
	public void setMuted(boolean looping) // play
		{	if (stopped)
				{	try { openStream(); } catch (Exception e) { e.printStackTrace(); return; }
				}
			try	{	this.looping = looping;
					ensureLine();
					outputLine.line.start();
					playing = true;
					synchronized (this) { notifyAll(); }
				}
			catch (Exception e)
				{	e.printStackTrace();
					releaseLine();
					thread = null;
					stopped = true;
				}
		}

	/**
	 * Seeking to the current position stops output and records it in offsetMicros, so a later play
	 * continues from there.
	 */
	public void pause()
		{	seek(getPosition());
		}

	/**
	 * Only records the target: the reader applies it after the next play, and releasing the line
	 * stops further writes meanwhile.
	 */
	public synchronized void seek(double position)
		{	playing = false;
			seekTarget = position;
			startTime = 0;
			offsetMicros = (long) (seekTarget * 1000000.0);
			releaseLine();
		}

	/**
	 * The volume is kept even while stopped; when open, a line is acquired if needed to apply the
	 * gain.
	 */
	public void setVolume(double v) throws Exception
		{	volume = v;
			if (stopped) return;
			ensureLine();
			outputLine.setGain(volume);
		}

	public double getGain()
		{	return volume;
		}

	/**
	 * Clearing thread ends the reader loop, and notifyAll wakes it from awaitPlaying; the reader
	 * skips its own cleanup because it is no longer the current thread.
	 */
	public void close()
		{	if (stopped) return;
			stopped = true;
			playing = false;
			releaseLine();
			try { stream.close(); } catch (Exception e) {}
			stream = null;
			thread = null;
			synchronized (this) { notifyAll(); }
		}

	// AudioSource interface
	public void setFormat(AudioFormat newFormat)
		{	format = newFormat;
		}

	public AudioFormat getFormat()
		{	return format;
		}

	// time source

	public static boolean highResTimer = System.getProperty("os.name").startsWith("Mac") || System.getProperty("os.name").startsWith("Windows");

	/**
	 * Microseconds: on Mac and Windows from nanoTime scaled by 1E-3, with perf only marking the
	 * scale as set, elsewhere from currentTimeMillis times 1000; only differences between calls
	 * carry meaning.
	 */
	public static long currentTimeMicros()
		{	if (!highResTimer) return System.currentTimeMillis() * 1000; 
			if (perf == null)
				{	perf = Boolean.TRUE;
					perfScale = 1E6 / 1E9;
				}
			return (long) (System.nanoTime() * perfScale);
		}
	}
