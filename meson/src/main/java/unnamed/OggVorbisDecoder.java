package unnamed;

import com.brivorio.meson.MesonByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarInputStream;

/**
 * Ogg Vorbis to Au decoder.
 */
public class OggVorbisDecoder implements Runnable {
  public final static boolean bigEndian =
          System.getProperty("sun.cpu.endian").equals("big");
  /**
   * output buffer size, in bytes
   */
  private final int bufferSize = 8192;
  /**
   * number of pcm frames to convert at a time
   */
  private int chunkFrames = 16384;
  /**
   * number of bytes to read from file at a time
   */
  private final int readSize = 8192;
  private String fileName;
  private int format = AuOutputStream.PCM16;
  private InputStream input;
  private OutputStream output;
  private MesonByteBuffer byteBuffer;
  private AuOutputStream writer;
  private SyncState sync;
  private StreamState streamState;
  private OggPage page;
  private OggPacket packet;
  private VorbisInfo info;
  private VorbisComment comment;
  private DspState dspState;
  private VorbisBlock block;
  private byte[] readBuf = null;
  private int readCount = 0;
  private byte[] outBuf;
  private int outPos, outSize;

  /**
   * Ogg Vorbis to Au decoder with decoded data output to an au file
   */
  public OggVorbisDecoder(InputStream input, String fileName) {
    this.input = input;
    this.fileName = fileName;
  }

  /**
   * Ogg Vorbis to Au decoder with decoded data output to an output stream
   */
  public OggVorbisDecoder(InputStream input, OutputStream output, int audioLength) {
    this.input = input;
    this.output = output;
    outSize = audioLength;
    outBuf = new byte[bufferSize];
  }

  /**
   * Ogg Vorbis to Au decoder with decoded data output to a byte array
   */
  public OggVorbisDecoder(InputStream input, byte[] outBuf) {
    this.input = input;
    this.outBuf = outBuf;
    outSize = outBuf.length;
  }

  /**
   * Ogg Vorbis to Au decoder with decoded data output to an au file
   */
  public OggVorbisDecoder(MesonByteBuffer byteBuffer, String fileName) {
    this.byteBuffer = byteBuffer;
    this.fileName = fileName;
  }

  /**
   * Ogg Vorbis to Au decoder with decoded data output to a byte array
   */
  public OggVorbisDecoder(MesonByteBuffer byteBuffer, byte[] outBuf) {
    this.byteBuffer = byteBuffer;
    this.outBuf = outBuf;
    outSize = outBuf.length;
  }

  public void setMuLaw() {
    format = AuOutputStream.ULAW;
  }

  /**
   * run method if this is a decoder thread
   */
  public void run() {
    try {
      decode();
    } catch (Exception ioe) {
      ioe.printStackTrace(System.err);
    }
  }

  /**
   * wait until woken up by wakeUp(), for at most 200 ms
   */

  public synchronized void pause() {
    try {
      wait(200);
    } catch (Exception ioe) {
      ioe.printStackTrace(System.err);
    }
  }

  /**
   * resume decoder thread
   */

  public synchronized void wakeUp() {
    notifyAll();
  }

