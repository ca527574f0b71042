package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AuOutputStream extends DataOutputStream
{
    public static int ULAW = 1;    // 8bit ISDN mu-law
    public static int PCM8 = 2;    // 8 bit linear PCM
    public static int PCM16 = 3;   // 16 bit linear PCM
    public static int PCM24 = 4;   // 24 bit linear PCM
    public static int PCM32 = 5;   // 32 bit linear PCM
    public static int FLOAT32 = 6; // 32 bit IEEE floating point
    public static int FLOAT64 = 7; // 64 bit IEEE floating point
    public static int ALAW = 27;   // 8 bit ISDN A-law

    private String fileName;

    /**
     * Creates an au file output stream. The stream out writes in PCM16-
     * format au files.
     */
    public AuOutputStream(String fileName) throws IOException, FileNotFoundException
    {
        // Encoding 3 is PCM16, written at 22050 Hz in stereo.
        this(fileName, 3, 22050, 2);
    }

    /**
     * Creates an au file output stream. All audio data written to the
     * stream is encoded according to the parameters.
     */
    public AuOutputStream(String fileName, int encoding, int sampleRate, int channels)
                           throws IOException, FileNotFoundException
    {
        super(new BufferedOutputStream(new FileOutputStream(fileName), 0x100000));
        this.fileName = fileName;
        writeHeader(encoding, sampleRate, channels);
    }

    private final void writeHeader(int encoding, int sampleRate, int channels)
                            throws IOException
    {
        writeBytes(".snd");   // write magic string
        writeInt(24);         // write offset of the audio data
        // The size is written as 0 here and patched in close().
        writeInt(0);          // data size, corrected when the file is closed
        writeInt(encoding);   // encoding  - see above
        writeInt(sampleRate); // sampling rate
        writeInt(channels);   // number of channels
    }

    /**
     * Writes the given length directly, for outputs that cannot be patched later, such as a byte
     * array.
     */
    public static void writeHeader(DataOutputStream dos, int audioLength, int encoding, int sampleRate, int channels)
                            throws IOException
    {
        dos.writeBytes(".snd");   // write magic string
        dos.writeInt(24);         // write offset of the audio data
        dos.writeInt(audioLength);          // data size
        dos.writeInt(encoding);   // encoding  - see above
        dos.writeInt(sampleRate); // sampling rate
        dos.writeInt(channels);   // number of channels
    }

    /**
     * Writes the entire audio data block to the file and closes it.
     * The data size field is corrected: when the file was opened, the
     * size was 0 but when the file is closed the AU header is fixed to
     * contain the number of bytes written.
     */
    @Override
    public void close() throws IOException
    {
        // size() must be read before super.close() and counts every byte written through this
        // stream; the 24 header bytes are not audio data. Closing first flushes the buffer, so no
        // later flush can overwrite the patched field.
        int size = size() - 24;
        super.close();
        // update data size field of header when file closes
        RandomAccessFile uraf = new RandomAccessFile(new File(fileName), "rw");
        // Offset 8 is the data size field, after the 4-byte magic and the 4-byte data offset.
        uraf.seek(8);
        uraf.writeInt(size);
        uraf.close();
    }

    /**
     * Halves the sample rate of a stereo PCM16 file by keeping the first of every two frames, so
     * 44100 Hz becomes 22050 Hz. An EOFException ends the copy at the end of the input.
     */
    public static void main(String [] args) {
        try {
            AuInputStream inStream = new AuInputStream(args[0]);
            if (inStream.getEncoding() != AuOutputStream.PCM16)
                throw new IOException("Invalid AU format code");
            int nPCM16Samples = inStream.getDataSize()/2/2;
            int fs = inStream.getSampleRate();
            AuOutputStream outStream = new AuOutputStream(args[1], AuOutputStream.PCM16, fs/2, 2);
            try {
                for (int i = 0; i < nPCM16Samples; i++) {
                  outStream.writeShort(inStream.readShort());
                  outStream.writeShort(inStream.readShort());
                  inStream.readShort();
                  inStream.readShort();
                }
            } catch (EOFException eofe) {}
            inStream.close();
            outStream.close();
        } catch (Exception ioe) {
            ioe.printStackTrace(System.out);
        }
    }
}
