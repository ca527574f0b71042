/*
 * Reads a data stream into a blackboard, either as one unparsed text value or as program code and
 * zip entries. With decoding off, the whole stream becomes the text global `objectName.unparsed`.
 * With decoding on and a `.txt`/`.meson` source name, the whole stream is loaded as a program.
 * Otherwise each `readNextEntry` call consumes zip entries until it can report one: program text
 * is loaded, listed image entries are queued, and other entries are stored as byte arrays or
 * memory-mapped buffers. Nested `.jar`/`.zip` entries are read by child streams that share the zip
 * stream and use the root stream's decoder factory and image queue, which `decodeNextImage` drains
 * one image per call.
 */
package com.brivorio.meson.raster;

import com.brivorio.compress.image.ImageDecoderFactory;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An input stream that reads all data in a meson input stream
 * and puts it into a blackboard.
 *
 * The input stream recognizes zip files.
 */
public final class MesonInputStream extends FilterInputStream implements Runnable {
   /**
    * Used only when decoding is off; the constructor replaces null with ISO-8859-1.
    */
   public String encoding;
   public Blackboard blackboard;
   /**
    * Wraps this stream itself, so every byte the zip reader pulls passes through the counting read
    * methods; it stays null when decoding is off or the source name ends in .txt/.meson.
    */
   public ZipInputStream zipStream;
   /**
    * Child stream for the current .jar/.zip entry; it is cleared once it reports no more entries.
    */
   public MesonInputStream nestedStream;
   public String objectName;
   public String sourceUrl;
   public boolean decodeEnabled;
   public ImageDecoderFactory decoderFactory;
   public MesonInputStream parentStream;
   /**
    * Each element is an Object[] of {entry name, entry bytes}; it is created only on a root stream
    * with decoding on.
    */
   public Vector pendingImages;
   /**
    * Shared by all streams to format zip entry times into Meson.currentDataTimestamp.
    */
   public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
   public boolean memoryMapped;
   /**
    * Counts bytes actually returned by this stream's reads, not bytes skipped or pushed back.
    */
   public int bytesRead;
   /**
    * Set after a memory-mapped entry whose uppercased name ends in KVC, which ends the entry loop
    * on the next call.
    */
   public boolean stopReading;
   /**
    * Static, so a Data.Model stream read from a jar source resets the timing for every stream.
    */
   public static long startTimeMicros;
   public static boolean timingStarted;
   /**
    * Upper bound on the per-entry read buffer; larger entries are read in several chunks of this
    * size.
    */
   private static final int READ_CHUNK_SIZE = 65536;

   /**
    * Uppercases the name first, so "a.Meson" and "b.txt" both match.
    */
   private static boolean isTextOrMesonFile(String fileName) {
      return fileName.toUpperCase().endsWith(".TXT") || fileName.toUpperCase().endsWith(".MESON");
   }

   /**
    * Case-sensitive except for texture.props, so callers pass the uppercased entry name.
    */
   private static boolean isSpecialAsset(String fileName) {
      return fileName.endsWith(".JW2") || fileName.endsWith(".KWL") || fileName.endsWith(".KIF")
       || fileName.endsWith(".JWL.JPG") || fileName.endsWith(".JWL.JWL") || fileName.endsWith(".JWL.GIF")
       || fileName.equalsIgnoreCase("texture.props");
   }

   /**
    * Creates new input stream
    * @param blackboard The blackboard into objects are written
    * @param objectName The root name of objects
    * @param in The underlying input stream
    * @param sourceUrl The source URL
    * @param decodeEnabled True if zip files should be decoded
    * @param parentStream The parent stream if this is a nested file
    */
   public MesonInputStream(Blackboard blackboard, String objectName, InputStream in, String sourceUrl, boolean decodeEnabled, String encoding, MesonInputStream parentStream) {
      super(in);
      this.blackboard = blackboard;
      this.objectName = objectName;
      this.sourceUrl = sourceUrl;
      this.decodeEnabled = decodeEnabled;
      // Defaulting here keeps the encoding mapping in readNextEntry from seeing null.
      this.encoding = (encoding == null ? "ISO-8859-1" : encoding);
      this.parentStream = parentStream;
      if (decodeEnabled) {
         // Built after super(in) so the zip reader sits on top of this stream and its counting
         // reads.
         if (!isTextOrMesonFile(sourceUrl)) zipStream = new ZipInputStream(this);
         initialize();
      }
      // Timing starts only for the Data.Model object coming from a source whose URL ends in "jar".
      if (objectName.equals("Data.Model") && sourceUrl.endsWith("jar")) {
         startTimeMicros = blackboard.getTimeMicros();
         timingStarted = true;
      }
   }
   