  /**
   * decodes ogg vorbis data to au data
   */
  public void decode() throws IOException, FileNotFoundException {
    int i;

    int bytes;
    int packetRead = -1, pageRead = -1;
    int pageReady = 0;
    boolean headerWritten = false;

    init();

    // Each pass decodes one logical stream of a chained file. pageReady carries the first page of
    // the next stream, which the inner loop has already read into page.
    start:
    while (true) {
      int eos = 0;
      // Get the ogg buffer for writing
      bytes = sync.prepare(readSize);

      readBuf = sync.data;
      // Read in the bits
      try {
        readCount = readInput(readBuf, bytes, readSize);
      } catch (Exception e) {
        System.err.println(e);
        return;
      }
      // Update the synchronisation layer with the number
      // of bytes written to the buffer (none at the end of an InputStream, where read gives -1)
      if (readCount > 0) sync.wrote(readCount);
      if (pageReady != 0) {
        pageReady = 0; // the first page of this stream has already been read into page
      } else if (sync.pageOut(page) != 1) {
        // No page once the input is used up means decoding ends normally and output is flushed.
        // A short read without a complete page only means more input is needed.
        if (readCount <= 0) break start;
        if (readCount < readSize) continue start;
        // Error case.  Must not be Vorbis data
        System.err.println("Input does not appear to be an Ogg bitstream.");
        return;
      }
      //Update the stream state with the current page's stream
      streamState.open(page.serialNo());
      // Clear the stream state ready for a new stream
      streamState.reset();
      // Initialise a bitstream struct to describe a vorbis stream
      info.init();
      // Initialise a bitstream struct to handle comments in a vorbis stream
      comment.init();
      // Submit a packet of data to the streamstate
      if (streamState.pagein(page) < 0) {
        // Error; stream version mismatch perhaps
        System.err.println("Error reading first page of Ogg bitstream data.");
        return;
      }
      // Read a packet
      if (streamState.packetOut(packet) != 1) {
        // no page? must not be vorbis
        System.err.println("Error reading initial header packet.");
        break;
      }
      if (info.headerIn(comment, packet) < 0) {
        System.err.println("This Ogg bitstream does not contain Vorbis audio data.");
        return;
      }
      // After the identification packet two more header packets must arrive. Pages are taken until
      // both are in, reading more input whenever sync has no complete page.
      for (i = 0; i < 2; ) {
        while (i < 2) {
          int result = sync.pageOut(page);
          if (result == 0) {
            break;
          }
          if (result == 1) {
            streamState.pagein(page);
            for (; i < 2; i++) {
              result = streamState.packetOut(packet);
              if (result == 0) break;
              if (result == -1) {
                System.err.println("Corrupt secondary header.  Exiting.");
                break start;
              }
              info.headerIn(comment, packet);
            }
          }
        }
        // Get the ogg buffer for writing
        bytes = sync.prepare(readSize);

        readBuf = sync.data;
        try {
          readCount = readInput(readBuf, bytes, readSize);
        } catch (Exception e) {
          System.err.println(e);
          return;
        }
        if (readCount <= 0 && i < 2) {
          System.err.println("End of file before finding all Vorbis headers!");
          return;
        }
        if (readCount > 0) sync.wrote(readCount);
      }
      byte[][] ptr = comment.user_comments;
      StringBuffer comments = new StringBuffer();
      for (int j = 0; j < ptr.length; j++) {
        if (ptr[j] == null) break;
        // The last byte of each stored comment and of the vendor string is dropped.
        System.err.println("Comment: " + new String(ptr[j], 0, ptr[j].length - 1));
        if (comments != null)
          comments.append(" " + new String(ptr[j], 0, ptr[j].length - 1));
      }
      System.err.println("Bitstream is " + info.channels + " channel, " + info.rate + "Hz");
      System.err.println("Encoded by: " + new String(comment.vendor, 0, comment.vendor.length - 1) + "\n");
      // A chunk holds bufferSize / channels frames, so stereo gives 4096 frames.
      chunkFrames = bufferSize / info.channels;   // size output chunks according to number of channels
      // Initialise the active decoder's head
      // struct with the current vorbis_info
      // This initialises the structs needed
      // for PCM synthesis
      dspState.synthesisInit(info);
      // Initialise local storage for synthesis
      block.init(dspState);
      double[][][] _pcm = new double[1][][];
      float[][][] pcm = new float[1][][];
      int[] index = new int[info.channels];
      // Create audio output file
      if (fileName != null) {
        if (!headerWritten)
          writer = new AuOutputStream(fileName, format, info.rate, info.channels);
      } else if (!headerWritten) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream daos = new DataOutputStream(baos);
        AuOutputStream.writeHeader(daos, outSize, format, info.rate, info.channels);
        daos.close();
        // The header is exactly 24 bytes (magic plus five ints). In stream mode these bytes leave
        // with the first full buffer.
        System.arraycopy(baos.toByteArray(), 0, outBuf, 0, 24);
        outPos = 24;
        // should notify other dependent threads that they may proceed with their code
        wakeUp();
      }
      headerWritten = true;
      // Fill the decoder with packets
      decodeLoop:
      while (eos == 0) {
        while (eos == 0) {
          int result = sync.pageOut(page);
          if (result == 0) break; // need more data
          if (result == -1) continue;
          // Push the data from this page into the stream state
          streamState.pagein(page);
          // a page without granule position begins the next logical stream;
          // it is kept for the next pass of the outer loop
          if (page.granulepos() == 0) {
            pageReady = 1;
            eos = 1;
            break;
          }
          while (true) {
            result = streamState.packetOut(packet);
            if (result == 0) {
              // serve up another page
              if (page.eos() != 0)
                eos = 1; // tell outer loop that end of stream has been reached
              break;
            }
            if (result == -1) continue;
            // Get PCM data from this packet
            int samples;
            // Synthesize a block
            if (block.synthesis(packet) == 0) {
              // Pass the block to the decoder
              dspState.synthesisBlockIn(block);
            }
            // pcmOut returns the number of available samples
            while ((samples = dspState.pcmOut(pcm, index)) > 0) {
              double[][] _pcmF = _pcm[0];
              float[][] pcmF = pcm[0];
              // At most chunkFrames frames are converted per pass. dspState.read() consumes only
              // those, and the rest come from the next pcmOut().
              int buffLength = (samples < chunkFrames ? samples : chunkFrames);
              // Convert floats to 16 bit signed ints and decode to au data
              // Interleave stereo PCM channels
              for (i = 0; i < buffLength; i++) {
                for (int k = 0; k < info.channels; k++) {
                  int off = index[k];
                  // Float samples in -1..1 are scaled to 16 bits and clamped.
                  int val = (int) (pcmF[k][off + i] * 32767.);
                  if (val > 32767) {
                    val = 32767;
                  }
                  if (val < -32768) {
                    val = -32768;
                  }
                  if (val < 0) val = val | 0x8000;
                  if ((writer != null))
                      if (format == AuOutputStream.ULAW)
                          writer.write(MuLawCodec.encodeMuLaw((short) val));
                      else
                          writer.writeShort((short) val);
                  else {
                      // Au data is big-endian, so outBuf gets the high byte first on every host.
                      byte highVal = (byte)(((short) val >> 8) & 0xff);
                      byte lowVal = (byte)(((short) val) & 0xff);
                      if (bigEndian) {
                          if (format == AuOutputStream.ULAW)
                               outBuf[outPos++] = MuLawCodec.encodeMuLaw((short) val);
                          else {
                              outBuf[outPos++] = highVal;
                              outBuf[outPos++] = lowVal;
                          }
                      }
                      else
                          if (format == AuOutputStream.ULAW)
                               outBuf[outPos++] = MuLawCodec.encodeMuLaw((short) val);
                          else {
                              outBuf[outPos++] = highVal;
                              outBuf[outPos++] = lowVal;
                          }
                      // In byte-array mode a full outBuf ends decoding. In stream mode the full
                      // buffer is written out and refilled from 0.
                      if (outPos >= outBuf.length) {
                          if (output == null) {
                              break start;
                          }
                          output.write(outBuf, 0, outBuf.length);
                          outPos = 0;
                      }
                  }
                }
              }
              dspState.read(buffLength);
            }
          }
        }
        if (eos == 0) {
          // Get the ogg buffer for writing
          bytes = sync.prepare(readSize);
          readBuf = sync.data;
          try {
            readCount = readInput(readBuf, bytes, readSize);
          } catch (Exception e) {
            System.err.println(e);
            return;
          }
          // InputStream signals end of input with -1. The MesonByteBuffer path returns 0 instead,
          // which the next check handles.
          if (readCount == -1) break;  // end of file reached (if EOS didn't show up before)
          // Update the synchronisation layer with the number
          // of bytes written to the buffer
          sync.wrote(readCount);
          if (readCount == 0) eos = 1;
        }
      }
      // clean up this logical bitstream; before exit we see if we're
      // followed by another [chained]
      streamState.clear();
      // ogg_page and ogg_packet structs always point to storage in
      // libvorbis.  They're never freed or manipulated directly
      block.clear();
      dspState.clear();
      info.clear();  // must be called last
    }

