/*
 * Plays audio that arrives as raw byte chunks through addChunk. A command thread (CommandReader)
 * takes the chunks one at a time from the static pendingChunks queue through fillInput and decodes
 * one command per two-byte opcode: format setup, seek, audio packets, start, line release, stop,
 * drain and sequence updates. readPacket turns audio packets into 16-bit big-endian PCM and queues
 * only those that carry the current stream id. The stream thread in run waits for playback, takes
 * the queued packets and writes them to the AudioLine through writeAudio, which pads or trims the
 * output by the latency that measureLatency averages. Both threads coordinate through this
 * object's monitor with wait and notifyAll, and start2 creates and starts them.
 */
package com.brivorio.meson.gl.remote;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;

import unnamed.AudioLine;
import unnamed.AudioSource;
import unnamed.MuLawCodec;

public class MesonSoundStreamClient implements Runnable, AudioSource {
   private boolean closed;
   private AudioLine device;
   private AudioFormat format;
   private Thread streamThread;
   private Thread commandThread;
   public static int bufferSize = 16384;
   public volatile boolean playing;
   private boolean realtime;
   private long startTime;
   public double gain = 1.0D;
   /**
    * Static, so prime warms a line at most once across all instances; it is set as soon as prime
    * first runs, while the warm-up thread is still running.
    */
   public static boolean started;
   private DataInputStream input;
   public static final int CODE_ONE = 1;
   public static final int CODE_TWO = 2;
   public static final int CODE_THREE = 3;
   public static final int CODE_FOUR = 4;
   public static final int CODE_FIVE = 5;
   public static final int CODE_SIX = 6;
   public static final int CODE_SEVEN = 7;
   public static final int CODE_EIGHT = 8;
   public static final int CODE_NINE = 9;
   public static final int CODE_TEN = 10;
   public static final int CODE_ELEVEN = 11;
   private boolean finished;
   private boolean stopped;
   /**
    * Decoded packets waiting for the stream thread; the command thread appends while the stream
    * thread removes, and wakeups go through this object's monitor.
    */
   private Vector packets = new Vector();
   private int sequence;
   /**
    * Free space in the line's buffer just after it started; getPosition2 subtracts the current
    * free space from it.
    */
   private int initialAvailable;
   private int bytesPerSecond;
   /**
    * Set by commands 3 and 5; packets with any other id are dropped in readPacket or discarded in
    * takePacket.
    */
   private int streamId;
   /**
    * -1 keeps playback off, 1 starts realtime, and any other value, including the default 0,
    * starts non-realtime.
    */
   private int startMode;
   private int bitsReceived;
   private int channels;
   /**
    * Microsecond time of the first write after beginPlayback; 0 means no reference yet.
    */
   private long referenceTime;
   private int bytesWritten;
   private boolean needsReference;
   private long latencySum;
   private int latencyCount;
   private boolean latencyLocked;
   /**
    * Correction in milliseconds used by writeAudio: a negative value pads with silence, a positive
    * one drops or trims audio.
    */
   private int latencyAdjust;
   /**
    * Milliseconds of correction handled per packet: 100 for mono, 50 for stereo, set when the
    * latency locks.
    */
   private int adjustStep;
   private float accumulatedAdjust;
   /**
    * Static, so every instance shares this queue; stop on any instance clears it.
    */
   private static Vector pendingChunks = new Vector();

   public MesonSoundStreamClient() throws Exception {
   }

   public void start2() {
      // Default until command 2 rebuilds it: 22050 Hz, 16-bit signed, two channels, 4-byte frames,
      // big-endian.
      this.format = new AudioFormat(Encoding.PCM_SIGNED, 22050.0F, 16, 2, 4, 22050.0F, true);
      Thread thread = new Thread(new CommandReader(), "Audio Client Command Thread");
      this.commandThread = thread;
      thread.start();
      this.streamThread = new Thread(this, "Audio Stream");
      this.streamThread.setPriority(Thread.currentThread().getPriority() + 1);
      this.streamThread.start();
   }