   /**
    * Resets the decoding state and sets up the image decoder factory.
    */
   public void initialize() {
      // Release any previous image decoder factory
      if (decoderFactory != null) decoderFactory.dispose();
      memoryMapped = false;
      stopReading = false;
      // Only a root stream gets a factory and queue; nested streams find the root's through
      // rootFactory and queueImage.
      if (decodeEnabled && parentStream == null) {
         decoderFactory = new ImageDecoderFactory(this, !MesonApplet.isApplet());
         pendingImages = new Vector();
         blackboard.setGlobal(objectName + ".imageDecoderFactory", decoderFactory);
         // The scale comes from the Meson.availableAcceleratedMemory global, which must hold a
         // Double.
         decoderFactory.setScale(((Double) blackboard.getGlobal("Meson.availableAcceleratedMemory", Double.class)).floatValue());

         // Memory mapping needs Java 1.4 or later (java.nio) and an empty browser property
         if (blackboard.getGlobal(objectName + ".memoryMapFiles", String.class) == "true" && sourceUrl.startsWith("file:")) {
            String javaVersion = System.getProperty("java.version");
            // Any version not starting with 1.0 through 1.3 passes, for example "1.8.0_202" gives
            // true.
            memoryMapped = !javaVersion.startsWith("1.0") && !javaVersion.startsWith("1.1") && !javaVersion.startsWith("1.2") && !javaVersion.startsWith("1.3");
            if (memoryMapped) {
               // An unset property yields null, which does not equal "", so mapping is then turned
               // off.
               String browser = System.getProperty("browser");
               if ("".equals(browser)) memoryMapped = true;
               else memoryMapped = false;
            }
         }
      }
   }

   /**
    * @see java.io.InputStream#read()
    */
   public int read() throws IOException {
      int value = super.read();
      // End of stream (-1) is not counted.
      if (value != -1) bytesRead++;
      return value;
   }
   
   /**
    * FilterInputStream reads through read(byte[], int, int), which counts the bytes.
    * @see java.io.InputStream#read(byte[])
    */
   public int read(byte[] buffer) throws IOException {
      return super.read(buffer);
   }

   /**
    * @see java.io.InputStream#read(byte[], int, int)
    */
   public int read(byte[] buffer, int offset, int length) throws IOException {
      int value = super.read(buffer, offset, length);
      // Only positive results are added, so -1 at end of stream and zero-length reads leave the
      // count unchanged.
      if (value > 0) bytesRead += value;
      return value;
   }
   
   public int getBytesRead() {
      return bytesRead;
   }