    // OK, clean up the framer
    sync.reset();

    // Stream mode flushes the partly filled buffer. File mode closes the writer, which patches the
    // header size.
    if (output != null) {
      output.write(outBuf, 0, outPos);
      output.close();
    }
    else if (writer != null)
       writer.close();
  // A JarInputStream is left open because closing it would also close the underlying jar stream.
  try {
    if (input != null)
      if (!(input instanceof JarInputStream))
        input.close();
  } catch (Exception e) {
  }
}

/**
 * initialize global variables
 */
public final void init() {
  // Creates fresh Ogg and Vorbis state for each decode() call.
  sync = new SyncState();
  streamState = new StreamState();
  page = new OggPage();
  packet = new OggPacket();
  info = new VorbisInfo();
  comment = new VorbisComment();
  dspState = new DspState();
  block = new VorbisBlock(dspState);
  readBuf = null;
  readCount = 0;
  sync.init();
}

/**
 * reads encoded data from the input stream or, if there is none,
 * from the byte buffer.
 */
private final int readInput(byte[] buffer, int offset, int readSize) throws IOException {
  int b = 0;
  if (input != null)
    b = input.read(buffer, offset, readSize);
  else {
    b = readSize;
    if (byteBuffer.remaining() < readSize) b = byteBuffer.remaining();
    byteBuffer.get(buffer, offset, b);
  }
  return b;
}

/**
 * test program
 */
public static void main(String[] args) {
  try {
    FileInputStream inStream = new FileInputStream(args[0]);
    new OggVorbisDecoder(inStream, args[1]).decode();
  } catch (Exception ioe) {
    ioe.printStackTrace(System.err);
  }
}
}