   public void prime() {
      if (!started) {
         // plays one second of silence so the audio line is warmed up
         (new Thread(new Runnable() {
            public void run() {
               try {
                  MesonSoundStreamClient.this.openLine();
                  MesonSoundStreamClient.this.device.line.start();
                  // One second of frames is frame rate times frame size, 22050 × 4 = 88200 bytes
                  // for the default format; if format is still null the exception is swallowed and
                  // no warm-up happens.
                  int i = (int)(MesonSoundStreamClient.this.format.getFrameRate() * (float)MesonSoundStreamClient.this.format.getFrameSize());
                  MesonSoundStreamClient.this.device.line.write(new byte[i], 0, i);
                  MesonSoundStreamClient.this.sleepMs(1000L);
                  // The line is released only if playback did not start during that second;
                  // otherwise the stream thread keeps it.
                  synchronized(MesonSoundStreamClient.this) {
                     if (!MesonSoundStreamClient.this.playing) {
                        MesonSoundStreamClient.this.closeLine();
                     }
                  }
               } catch (Exception e) {
               }

            }
         })).start();
      }

      started = true;
   }

   public int takeBytes() {
      // Counts bits, not bytes: readPacket adds length << 3, so a 1000-byte payload adds 8000.
      int i = this.bitsReceived;
      this.bitsReceived = 0;
      return i;
   }

   public boolean isPlaying() {
      return this.playing && !this.stopped;
   }

   public boolean isRealtime() {
      return this.realtime;
   }

   /**
    * Averages the gap between l and the time since the first write, in microseconds. Samples are
    * taken only from one second after the reference time; the first call past two seconds turns
    * the mean into milliseconds and locks it. Example: samples summing 120000 over 4 calls give 30
    * ms. Means below -1000 ms or within ±4 ms become 0. Nothing changes again until beginPlayback
    * clears the lock.
    */
   public void measureLatency(long l) {
      if (this.playing) {
         if (!this.latencyLocked) {
            if (this.referenceTime == 0L || this.needsReference) {
               return;
            }

            if (currentMicros() - this.referenceTime < 1000000L) {
               return;
            }

            long latency = l - this.getElapsedMicros();
            this.latencySum += latency;
            ++this.latencyCount;
            if (currentMicros() - this.referenceTime > 2000000L) {
               int i = (int)(this.latencySum / (long)this.latencyCount / 1000L);
               this.adjustStep = this.channels == 1 ? 100 : 50;
               this.latencyAdjust = i;
               if (this.latencyAdjust < -1000) {
                  this.latencyAdjust = 0;
               }

               if (Math.abs(this.latencyAdjust) < 5) {
                  this.latencyAdjust = 0;
               }

               this.latencyLocked = true;
               this.accumulatedAdjust = 0.0F;
            }
         }
      }
   }

   public float getPosition2() {
      if (this.device != null && this.device.line != null) {
         // Counts each queued packet as one second's worth of bytes, then adds the bytes the line
         // has taken from its buffer since start.
         int i = this.bytesPerSecond * this.packets.size();
         int j = this.initialAvailable - this.device.line.available() + i;
         float f;
         if (this.channels == 1) {
            f = (float)j / (float)this.bytesPerSecond * 0.1F;
         } else {
            f = (float)j / (float)this.bytesPerSecond * 0.05F;
         }

         // Truncates to tenths. Example: mono, bytesPerSecond 44100, initialAvailable 16384,
         // available 4000, two queued packets: j = 12384 + 88200 = 100584, f = 0.228, returned as
         // 0.2.
         f = (float)((int)(f * 10.0F)) / 10.0F;
         return f;
      } else {
         return 0.0F;
      }
   }

   public void stop() {
      this.stopped = true;
      this.playing = false;
      // Chunks not yet parsed are lost for every instance, since the queue is static.
      pendingChunks.clear();
      this.closeLine();
   }

   /**
    * Producer side of the command stream; the notify wakes fillInput.
    */
   public void addChunk(byte[] chunk) {
      synchronized(this) {
         pendingChunks.addElement(chunk);
         this.notifyAll();
      }
   }