   /**
    * Reads the next zip entry.
    * @return True if an entry was read; false at end of stream
    */
   public final boolean readNextEntry() throws IOException {
      // Text mode reads the whole stream at once and always returns false, so callers see no
      // entries.
      if (!decodeEnabled) {
         // Interning lets the literal comparisons below work; standard names are mapped to the
         // older Java names, for example "utf-8" becomes "UTF-8" and then "UTF8".
         String encoding = this.encoding.toUpperCase().intern();
         if (encoding == "US-ASCII") encoding = "ASCII";
         else if (encoding == "ISO-8859-1") encoding = "ISO8859_1";
         else if (encoding == "UTF-8") encoding = "UTF8";
         else if (encoding == "UTF-16BE") encoding = "UnicodeBigUnmarked";
         else if (encoding == "UTF-16LE") encoding = "UnicodeLittleUnmarked";
         InputStreamReader readerCharEncoding = null;
         try {
            readerCharEncoding = new InputStreamReader(this, encoding);
         } catch (UnsupportedEncodingException ex) {
            // An unknown encoding falls back to ISO8859_1 instead of failing.
            readerCharEncoding = new InputStreamReader(this, "ISO8859_1");
         }
         BufferedReader lineReader = new BufferedReader(readerCharEncoding, 1);
         StringBuffer readLine = new StringBuffer();
         String line;
         while ((line = lineReader.readLine()) != null) {
            // Lines are joined with '\n' and no trailing newline, so "a\r\nb\n" is stored as
            // "a\nb".
            if (readLine.length() > 0) readLine.append('\n');
            readLine.append(line);
         }
         blackboard.setGlobal(objectName + ".unparsed", readLine.toString());
         return false;
      }
      
      // Not a zip file: load the whole stream as a program
      if (zipStream == null) {
         // Takes the prefix up to the last '/', else up to the first ':', for example
         // "file:/x/y.meson" gives "file:/x/"; with neither, slash stays -1 and the prefix is "".
         int slash = sourceUrl.lastIndexOf('/');
         if (slash == -1) slash = sourceUrl.indexOf(':');
         // The current data source and object are saved so the finally block can restore them even
         // if loading throws.
         Object oldSourceUrl = blackboard.getGlobal("Meson.currentDataSource", null);
         Object oldName = blackboard.getGlobal("Meson.currentDataObject", null);
         blackboard.invoke("Meson.setCurrentDataSource", sourceUrl.substring(0, slash + 1));
         blackboard.invoke("Meson.setCurrentDataObject", objectName);
         
         blackboard.setGlobal("Meson.currentDataTimestamp", "");
         
         try {
            blackboard.load(sourceUrl, this);
         } finally {
            blackboard.invoke("Meson.setCurrentDataSource", oldSourceUrl);
            blackboard.invoke("Meson.setCurrentDataObject", oldName);
         }
         // Run after loading because the loaded program may have set the streamWavelets global.
         updateWavelets();
         return false;
      }
      // An active nested archive is drained first; once it reports no more entries, its outer
      // entry is closed and the loop moves on to the next outer entry.
      if (nestedStream != null) {
         if (nestedStream.readNextEntry()) return true;
         zipStream.closeEntry();
         nestedStream = null;
      }
      ZipEntry entry;
      // Directories are closed and skipped, so one call can consume several entries before it
      // returns.
      while (!stopReading && (entry = zipStream.getNextEntry()) != null) {
         if (!entry.isDirectory()) {
            String simpleName = entry.getName();
            String name = simpleName.toUpperCase();
            
            if (name.endsWith(".JAR") || name.endsWith(".ZIP")) {
               // The child reads from the shared zip stream with an empty source URL and this
               // stream as parent, so it makes its own ZipInputStream and no decoder factory.
               nestedStream = new MesonInputStream(blackboard, objectName, zipStream, "", decodeEnabled, null, this);
               // The recursive call takes the nestedStream branch above and returns the child's
               // first entry.
               return readNextEntry();
            }

            // Only uncompressed (STORED) entries are mapped, since their bytes lie unchanged in
            // the file; program text and listed image assets are always read into memory.
            if (memoryMapped && entry.getMethod() == ZipEntry.STORED && !isTextOrMesonFile(name) && !isSpecialAsset(name)) {
               blackboard.setGlobal(objectName + "." + simpleName, createByteBuffer(zipStream, entry.getSize()));
               if (name.endsWith("KVC")) stopReading = true;
            } else {
               long entrySize = entry.getSize();
               // The buffer size is the entry size capped at 65536; an unknown size (-1) or zero
               // falls back to 1024, for example a 200000-byte entry uses 65536.
               int bufferSize = (int) Math.min(entrySize, READ_CHUNK_SIZE);
               if (bufferSize <= 0) bufferSize = 1024;
               ByteArrayOutputStream buffer = new ByteArrayOutputStream(bufferSize);
               byte[] readBuffer = new byte[bufferSize];
               boolean eof = false;
               long time = entry.getTime();
               // Each pass fills readBuffer until it is full or the entry ends; a short pass marks
               // the end. A 100-byte entry with a 100-byte buffer fills the first pass exactly, so
               // a second pass reads nothing and then stops.
               while (!eof) {
                  int bytesToRead = bufferSize;
                  int totalBytes = 0;
                  int bytesRead;
                  while (bytesToRead > 0 && (bytesRead = zipStream.read(readBuffer, totalBytes, bytesToRead)) != -1) {
                     bytesToRead -= bytesRead;
                     totalBytes += bytesRead;
                  }
                  if (totalBytes > 0) buffer.write(readBuffer, 0, totalBytes);
                  if (bytesToRead > 0) eof = true;
               }
               buffer.close();
               zipStream.closeEntry();
               
               // Program code
               if (isTextOrMesonFile(name) && blackboard.getGlobal(objectName + ".loadPrograms", String.class) == "true") {
                  Object oldSourceUrl = blackboard.getGlobal("Meson.currentDataSource", null);
                  Object oldName = blackboard.getGlobal("Meson.currentDataObject", null);
                  // Inside an archive the data source is set to objectName rather than a URL
                  // prefix.
                  blackboard.invoke("Meson.setCurrentDataSource", objectName);
                  blackboard.invoke("Meson.setCurrentDataObject", objectName);
                  // An unknown entry time (-1) gives an empty timestamp.
                  blackboard.setGlobal("Meson.currentDataTimestamp", time == -1 ? "" : dateFormat.format(new java.util.Date(time)));
                  
                  try {
                     blackboard.load(objectName + '/' + simpleName, new ByteArrayInputStream(buffer.toByteArray()));
                  } finally {
                     blackboard.invoke("Meson.setCurrentDataSource", oldSourceUrl);
                     blackboard.invoke("Meson.setCurrentDataObject", oldName);
                  }
                  updateWavelets();
                  // Loaded programs return without firing fileAdded.
                  return true;
               } else if (name.endsWith(".JW2") || name.endsWith(".KWL") || name.endsWith(".KIF") || name.endsWith(".JWL.JPG") || name.endsWith(".JWL.JWL") || name.endsWith(".JWL.GIF")) {
                  // Image entries go to the root stream's queue and also return without firing
                  // fileAdded.
                  queueImage(simpleName, buffer.toByteArray());
                  return true;
               } else {
                  // texture.props is handed to the root factory as its source and is still stored
                  // as a global below.
                  if (name.equalsIgnoreCase("texture.props")) {
                     ImageDecoderFactory decoderFactory = rootFactory();
                     if (decoderFactory != null) decoderFactory.setSource(buffer.toByteArray());
                  }
                  blackboard.setGlobal(objectName + "." + simpleName, buffer.toByteArray());
               }
            }
            // Fired only for entries stored as globals, whether as byte arrays or as mapped
            // buffers.
            blackboard.invoke(objectName + ".fileAdded", simpleName);
            return true;
         }
         zipStream.closeEntry();
      }
      return false;
   }

