/*
 * Holds one tagged block (type, frame number, flags, and a payload stored as bytes or as ints) and
 * converts it to and from a binary form. That form is a 0xdb marker byte, a type byte, a flags
 * short, a frame-number int and a payload-length int, followed by the payload. Byte payloads are
 * followed by zero padding and int payloads are not, so the readers skip padding only after byte
 * payloads. Byte payloads can be moved to a temporary file and reloaded through getData. getData
 * blocks until setData supplies a payload when none is present.
 */
package unnamed;

import com.brivorio.meson.MesonByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataBlock {
     /**
      * Shared by all instances; when true, constructors and setData move byte payloads to disk at
      * once, leaving data null until it is reloaded.
      */
     private static boolean spillEnabled = true;
     private boolean traceEnabled = false;

	 public static final int TYPE_I_FRAME = 0;
     public static final int TYPE_RESERVED_1 = 1;
     public static final int TYPE_P_FRAME = 2;
     public static final int TYPE_Z_FRAME = 3;
     public static final int TYPE_MB_PACKET = 4;
     public static final int TYPE_BLOCK_5 = 5;

     public int type;
	 public int frameNumber;
     public byte data[];
     public int intData[];
     /**
      * Written and read as a signed 16-bit short, so -1 survives a round trip but bits above the
      * low 16 are lost.
      */
     public int flags = 0x00;
     public DataInputStream input;
     public File tempFile; // If data written to disk, then tempFile points to temp file
     /**
      * loadFromDisk allocates exactly this many bytes, so it must match the temp file's contents.
      */
     public int spilledLength;
     public MesonByteBuffer buffer;

     /**
      * Sum over blocks constructed since resetTotalBytes: 12 header bytes each plus payload size.
      */
     private static int totalBytes = 0;
	 
	 public DataBlock() {
     		
     }
	 
	 public DataBlock(int type, int frameNumber, byte data[]) {
		this.type = type; 
		this.frameNumber = frameNumber;
		this.data = data;
		// 12 = 1 marker + 1 type + 2 flags + 4 frame number + 4 length.
		totalBytes += 12;
        if (spillEnabled) {
            spillToDisk();
            totalBytes += spilledLength;
        } else if (data != null) {
            totalBytes += data.length;
        }
    }

	public DataBlock(int type, int frameNumber, int intData[]) {
		this.type = type; 
		this.frameNumber = frameNumber;
		this.intData = intData;
		totalBytes += 12;
        // data is still null here, so spillToDisk writes nothing and spilledLength stays 0; ints
        // count 4 bytes each, so 10 ints total 52.
        if (spillEnabled) {
            spillToDisk();
            totalBytes += spilledLength;
        }
        if (intData != null) {
            totalBytes += 4 * intData.length;
        }
	 }

	  public DataBlock(int type, int frameNumber, int intData[], int flags) {
		this.type = type;
		this.frameNumber = frameNumber;
		this.intData = intData;
		this.flags = flags;
		totalBytes += 12;
		if (spillEnabled) {
			spillToDisk();
			totalBytes += spilledLength;
		}
		if (intData != null) {
			totalBytes += 4 * intData.length;
		}
	 }

	 public DataBlock(int type, int frameNumber, byte data[], int flags) {
		this.type = type;
		this.frameNumber = frameNumber;
		this.data = data;
		this.flags = flags;
		totalBytes += 12;
		if (spillEnabled) {
			spillToDisk();
			totalBytes += spilledLength;
		} else if (data != null) {
			totalBytes += data.length;
		}
	 }

    public static int getTotalBytes() {
        return totalBytes;
    }

    public static void resetTotalBytes() {
        totalBytes = 0;
    }
	 
     /**
      * Any previous temp file is deleted first, so one block keeps at most one file. data is
      * cleared only after the write succeeds, so a failed spill keeps the payload in memory; the
      * IOException is printed and swallowed.
      */
     public void spillToDisk() {
         try {
             if (data != null) {
                 // Write data to disk
                 if (tempFile != null) {
                     tempFile.delete();
                 }
                 tempFile = File.createTempFile("dbl", null);
                 tempFile.deleteOnExit();
                 DataOutputStream out = new DataOutputStream(new FileOutputStream(tempFile));
                 try {
                     spilledLength = data.length;
                     out.write(data, 0, data.length);
                     data = null;
                 } finally {
                     out.close();
                 }
             }
         } catch (IOException ex) {
             ex.printStackTrace(System.out);
         }
     }

    /**
     * Reads only while data is null; the file is kept, so the block can be reloaded after clear.
     */
    public void loadFromDisk() {
        try {
            if (tempFile != null && data == null) {
                DataInputStream in = new DataInputStream(new FileInputStream(tempFile));
                try {
                    data = new byte[spilledLength];
                    in.readFully(data);
                } finally {
                    in.close();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Without a temp file, waits on this object until setData supplies bytes. Interrupts are
     * printed and waiting resumes; each wake rechecks, reloading from disk if setData spilled the
     * bytes.
     */
    public synchronized byte[] getData() {
        if (tempFile != null) {
            loadFromDisk();
        } else {
            while (data == null) {
                try {
                   wait();
                   if (tempFile != null) {
                       loadFromDisk();
                   }
                } catch (InterruptedException ex) {
                    ex.printStackTrace(System.err);
                }
            }
        }
        return data;
    }

    /**
     * With spilling on, data becomes null again and waiters in getData reload it from the new temp
     * file.
     */
    public synchronized void setData(byte data[]) {
        this.data = data;
        if (spillEnabled) {
            spillToDisk();
        }
        notifyAll();
    }

	 /**
	  * Only in-memory fields are written, and data takes precedence over intData. Padding is 4 -
	  * length % 4 zero bytes: 5 bytes get 3, and 8 bytes get a full 4.
	  */
	 public void write(DataOutputStream out) throws IOException {
	     out.writeByte(0xdb);
         out.writeByte(type);
         out.writeShort(flags);
         out.writeInt(frameNumber);
         if (data == null && intData == null) {
             out.writeInt(0);
         } else if (data != null) {
             out.writeInt(data.length);
             out.write(data, 0, data.length);
             int mod = data.length % 4;
             if (4 - mod > 0) {
                 for (int j = 0; j < 4 - mod; j++) {
                     out.writeByte(0);
                 }
             }
         } else {
             int length = 4 * intData.length;
     	     out.writeInt(length);
             for (int i = 0; i < intData.length; i++) {
                 out.writeInt(intData[i]);
             }
         }
	 }

     public void clear() {
         data = null;
         intData = null;
         buffer = null;
     }

     /**
      * Exactly one of input and buffer is left non-null, and the read helpers pick their source by
      * testing input.
      */
     public void read(DataInputStream input) throws IOException {
          this.input = input;
          buffer = null;
          readNext();
     }

     public void read(MesonByteBuffer buffer) throws IOException {
         this.buffer = buffer;
         input = null;
         readNext();
     }

     public void readSkippable(MesonByteBuffer buffer, boolean movieMode) throws IOException {
         this.buffer = buffer;
         input = null;
         readBlock(movieMode);
     }

     public void readNext() throws IOException {
         readBlock(false);
     }

     public void readBlock(boolean movieMode) throws IOException {
         long t0 = 0;
         if (traceEnabled) {
             t0 = (long) HighResTimer.elapsedMicros();
         }
         // At end of stream input.read() returns -1, which fails this header check.
         int header = readByte();
         if(header != 0xdb)
             throw new IOException("Invalid data block header " + Integer.toHexString(header));

         type = readByte();
         flags = readShort();
         frameNumber = readInt();
         int dataLength = readInt();

         if (dataLength > 0) {
             // P-Frame payloads are read as dataLength / 4 ints with no padding, matching write's
             // int path.
             if (type == TYPE_P_FRAME) { // P-Frame
                 intData = new int[dataLength / 4];
                 for (int i = 0; i < dataLength / 4; i++) {
                     intData[i] = readInt();
                 }
                 data = null;
             } else {
                 intData = null;
                 if (input != null) {
                     data = new byte[dataLength];
                     input.readFully(data, 0, dataLength);
                 } else {
                     if (movieMode && (type == TYPE_I_FRAME)) {
                         // In movie mode I-Frame bytes are stepped over without being copied.
                         buffer.position(buffer.position() + dataLength);
                     } else {
                         data = new byte[dataLength];
                         buffer.get(data, 0, dataLength);
                     }
                 }
                 skipPadding(dataLength);
             }
         }
         if (traceEnabled) {
             System.out.println("DataBlock.read frameNo=" + frameNumber + " type=" + getTypeName() +  " dataLength=" + dataLength + " pos=" + buffer.position() + " time=" + ((long) HighResTimer.elapsedMicros() - t0));
         }
     }

     /**
      * Parses a header and returns the payload length. Only P-Frame ints and BLOCK_5 bytes are
      * materialised, and only in movie mode; other payloads are skipped by moving the buffer
      * position.
      */
     public int readLength(MesonByteBuffer buffer, boolean movieMode) throws IOException {
         this.buffer = buffer;
         input = null;

         int header = readByte();
         if(header != 0xdb)
             throw new IOException("Invalid data block header " + Integer.toHexString(header));

         type = readByte();
         flags = readShort();
         frameNumber = readInt();
         int dataLength = readInt();
         if (traceEnabled) {
             System.out.println("DataBlock.read frameNo=" + frameNumber + " type=" + type +  " dataLength=" + dataLength + " pos=" + buffer.position());
         }
         if (dataLength > 0) {
             if ((type == TYPE_P_FRAME) && movieMode) { // P-Frame
                 intData = new int[dataLength / 4];
                 for (int i = 0; i < dataLength / 4; i++) {
                     intData[i] = readInt();
                 }
                 data = null;
             } else {
                 intData = null;
                 if ((type == TYPE_BLOCK_5) && movieMode) {
                    data = new byte[dataLength];
                    buffer.get(data, 0, dataLength);
                    skipPadding(dataLength);
                 } else {
                    buffer.position(buffer.position() + dataLength);
                    // A skipped P-Frame payload was written as ints, so it has no padding to skip.
                    if (type != TYPE_P_FRAME) {
                        skipPadding(dataLength);
                    }
                 }
             }
         }
         return dataLength;
     }

     /**
      * Consumes the same 1 to 4 bytes that write appends; a length of 6 skips 2.
      */
     private final void skipPadding(int dataLength) throws IOException {
         int mod = dataLength % 4;
         if (4 - mod > 0) {
             for (int j = 0; j < 4 - mod; j++) {
                 readByte();
             }
         }
     }

     private final int readByte() throws IOException {
         if(input != null)
             return input.read();
         else
             return buffer.get() & 0xff;
     }

     private final int readInt() throws IOException {
         if(input != null)
             return input.readInt();
         else
             return buffer.getInt();
     }

     /**
      * Sign-extended, so flags stored as 0xffff come back as -1.
      */
     private final int readShort() throws IOException {
         if(input != null)
             return input.readShort();
         else
             return buffer.getShort();
     }

     public String getTypeName() {
         if (type == TYPE_I_FRAME) {
             return "I-Frame";
         }
         else if (type == TYPE_P_FRAME) {
             return "P-Frame";
         }
         else if (type == TYPE_Z_FRAME) {
             return "Z-Frame";
         }
         else if (type == TYPE_MB_PACKET) {
             return "MB-Packet";
         }
         // Types 1 and 5 have no name here and report Unknown.
         return "Unknown";
     }

}
