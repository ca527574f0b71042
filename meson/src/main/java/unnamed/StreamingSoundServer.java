/*
 * Streams a sound clip to remote clients as binary commands, each a big-endian short opcode
 * followed by its fields. The commands go into one in-memory buffer per client, and drainBuffer
 * hands each buffer out and resets it. setMuted acts as play: on the first call, reinit2 opens the
 * clip, sends its format and starts a thread running run. run reads chunks, applies any pending
 * seek, and sends samples (downmixed to mono and mu-law encoded if those flags are set) through
 * sendBuffer. It throttles itself on commandCount and on how far the sent audio runs ahead of wall
 * time. seek, pause and close only set flags, which run or findActive then act on.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.movie.MesonSound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;


public class StreamingSoundServer extends MesonSound implements Runnable, AudioSource {

	/**
	 * Counter shared by all instances that gives each new instance its id.
	 */
	private static int instanceCount;

	private int id;

	private boolean debug = false;

	private boolean useMuLaw = true;

	private boolean stereoToMono = true;

	/**
	 * One buffer per client; the count comes from MesonApplet.clientCount at construction and does
	 * not change after that.
	 */
	private Buffer[] buffers;

	/**
	 * Counts commands written since the last drain; run blocks once this reaches maxBacklog.
	 */
	private int commandCount;

	private int cursor;

	/**
	 * Holds every instance from construction until dispose removes it; findActive searches it in
	 * order.
	 */
	public static Vector instances = new Vector();

	/**
	 * Set by seek, close and stop2; findActive picks an instance with this flag and clears it.
	 */
	private boolean pendingStop;

	private byte[] data2;

	private boolean closed;

	private boolean closeRequested;

	private AudioInputStream audioStream;

	public AudioFormat format2;

	private Thread playThread;

	/**
	 * This field is static, so reinit2 on any instance changes the chunk size for all of them.
	 */
	public static int bufferSize2 = 4410;

	public static int maxBacklog = 16;

	public volatile boolean playing2;

	private boolean looping2;

	/**
	 * Length of the whole clip, used to wrap the position when looping.
	 */
	private long bufferDurationMicros;

	/**
	 * Position of the last seek, in microseconds, which is added to the elapsed time.
	 */
	private long positionOffset;

	private long startTime2;

	/**
	 * A value of -1 means no seek is pending; run takes the value and resets it to -1.
	 */
	private double seekTarget2 = -1;

	public double rate = 1.0;

	/**
	 * A tolerance of 10 ms for how far the sent audio may run ahead of wall time.
	 */
	private final int maxLagMicros = 1000 * 10;

	private boolean isMuLaw;

	private boolean disposed;

	private int bytesSent;

	private int bytesTransferred;

	/**
	 * This is static, so seek and play commands from all instances share one sequence.
	 */
	private static int seqId = 0;

	/**
	 * -1 means no play request is waiting; otherwise it holds the looping flag as 1 or 0.
	 */
	private int deferredPlay = -1;

	public boolean connected = true;

	private int streamCount;

	public StreamingSoundServer(byte[] data) throws Exception {
		super(data, false);
		data2 = data;
		id = instanceCount++;
		instances.add(this);
		if (debug) System.out.println("new MesonSoundStreamServer " + id + " data.length=" + data.length);
		streamCount = MesonApplet.clientCount;
		buffers = new Buffer[streamCount];
		for (int i = 0; i < streamCount; i++) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(1024 * 10);
			buffers[i] = new Buffer(bout, new DataOutputStream(bout));
		}
		cursor = 0;
		commandCount = 0;
		if (MesonApplet.remoteMode) {
			MesonApplet.hasStreamingSound = true;
		}
		// The instance starts out closed, so the first setMuted call runs reinit2.
		closed = true;
	}

	/**
	 * Returns the first instance in list order that has pendingStop or playing2 set, and clears
	 * its pendingStop. If a close was requested, the instance is disposed but still returned.
	 * Returns null if no instance qualifies.
	 */
	public static StreamingSoundServer findActive() {
		StreamingSoundServer s = null;
		if (instances.isEmpty()) {
			return s;
		}
		//first case: see if current instance is reusable
		for (int i = 0; i < instances.size(); i++) {
			StreamingSoundServer ii = (StreamingSoundServer) instances.elementAt(i);
			if (ii.pendingStop) {
				s = ii;
				break;
			}
			if (ii.playing2) {
				s = ii;
				break;
			}
		}
		if (s != null) {
			s.pendingStop = false;
			if (s.closeRequested) {
				s.dispose();
			}
		}
		return s;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Returns null if no command was written to buffer n since its last drain, or if n is out of
	 * range.
	 */
	public synchronized byte[] drainBuffer(final int n) {
		if (n >= streamCount) return null;
		if (buffers[n].bytes.size() == 0) return null;
		try {
			// Closing the writer flushes it before its bytes are copied.
			buffers[n].writer.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
		byte[] b = buffers[n].bytes.toByteArray();
		buffers[n].bytes = new ByteArrayOutputStream(1024 * 10);
		buffers[n].writer = new DataOutputStream(buffers[n].bytes);
		// Draining any one client resets the count, which lets run send again even if other
		// buffers still hold data.
		commandCount = 0;
		return b;
	}

	private final void sleepMillis(final long l) {
		try {
			Thread.sleep(l);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Layout after opcode 2: mu-law flag as a short, frame rate as a float, frame size as an int,
	 * sample rate as a float, sample bits as an int, channels as an int, big-endian flag as a
	 * short, clip duration as a long, and chunk size as an int.
	 */
	private final synchronized void sendAudioFormat(final AudioFormat format) throws IOException {
		if (debug) System.out.println("MesonSoundServer " + id + " sendAudioFormat " + format);
		if (connected) {
			writeShortAll((short) 2);
			writeShortAll((short) (format.getEncoding() == AudioFormat.Encoding.ULAW ? 1 : 0));
			writeFloatAll(format.getFrameRate());
			writeIntAll(format.getFrameSize());
			writeFloatAll(format.getSampleRate());
			writeIntAll(format.getSampleSizeInBits());
			writeIntAll(format.getChannels());
			writeShortAll((short) (format.isBigEndian() ? 1 : 0));
			writeLongAll(bufferDurationMicros);
			writeIntAll(bufferSize2);
			flushAll();
			commandCount++;
		}
		if (debug) System.out.println("MesonSoundServer sendAudioFormat " + format + " DONE");
	}

	private final synchronized void sendSeek(final float seekTime) throws IOException {
		if (debug) System.out.println("MesonSoundServer  " + id + " sendSeekCommand ");
		if (connected) {
			writeShortAll((short) 3);
			seqId++;
			writeIntAll(seqId);
			writeFloatAll(seekTime);
			flushAll();
			commandCount++;
		}
	}

	private final synchronized void sendContinue() throws IOException {
		if (debug) System.out.println("MesonSoundServer  " + id + " sendContinueCommand ");
		if (connected) {
			writeShortAll((short) 11);
			flushAll();
			commandCount++;
		}
	}

	private final synchronized void sendBuffer(final byte buffer[], final int length) throws IOException {
		// For mono input sent to fast or mono-split clients, each half goes out as its own sample
		// command; a 2205-byte read becomes 1102 bytes at offset 0 and 1102 bytes at offset 1102.
		if (format2.getChannels() == 1 && (MesonApplet.fastClient || MesonApplet.monoSplitClient)) {
			sendSamples(buffer, length / 2, 0);
			sendSamples(buffer, length / 2, length / 2);
		} else {
			sendSamples(buffer, length, 0);
		}
	}

	/**
	 * m counts source bytes per sent byte, so bytesSent keeps tracking the position in the source.
	 * With 16-bit stereo, downmix and mu-law, m is 4: a 4410-byte chunk goes out as 1102 bytes,
	 * and bytesSent grows by 4408.
	 */
	private final synchronized void sendSamples(byte[] buffer, int length, int offset) throws IOException {
		if (connected) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(8 * 1024);
			DataOutputStream bos = new DataOutputStream(bout);
			int m = 1;
			// Once a mono format has been sent, stereoToMono stays false for this instance.
			if (format2.getChannels() == 1) stereoToMono = false;
			if (debug) System.out.println("MesonSoundServer  " + id + " sendBuffer " + bytesSent + " " + length + " seqID=" + seqId + " format.getChannels()=" + format2.getChannels()
					+ " STEREO_TO_MONO=" + stereoToMono + " LOCAL_MU_LAW=" + useMuLaw);
			if (stereoToMono) {
				//stereo to mono conversion
				int mm = 0;
				// Each 4-byte frame is read high byte first, and the average of the two channels
				// is written in place into the front half of the buffer.
				for (int i = 0; i < length; i += 4) {
					int left = (buffer[offset + i] & 0xff) << 8;
					left = left | (buffer[offset + i + 1] & 0xff);
					int right = (buffer[offset + i + 2] & 0xff) << 8;
					right = right | (buffer[offset + i + 3] & 0xff);
					// The sum is computed as an int, so adding two extreme samples cannot overflow
					// before the halving.
					short s = (short) (((short) left + (short) right) / 2);
					buffer[offset + i / 2] = (byte) ((s >> 8) & 0xff);
					buffer[offset + i / 2 + 1] = (byte) (s & 0xff);
				}
				length = length >> 1;
				m = m << 1;
			}
			byte b[];
			if (useMuLaw) {
				// mu-law encode into a new array starting at 0
				b = new byte[length / 2];
				int mm = 0;
				for (int i = 0; i < length; i += 2) {
					int left = (buffer[offset + i] & 0xff) << 8;
					left = left | (buffer[offset + i + 1] & 0xff);
					byte d = MuLawCodec.encodeMuLaw((short) left);
					b[mm++] = d;
				}
				length = length >> 1;
				m = m << 1;
				offset = 0;
			} else {
				b = buffer;
			}
			// Header after opcode 4: mu-law flag, mono flag (always 1 for fast or split clients),
			// seqId, the source byte position before this chunk, and the payload length.
			bos.writeShort(4);
			bos.writeShort(useMuLaw ? 1 : 0);
			if (!MesonApplet.fastClient && !MesonApplet.monoSplitClient) {
				bos.writeShort(stereoToMono ? 1 : 0);
			} else {
				bos.writeShort(1);
			}
			bos.writeInt(seqId);
			bos.writeInt(bytesSent);
			bos.writeInt(length);
			bos.write(b, offset, length);
			bos.close();
			byte[] ss = bout.toByteArray();
			writeAll(ss);
			flushAll();
			bytesSent += length * m;
			bytesTransferred += length * m;
			// The statistics count bits, which is why the byte length is shifted left by 3.
			RenderServer.stats.addBytes(bout.toByteArray().length << 3);
			commandCount++;
		}
	}

	private final synchronized void sendPlay(boolean looping) throws IOException {
		if (debug) System.out.println("MesonSoundServer " + id + " sendPlay " + looping);
		if (connected) {
			writeShortAll((short) 5);
			seqId++;
			writeIntAll(seqId);
			writeShortAll((short) (looping ? 1 : 0));
			flushAll();
			commandCount++;
		}
	}

	private final synchronized void sendDropLine() throws IOException {
		if (debug) System.out.println("MesonSoundServer  " + id + " sendDropLine ");
		if (connected) {
			writeShortAll((short) 6);
			flushAll();
			commandCount++;
		}
	}

	private final synchronized void sendStop() throws IOException {
		if (debug) System.out.println("MesonSoundServer " + id + " sendStop ");
		if (connected) {
			writeShortAll((short) 8);
			flushAll();
			commandCount++;
			// The 200 ms sleep happens while the monitor is held, which blocks every other
			// synchronized send for that time.
			sleepMillis(200);
		}
	}

	private final synchronized void sendPosition(final int pos) throws IOException {
		if (debug) System.out.println("MesonSoundServer  " + id + " sendPosition ");
		if (connected) {
			writeShortAll((short) 10);
			writeIntAll(pos);
			flushAll();
			commandCount++;
		}
	}

	/**
	 * Assumes 1 byte per sample for mu-law and 2 otherwise; for example, 176400 PCM bytes at 44100
	 * Hz stereo gives 1000 ms.
	 */
	private final int bytesToMillis(int bytes) {
		return isMuLaw ? (int) (((float) bytes) / (format2.getSampleRate() * format2.getChannels()) * 1000) : (int) (((float) bytes) / (format2.getSampleRate() * format2.getChannels() * 2f) * 1000);
	}

	private final void reinit2() throws Exception {
		audioStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data2));
		format2 = audioStream.getFormat();
		if (debug) System.out.println("MesonSooundStreamServer " + id + " reinit(): format =" + format2 + " deferredPlay=" + deferredPlay);
		if (format2.getEncoding() == AudioFormat.Encoding.ULAW) {
			isMuLaw = true;
			bufferSize2 = 2205;
			// 2205 is odd, so it is rounded down to 2204; the PCM branch likewise turns 4410 into
			// 4408, a multiple of 4.
			if (bufferSize2 % 2 != 0) {
				bufferSize2 = (bufferSize2 / 2) << 1;
			}
			// The duration is computed from the whole byte array, header included, and doubled for
			// mu-law; for example, 176400 bytes at 44100 frames/s with a frame size of 4 gives
			// 1000000 micros.
			bufferDurationMicros = 1000000L * data2.length * 2 / (long) (format2.getFrameRate() * format2.getFrameSize());
		} else {
			bufferDurationMicros = 1000000L * data2.length / (long) (format2.getFrameRate() * format2.getFrameSize());
			bufferSize2 = 4410;
			if (bufferSize2 % 4 != 0) {
				bufferSize2 = (bufferSize2 / 4) << 2;
			}
		}
		// The format is sent before the thread starts, so clients receive it before any samples.
		sendAudioFormat(format2);
		closed = false;
		if (debug) System.out.println("MesonSooundStreamServer " + id + " reinit(): playing =" + playing2);
		playThread = new Thread(this, "Audio Stream");
		playThread.start();
	}

	/**
	 * Waits in 100 ms steps, releasing the monitor, until play is requested or this thread is
	 * replaced; returns false once the instance is closed, which ends run.
	 */
	private final synchronized boolean awaitPlayable() throws Exception {
		while (!playing2 && playThread == Thread.currentThread()) {
			wait(100);
		}
		return !closed;
	}

	@Override
	public void run() {
		byte[] buf;
		int bytesRead;
		long startSeekTime = 0;
		int timeTransferred = 0;
		long timeSinceSeek = 0;
		if (debug) System.out.println("MesonSoundStreamServer  " + id + " thread started");
		buf = new byte[bufferSize2];
		try {
			while (playThread == Thread.currentThread()) {
				if (!awaitPlayable()) return;
				synchronized (this) {
					if (seekTarget2 >= 0) {
						// For example, a 1.5 s target at 44100 frames/s with a frame size of 4
						// gives p=66150 and nn=264600 bytes, which is sent as the position and
						// then skipped.
						long p = (long) (format2.getFrameRate() * seekTarget2);
						audioStream.reset();
						bytesTransferred = 0;
						long nn = p * format2.getFrameSize();
						bytesSent = (int) nn;
						sendPosition(bytesSent);
						// start reading from the beginning, then skip to the seek point
						if (isMuLaw) {
							// For mu-law input, only half of the position sent is skipped.
							nn = nn / 2;
						}
						audioStream.skip(nn);
						startTime2 = 0;
						seekTarget2 = -1;
					}
				}
				bytesRead = audioStream.read(buf);
				if (debug) System.out.println(bytesRead + " bytes read from the stream");
				if (!awaitPlayable()) return;
				if (bytesRead == -1) {
					// Looping restarts from the start; otherwise a continue command is sent every
					// 200 ms until something stops or seeks the stream.
					if (looping2) {
						audioStream.reset();
						bytesSent = 0;
						continue;
					}
					sendContinue();
					sleepMillis(200);
					continue;
				}
				// A seek that arrived during the read throws this chunk away.
				if (seekTarget2 >= 0) {
					sleepMillis(10);
					continue;
				}
				// Seeks reset the clock, so timing restarts from the first chunk sent after a
				// seek.
				if (startTime2 == 0) startTime2 = nowMicros();
				sendBuffer(buf, bytesRead);
				if (!MesonApplet.fastClient) sleepMillis(16);
				timeSinceSeek = (nowMicros() - startTime2) / 1000;
				timeTransferred = bytesToMillis(bytesTransferred);
				if (debug) System.out.println("timeSinceResetOrSeek=" + timeSinceSeek + " timeTransferred=" + timeTransferred);
				// throttle while too many commands are pending or the client is too far ahead
				while (commandCount >= maxBacklog || timeTransferred - (nowMicros() - startTime2) / 1000 > maxLagMicros / 1000) {
					if (debug) System.out.println("MesonSoundStreamSerever sleep");
					sleepMillis(16);
				}
			}
		} catch (Exception e) {
			if (!closed) e.printStackTrace();
		}
		// Reached when the loop exits or an exception is raised.
		stop2();
	}

	private final void stop2() {
		if (debug) System.out.println("MesonSooundStreamServer " + id + " stop()");
		// pendingStop lets findActive hand this instance out again.
		pendingStop = true;
		closed = true;
		try {
			sendDropLine();
			sendStop();
		} catch (IOException e1) {
		}
		if (audioStream != null) {
			try {
				audioStream.close();
			} catch (Exception e) {
			}
			audioStream = null;
		}
		playThread = null;
		format2 = null;
		// With connected false, every send method writes nothing from now on.
		connected = false;
	}

	private final void clearSeek() {
	}

	public synchronized long elapsedMicros() {
		// Returns 0 until the first chunk after a start or seek.
		if (startTime2 == 0) return 0;
		return nowMicros() - startTime2;
	}

	@Override
	public void onStopped() {
		if (debug) System.out.println("  " + id + " ********************** lineStopped() called *******************************");
		if (playing2 && !looping2) {
			// reset stream to zero for non-looping playback if the line is drained
			playing2 = false;
			try {
				audioStream.reset();
				bytesSent = 0;
				bytesTransferred = 0;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public double getPosition() {
		if (closed) return 0;
		long p = elapsedMicros() + positionOffset;
		// For example, 2.5 s into a 2 s loop gives 0.5.
		if (looping2 && bufferDurationMicros > 0) {
			p = p % bufferDurationMicros;
		}
		return p * 0.000001;
	}

	public long positionMicros() {
		if (closed) return 0;
		long p = elapsedMicros() + positionOffset;
		return p;
	}

	@Override
	public void setMuted(boolean mute) {
		if (debug) System.out.println("MesonSoundStreamServer  " + id + " play() method called &&&&&&&&&&&&&&& loop=" + mute + " connected=" + connected);
		if (closed) {
			try {
				reinit2();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			looping2 = mute;
			if (!connected) {
				deferredPlay = (mute ? 1 : 0);
				if (debug) System.out.println("MesonSoundStreamServer  " + id + " play()deferredPlay=" + deferredPlay);
			} else {
				sendPlay(mute);
			}
			// Setting playing2 and then calling notifyAll wakes awaitPlayable in run.
			playing2 = true;
			pendingStop = false;
			synchronized (this) {
				notifyAll();
			}
		} catch (SocketException s) {
			s.printStackTrace();
			// A socket error stops the stream fully; other errors drop the line and detach the
			// thread, so run leaves its loop.
			stop2();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				sendDropLine();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			playThread = null;
		}
	}

	@Override
	public void pause() {
		// Pause is a seek to the current position, which clears playing2 until the next play.
		seek(getPosition());
	}

	@Override
	public synchronized void seek(double position) {
		if (debug) System.out.println("MesonSoundStreamServer " + id + " seek() " + position);
		playing2 = false;
		pendingStop = true;
		seekTarget2 = position;
		startTime2 = 0;
		positionOffset = (long) (seekTarget2 * 1000000);
		try {
			sendSeek((float) seekTarget2);
		} catch (SocketException s) {
			stop2();
		} catch (Exception e) {
			e.printStackTrace();
		}
		clearSeek();
	}

	@Override
	public void setVolume(double rate) throws Exception {
		this.rate = rate;
		if (closed) {
			return;
		}
	}

	@Override
	public double getGain() {
		return rate;
	}

	@Override
	public void close() {
		// Only marks the request. findActive performs the close.
		if (closed) return;
		closeRequested = true;
		pendingStop = true;
	}

	public void dispose() {
		if (closed) return;
		closed = true;
		playing2 = false;
		clearSeek();
		try {
			audioStream.close();
		} catch (Exception e) {
		}
		audioStream = null;
		// Clearing playThread makes both the run loop and awaitPlayable exit.
		playThread = null;
		disposed = true;
		try {
			sendStop();
		} catch (Exception e) {
		}
		if (debug) System.out.println("MesonSoundStreamServer  " + id + " CLOSED *********** thread=" + playThread);
		instances.remove(this);
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public void setFormat(AudioFormat format) {
		format2 = format;
	}

	@Override
	public AudioFormat getFormat() {
		return format2;
	}

	public static Object perf2;

	public static double microsPerTick;

	public static boolean highResTimer2 = System.getProperty("os.name").startsWith("Mac") || System.getProperty("os.name").startsWith("Windows");

	public static long nowMicros() {
		// Uses nanoTime on Mac and Windows and milliseconds elsewhere; microsPerTick of 0.001
		// turns nanoseconds into microseconds.
		if (!highResTimer2) return System.currentTimeMillis() * 1000;
		if (perf2 == null) {
			perf2 = Boolean.TRUE;
			microsPerTick = 1000000D / 1E9;
		}
		return (long) (System.nanoTime() * microsPerTick);
	}

	/**
	 * Keeps the stream and its writer together, so that drainBuffer can replace both at once.
	 */
	private class Buffer {

		public ByteArrayOutputStream bytes;

		public DataOutputStream writer;

		public Buffer(final ByteArrayOutputStream bytesOut, final DataOutputStream writer) {
			this.bytes = bytesOut;
			this.writer = writer;
		}
	}

	/**
	 * Writes the specified byte array to output arrays.
	 * 
	 * @param b the data.
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void writeAll(final byte[] b) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.write(b);
		}
	}

	/**
	 * Writes a 2-byte short to all output arrays.
	 * 
	 * @param w the short value.
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void writeShortAll(final short w) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.writeShort(w);
		}
	}

	/**
	 * Writes a 4-byte int to all output arrays.
	 * 
	 * @param v the int value.
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void writeIntAll(final int v) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.writeInt(v);
		}
	}

	/**
	 * Writes an 8-byte long to all output arrays.
	 * 
	 * @param v the long value.
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void writeLongAll(final long v) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.writeLong(v);
		}
	}

	/**
	 * Writes a 4-byte float to all output arrays.
	 * 
	 * @param f the float value.
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void writeFloatAll(final float f) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.writeFloat(f);
		}
	}

	/**
	 * Flushes all output arrays.
	 * 
	 * @throws IOException if there is an I/O error writing to the stream.
	 */
	private final void flushAll() throws IOException {
		for (int i = 0; i < streamCount; i++) {
			buffers[i].writer.flush();
		}
	}
}