   /**
    * Keeps the current chunk while it has unread bytes; otherwise blocks until addChunk supplies
    * one and wraps the oldest. Each command must fit in its chunk: one that runs past the end, or
    * an empty chunk, makes the next read throw EOFException, which ends CommandReader.
    */
   private final synchronized void fillInput() {
      try {
         if (this.input != null && this.input.available() > 0) {
            return;
         }
      } catch (IOException exc) {
         exc.printStackTrace(System.out);
      }

      while(pendingChunks.size() == 0) {
         try {
            this.wait();
         } catch (Exception e) {
         }
      }

      byte[] chunk = (byte[])pendingChunks.firstElement();
      pendingChunks.remove(chunk);
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(chunk);
      this.input = new DataInputStream(byteArrayInputStream);
   }

   /**
    * Reads a 16-byte header and its payload and converts the payload to 16-bit big-endian PCM.
    * Encoding 1 is mu-law, one byte per sample, widened to two bytes mono or four stereo; encoding
    * 0 is already 16-bit and is widened only when the stereo flag is 1. Example: a 100-byte mu-law
    * payload becomes 200 bytes mono or 400 stereo.
    */
   private final void readPacket() throws IOException {
      // header: encoding, stereo flag, stream id, time, payload length
      short encoding = this.input.readShort();
      short stereo = this.input.readShort();
      int packetStream = this.input.readInt();
      int packetTime = this.input.readInt();
      int length = this.input.readInt();
      // The length is checked against the chunk's remaining bytes before the array is allocated,
      // so a bad header cannot ask for more than the chunk holds.
      if (length < 0 || length > this.input.available()) {
         throw new EOFException("Invalid packet length: " + length);
      }

      byte[] data = new byte[length];
      this.input.readFully(data);
      this.bitsReceived += length << 3;
      int index;
      if (encoding == 1) {
         byte[] expanded;
         if (stereo == 1) {
            expanded = new byte[length << 2];
         } else {
            expanded = new byte[length << 1];
         }

         for(index = 0; index < length; ++index) {
            short sample = MuLawCodec.decodeMuLaw(data[index]);
            // Big-endian byte order, matching the format that configureFormat builds.
            byte high = (byte)(sample >> 8 & 255);
            byte low = (byte)(sample & 255);
            if (stereo == 1) {
               expanded[4 * index] = high;
               expanded[4 * index + 1] = low;
               expanded[4 * index + 2] = high;
               expanded[4 * index + 3] = low;
            } else {
               expanded[2 * index] = high;
               expanded[2 * index + 1] = low;
            }
         }

         data = expanded;
      }

      if (encoding == 0 && stereo == 1) {
         // duplicate each 16-bit sample into both channels
         byte[] expanded = new byte[length << 1];

         // Steps one 16-bit sample at a time and writes it to both channels, four output bytes per
         // sample.
         for(index = 0; index < length; index += 2) {
            expanded[2 * index] = data[index];
            expanded[2 * index + 1] = data[index + 1];
            expanded[2 * index + 2] = data[index];
            expanded[2 * index + 3] = data[index + 1];
         }

         data = expanded;
      }

      // Packets with another stream id are still read in full, so the parser stays aligned, but
      // they are dropped; the notify wakes takePacket.
      if (packetStream == this.streamId) {
         this.packets.addElement(new Packet(data, packetTime, packetStream));
         synchronized(this) {
            this.notifyAll();
         }
      }

   }