   /**
    * Searches only the fields declared by that exact class, not superclasses, and returns null if
    * none matches.
    */
   private static Field findField(Class clazz, String name) {
      Field[] fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
         if (name.equals(fields[i].getName())) {
            return fields[i];
         }
      } 
      return null;
   }

   /**
    * Reflection failures are printed and ignored, so the later get call may still fail.
    */
   private static void makeAccessible(Field field) {
      try {
         Class fieldClass = Class.forName("java.lang.reflect.Field");
         Method method = fieldClass.getMethod("setAccessible", new Class [] { Boolean.TYPE });
         method.invoke(field, new Object [] { Boolean.TRUE });
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Navigate the field hierarchy of streams to find the file input stream at the bottom
    */
   private final FileInputStream findFileStream(Object in) throws Exception {
      // Follows the protected "in" field through each FilterInputStream layer; any other stream
      // type ends the search with an exception.
      if (in instanceof FileInputStream) return (FileInputStream) in;
      Field inputStream = null;
      if (in instanceof FilterInputStream) inputStream = findField(FilterInputStream.class, "in");
      if (inputStream == null) throw new Exception("Unabled to find file input stream in " + in);
      makeAccessible(inputStream);
      return findFileStream(inputStream.get(in));
   }

   /**
    * Get the offset of buffered data from the hierarchy of input streams
    */
   private final long getBufferedOffset(Object in) throws Exception {
      // Sums, over every BufferedInputStream in the chain, how many read-ahead bytes the layers
      // above the file have not consumed.
      if (in instanceof FileInputStream) return 0;
      Field inputStream = null;
      Field position = null;
      Field count = null;
      long offset = 0;
      if (in instanceof BufferedInputStream) {
         inputStream = findField(FilterInputStream.class, "in");
         position = findField(BufferedInputStream.class, "pos");
         makeAccessible(position);
         count = findField(BufferedInputStream.class, "count");
         makeAccessible(count);
         // pos minus count is zero or negative: the unread buffered bytes. If the channel is at
         // 8192 and a buffer holds count 8192 with pos 1000, this adds -7192, giving file position
         // 1000.
         offset = ((Integer) position.get(in)).intValue() - ((Integer) count.get(in)).intValue();
      } else if (in instanceof FilterInputStream) {
         inputStream = findField(FilterInputStream.class, "in");
      }
      // Streams that are neither file nor filter streams contribute nothing further.
      if (inputStream == null) return 0;
      makeAccessible(inputStream);
      return offset + getBufferedOffset(inputStream.get(in));
   }
   
   /**
    * Reflection handles are cached in statics, looked up on the first mapped entry and shared by
    * all streams.
    */
   private static Class byteBufferClass;
   private static Constructor byteBufferConstructor;
   private static Class fileChannelClass;
   private static Method positionMethod;
   private static Method getChannelMethod;

   /**
    * Creates a byte buffer memory-mapped to a file channel.
    */
   private final Object createByteBuffer(ZipInputStream zipStream, long size) {
      try {
         if (byteBufferClass == null) {
            byteBufferClass = Class.forName("com.brivorio.meson.MesonByteBuffer");
            fileChannelClass = Class.forName("java.nio.channels.FileChannel");
            byteBufferConstructor = byteBufferClass.getConstructor(new Class [] {String.class, fileChannelClass, Long.TYPE, Long.TYPE});
            positionMethod = fileChannelClass.getMethod("position", new Class [] {});
            getChannelMethod = FileInputStream.class.getMethod("getChannel", new Class [] {});
         }
         // The search starts from this stream, which sits below the zip reader, and walks down to
         // the file.
         FileInputStream fileZipStream = findFileStream(this);
         Object fileChannel = getChannelMethod.invoke(fileZipStream, new Object [] {});
         // The channel position counts bytes the file stream has read, so the buffered offset is
         // added to reach the entry's data start.
         long filePosition = ((Long) positionMethod.invoke(fileChannel, new Object[] {})).longValue();
         filePosition += getBufferedOffset(this);
         return byteBufferConstructor.newInstance(new Object [] {sourceUrl, fileChannel, new Long(filePosition), new Long(size)});
      } catch (Exception ex) {
         ex.printStackTrace();
         // On any failure an empty string is returned, and readNextEntry stores it as the entry's
         // global.
         return "";
      }
   }

   /**
    * Tells the image decoder factory whether to stream wavelets.
    */
   private final void updateWavelets() {
      ImageDecoderFactory decoderFactory = rootFactory();
      if (decoderFactory != null) {
         // Incremental decoding is on only while objectName.streamWavelets is "true".
         decoderFactory.setIncremental(blackboard.getGlobal(objectName + ".streamWavelets", String.class) == "true");
      }
   }
   
   /**
    * Nested streams have no factory of their own and use the root stream's.
    */
   private final ImageDecoderFactory rootFactory() {
      MesonInputStream owner = this;
      while (owner.decoderFactory == null && owner.parentStream != null) owner = owner.parentStream;
      return owner.decoderFactory;
   }

   /**
    * Queues an image to be decoded.
    */
   private final void queueImage(String name, byte[] source) {
      // Nested streams forward images upward, so only the root's queue ever fills.
      if (parentStream != null) parentStream.queueImage(name, source);
      else pendingImages.addElement(new Object[] {name, source});
   }
   
   /**
    * Decodes next image in the queue and updates texture progress stats.
    * @return False if there are no more images to decode.
    */
   public final boolean decodeNextImage() {
      // Nested streams and streams with decoding off have no queue and report nothing to decode.
      if (pendingImages == null) return false;
      Object[] source;
      // Only the removal is locked, so the reader can keep queueing while an image decodes outside
      // the lock.
      synchronized (pendingImages) {
         if (pendingImages.isEmpty()) return false;
         source = (Object[]) pendingImages.firstElement();
         pendingImages.removeElementAt(0);
      }
      String name = (String) source[0];
      byte[] data = (byte []) source[1];
      try {
         // A failed image is reported and dropped, and the method still returns true so callers
         // keep draining.
         decoderFactory.decode(name, data);
      } catch (Exception ex) {
         ex.printStackTrace();
         System.err.println("Error decoding " + name + ": " + ex);
      }
      // Progress is published after every image, including failed ones.
      run();
      return true;
   }
   
   /**
    * Publishes the image decoding progress to the blackboard.
    */
   public void run() {
      synchronized (blackboard) {
         // Publishes only if this stream is the one registered under objectName.stream.
         if (this == blackboard.getGlobal(objectName + ".stream", null)) {
            blackboard.setGlobal(objectName + ".imagePercentLoaded", new Double(decoderFactory.getProgress()));
            blackboard.setGlobal(objectName + ".texturePercentUsed", new Double(decoderFactory.getWidth()));
            blackboard.setGlobal(objectName + ".textureMPDisplayed", new Double(decoderFactory.getOffsetY()));
            blackboard.setGlobal(objectName + ".textureMPAvailable", new Double(decoderFactory.getOffsetX()));
         }
      }
   }

}