   private final void sleepMs(long l) {
      try {
         Thread.sleep(l);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Blocks until a packet is queued and returns the oldest one whose generation matches the
    * current stream id; stale ones are removed and skipped. The size check under the lock avoids
    * waiting after readPacket has already notified; interrupts are ignored.
    */
   private final Packet takePacket() {
      Object obj = null;

      Packet packet;
      do {
         packet = null;
         if (this.packets.size() > 0) {
            packet = (Packet)this.packets.firstElement();
         }

         if (packet == null) {
            synchronized(this) {
               try {
                  if (this.packets.size() == 0) {
                     this.wait();
                  }
               } catch (InterruptedException e) {
               }
            }
         } else {
            this.packets.removeElement(packet);
         }
      } while(packet == null || packet.generation != this.streamId);

      return packet;
   }

   /**
    * Rebuilds the format from channels: 16-bit big-endian at 22050 Hz with frame size channels ×
    * 2, e.g. 4 bytes for stereo. Clearing closed reopens the client before startMode is applied.
    */
   private final synchronized void configureFormat() throws Exception {
      this.closed = false;
      int sampleBytes = 2;
      int i = this.channels * sampleBytes;
      this.format = new AudioFormat(Encoding.PCM_SIGNED, 22050.0F, sampleBytes << 3, this.channels, i, 22050.0F, true);
      if (this.startMode == -1) {
         this.playing = false;
      } else {
         this.beginPlayback(this.startMode == 1);
      }

   }

   /**
    * Waits in 100 ms slices only while playback is off, startMode is -1 and the caller is still
    * the stream thread; clearing streamThread ends the wait. Returns false once closed, which ends
    * run's loop.
    */
   private final synchronized boolean awaitPlayback() throws Exception {
      while(!this.playing && this.streamThread == Thread.currentThread() && this.startMode == -1) {
         this.wait(100L);
      }

      return !this.closed;
   }

   // writes to the line, inserting silence or skipping bytes to compensate measured latency
   private final void writeAudio(byte[] data, int offset, int length) {
      // read once: the command thread may release the line meanwhile
      AudioLine device = this.device;
      if (device == null) {
         return;
      }
      // With no correction pending, data goes straight to the line; the first write after
      // beginPlayback stamps referenceTime and clears the samples, so measureLatency measures from
      // here.
      if (this.latencyAdjust == 0) {
         int i = device.line.write(data, offset, length);
         this.bytesWritten += i;
         if (this.needsReference) {
            this.referenceTime = currentMicros();
            this.needsReference = false;
            this.latencySum = 0L;
            this.latencyCount = 0;
         }

         // A short write gets one more attempt for the rest, only while the client is open and a
         // line is still held.
         if (i < length && !this.closed && this.device != null && this.device.line != null) {
            device.line.write(data, offset + i, length - i);
         }
      } else if (this.latencyAdjust < 0) {
         // Writes |latencyAdjust| / adjustStep seconds of silence, rounded down to whole frames;
         // this call writes no packet data. Example: -20 ms, step 50, 88200 bytes per second: 0.4
         // × 88200 = 35280 bytes.
         int j = (int)(-(float)this.latencyAdjust / (float)this.adjustStep * (float)this.bytesPerSecond);
         if (this.channels == 1) {
            j &= -2;
         }

         if (this.channels == 2) {
            j &= -4;
         }

         byte[] silence = new byte[j];
         int k = device.line.write(silence, 0, j);
         this.bytesWritten += k;
         this.latencyAdjust = 0;
      } else if (this.latencyAdjust > this.adjustStep) {
         // Each packet drops whole and lowers the correction by one step. Example: 130 with step
         // 50 drops two packets (130 → 80 → 30), and the third is trimmed.
         this.latencyAdjust -= this.adjustStep;
         this.accumulatedAdjust += (float)this.adjustStep;
      } else {
         // Skips latencyAdjust / adjustStep seconds from the packet's start, rounded down to whole
         // frames. Example: 30, step 50, 88200 bytes per second gives 52920 bytes.
         int skip = (int)((float)this.latencyAdjust / (float)this.adjustStep * (float)this.bytesPerSecond);
         if (this.channels == 1) {
            skip &= -2;
         }

         if (this.channels == 2) {
            skip &= -4;
         }

         if (length > 0) {
            int written = device.line.write(data, offset + skip, length - skip);
            this.bytesWritten += written;
         }

         this.accumulatedAdjust += (float)this.latencyAdjust;
         this.latencyAdjust = 0;
      }

   }

   /**
    * Body of the stream thread. awaitPlayback is checked again after the blocking takePacket
    * because playback may have stopped, or the client closed, in the meantime. An exception marks
    * the client closed and releases the line; a normal exit leaves the line as it is.
    */
   public void run() {
      if (this.startMode == -1) {
         this.playing = false;
      } else {
         this.beginPlayback(this.startMode == 1);
      }

      try {
         while(this.awaitPlayback()) {
            Packet packet = this.takePacket();
            if (!this.awaitPlayback()) {
               break;
            }

            if (this.device != null) {
               this.writeAudio(packet.data, 0, packet.data.length);
            }
         }
      } catch (Exception e) {
         if (!this.closed) {
            e.printStackTrace();
         }

         this.closed = true;
         this.closeLine();
         return;
      }
   }

   /**
    * A line is acquired only when none is held, so prime, beginPlayback and setVolume share one
    * device.
    */
   private final synchronized void openLine() throws Exception {
      if (this.device == null) {
         this.device = AudioLine.acquire(this);
      }

   }

   private final synchronized void closeLine() {
      if (this.device != null) {
         AudioLine.release(this.device);
         this.device = null;
      }

   }

   public void onStopped() {
   }

   /**
    * Starts playback unless it is already on; the flag picks realtime mode. When closed,
    * configureFormat first runs with the previous startMode and may begin playback before the call
    * below does it again.
    */
   public synchronized void setMuted(boolean realtime) {
      if (!this.playing) {
         if (this.closed) {
            try {
               this.configureFormat();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.startMode = realtime ? 1 : 0;
         this.stopped = false;
         if (this.format != null) {
            this.beginPlayback(realtime);
         }

      }
   }

   /**
    * Starts the line at gain 1.0, not at the gain field, and records free buffer space for
    * getPosition2. It also resets latency state, so measurement restarts after the next write. The
    * notify wakes awaitPlayback and takePacket. On failure the line is released and streamThread
    * is cleared, which lets the stream thread leave awaitPlayback's wait.
    */
   private final synchronized void beginPlayback(boolean realtime) {
      try {
         this.realtime = realtime;
         this.openLine();
         this.device.setGain(1.0D);
         this.device.line.start();
         this.initialAvailable = this.device.line.available();
         this.playing = true;
         this.stopped = false;
         this.needsReference = true;
         this.bytesWritten = 0;
         this.latencySum = 0L;
         this.latencyCount = 0;
         this.latencyAdjust = 0;
         this.latencyLocked = false;

         synchronized(this) {
            this.notifyAll();
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.closeLine();
         this.streamThread = null;
      }

   }

   public void pause() {
   }

   public double getPosition() {
      return 0.0D;
   }

   /**
    * The position is ignored: playback stops and the line is released. Command 3 sets the new
    * stream id first, so takePacket later discards packets of the old id.
    */
   public synchronized void seek(double position) {
      this.playing = false;
      this.closeLine();
   }

   /**
    * Opens a line if none is held, even while not playing.
    */
   public void setVolume(double d) throws Exception {
      this.gain = d;
      if (!this.closed) {
         this.openLine();
         this.device.setGain(d);
      }
   }

   /**
    * A constant, not the gain field.
    */
   public double getGain() {
      return 1.0D;
   }

   /**
    * Runs once; clearing streamThread and notifying lets the stream thread leave awaitPlayback,
    * which then returns false.
    */
   public void close() {
      if (!this.closed) {
         this.closed = true;
         this.playing = false;
         this.closeLine();
         this.streamThread = null;
         synchronized(this) {
            this.notifyAll();
         }

      }
   }

   public boolean isClosed() {
      return this.closed;
   }

   public boolean isStopped() {
      return this.stopped;
   }

   public void setFormat(AudioFormat audioFormat) {
      this.format = audioFormat;
   }

   public AudioFormat getFormat() {
      return this.format;
   }

   public synchronized long getElapsedMicros() {
      return currentMicros() - this.referenceTime;
   }

   /**
    * System.nanoTime called through reflection and divided down to microseconds; a failure returns
    * 0, which measureLatency treats as no reference.
    */
   public static long currentMicros() {
      try {
         return (Long)System.class.getMethod("nanoTime").invoke(null, (Object[])null) / 1000L;
      } catch (Exception e) {
         e.printStackTrace(System.out);
         return 0L;
      }
   }

   /**
    * Opcodes not handled below use up only their two bytes. Any exception, including a command cut
    * off at a chunk's end, ends the loop and calls stop.
    */
   class CommandReader implements Runnable {
      public CommandReader() {
      }

      public void run() {
         try {
            while(true) {
               MesonSoundStreamClient.this.fillInput();
               switch (MesonSoundStreamClient.this.input.readShort()) {
                  case 2:
                     // Command 2 after the opcode: short finished flag, float, int, float, int
                     // (all four skipped), int channels, short (skipped), long start time, int
                     // bytes per second, 36 bytes in all; channels must be set before
                     // configureFormat reads it.
                     short i = MesonSoundStreamClient.this.input.readShort();
                     MesonSoundStreamClient.this.finished = i == 1;
                     MesonSoundStreamClient.this.input.readFloat();
                     MesonSoundStreamClient.this.input.readInt();
                     MesonSoundStreamClient.this.input.readFloat();
                     MesonSoundStreamClient.this.input.readInt();
                     MesonSoundStreamClient.this.channels = MesonSoundStreamClient.this.input.readInt();
                     MesonSoundStreamClient.this.input.readShort();
                     MesonSoundStreamClient.this.startTime = MesonSoundStreamClient.this.input.readLong();
                     MesonSoundStreamClient.this.bytesPerSecond = MesonSoundStreamClient.this.input.readInt();
                     MesonSoundStreamClient.this.configureFormat();
                     break;
                  case 3:
                     // Command 3: int stream id, then a float position for seek.
                     MesonSoundStreamClient.this.streamId = MesonSoundStreamClient.this.input.readInt();
                     double d = (double)MesonSoundStreamClient.this.input.readFloat();
                     MesonSoundStreamClient.this.seek(d);
                     break;
                  case 4:
                     MesonSoundStreamClient.this.readPacket();
                     break;
                  case 5:
                     // Command 5: int stream id, then a short flag, 1 meaning realtime, for
                     // setMuted, which starts playback.
                     MesonSoundStreamClient.this.streamId = MesonSoundStreamClient.this.input.readInt();
                     short k = MesonSoundStreamClient.this.input.readShort();
                     MesonSoundStreamClient.this.setMuted(k == 1);
                     break;
                  case 6:
                     // Releases the line without stopping playback; packets taken while no line is
                     // held are dropped.
                     MesonSoundStreamClient.this.closeLine();
                     break;
                  case 7:
                     MesonSoundStreamClient.this.sequence = 0;
                     break;
                  case 8:
                     MesonSoundStreamClient.this.stop();
                     break;
                  case 9:
                     // Copied to a local so closeLine on another thread cannot clear the field
                     // between the check and the drain.
                     AudioLine drainDevice = MesonSoundStreamClient.this.device;
                     if (drainDevice != null) {
                        drainDevice.line.drain();
                     }
                     break;
                  case 10:
                     MesonSoundStreamClient.this.sequence = MesonSoundStreamClient.this.input.readInt();
               }
            }
         } catch (SocketException e) {
            e.printStackTrace(System.out);
         } catch (Exception e) {
            e.printStackTrace(System.out);
         }

         MesonSoundStreamClient.this.stop();
      }
   }

   /**
    * A decoded packet tagged with the stream id current when it arrived; takePacket compares
    * generation with the current id.
    */
   class Packet {
      public byte[] data;
      public int time;
      public int generation;

      public Packet(byte[] data, int time, int generation) {
         this.data = data;
         this.time = time;
         this.generation = generation;
      }

      /**
       * Puts generation in the high 32 bits and time in the low bits; generation 2 with time 5
       * gives 8589934597.
       */
      public long packKey() {
         return (long)this.generation << 32 | (long)this.time;
      }
   }
}
