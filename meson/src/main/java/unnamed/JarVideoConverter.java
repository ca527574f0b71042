/*
 * Rewrites a JAR stream into an uncompressed JAR. Each .kvc entry is decoded frame by frame and
 * re-encoded as numbered JPEG entries, and each .ogg entry is decoded into an audio.au entry. Each
 * .txt entry has its size and audio markers filled in, and every other entry is copied byte for
 * byte. convert drives the pass: it writes the manifest first and then walks the input entries in
 * order. readEntry and writeEntry are the only byte paths in and out, and writeEntry stores each
 * entry uncompressed with a precomputed CRC. A single convert call consumes and closes both
 * streams, so an instance converts once.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarVideoConverter {
    private JarInputStream input;
    private JarOutputStream output;
    /**
     * JPEG quality for the frame encoder; convertKvc replaces a value outside 0..100 with 90, and
     * that replacement stays for later entries.
     */
    private float quality;
    private boolean scaleFrames;
    private boolean verboseOutput = false, verboseErrors = false;
    /**
     * Fraction of frames written for the current .kvc entry, from 0 to 1, read through
     * getProgress.
     */
    private double progress;
    private Runnable progressListener;

	public JarVideoConverter(JarInputStream input, JarOutputStream output, 
	        float quality, boolean scaleFrames) {
		this.input = input;
		this.output = output;
		this.quality = quality; 
		this.scaleFrames = scaleFrames;
		
	}
	public void convert() throws Exception{
	    convert(null);
	}
	/**
	 * The listener may be null; it is run on the converting thread after each JPEG frame is
	 * written, so it can read getProgress for the current value.
	 */
	public void convert(Runnable progressListener) throws Exception{
	    this.progressListener = progressListener;
		// Default method for entries; writeEntry also sets STORED on each entry, together with the
		// size and CRC that STORED requires.
		output.setMethod(ZipOutputStream.STORED);
		JarEntry jar = null;
	    try{
	    // JarInputStream hands the manifest out only through getManifest
	    Manifest manifest = input.getManifest();
	    if(manifest != null){
	        ByteArrayOutputStream data = new ByteArrayOutputStream();
	        manifest.write(data);
	        writeEntry(JarFile.MANIFEST_NAME, data.toByteArray());
	    }
	    do{
	    	// getNextJarEntry positions input at the entry's data, so each helper below must read
	    	// the entry's bytes from input before the loop asks for the next entry.
	    	jar = input.getNextJarEntry();
	    	if(jar != null){
	    		// Extensions match case-insensitively. Each .kvc or .ogg entry writes fixed names,
	    		// so a second one of the same kind repeats a name and ZipOutputStream rejects it;
	    		// of the .txt entries only the template takes the fixed name.
	    		if(jar.getName().toLowerCase().endsWith(".kvc")){
	    			convertKvc(jar);
	    		}else if(jar.getName().toLowerCase().endsWith(".ogg")){
	    			convertOgg(jar);
	    		}else if(jar.getName().toLowerCase().endsWith(".txt")){
	                convertTxt(jar);
	    		}else{
	    			copyEntry(jar);
	    		}
	    	}
	    }while(jar != null);
	    }finally{
	        // The nested finally closes output even when closing input throws.
	        try{
	            input.close();
	        }finally{
	            output.close();
	        }
	    }
	}
	
	private final void copyEntry(JarEntry jar) throws IOException{
	    byte[] data = readEntry(jar);
	    writeEntry(jar.getName(), data);
	}
	
	public double getProgress(){
		return progress;
	}
	
	/**
	 * Reads the frames straight from input rather than through readEntry; every decoded frame
	 * becomes its own JPEG entry.
	 */
	private final void convertKvc(JarEntry jar) throws IOException{
	    if(quality < 0 || quality > 100){
	        quality = 90;
	    }
		// Subsampling value handed unchanged to the JPEG encoder for every frame.
		int defaultOutputFrameSubsampling = 1041;
	    FrameSequenceDecoder kvc = new FrameSequenceDecoder(null, input, 4);
	    int frameCount = kvc.getFrameCount();
	    int width = kvc.getWidth();
	    int height = kvc.getHeight();
	    // One pixel buffer and one image are reused for all frames: readFrame overwrites pixels,
	    // and setRGB copies them into image before encoding.
	    int[] pixels = new int[width*height];
	    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	    for(int t = 0; t < frameCount; t++){
	    	kvc.readFrame(pixels);
	        image.setRGB(0, 0, width, height, pixels, 0, width);
	        BufferedImage frame = image;
	        if(scaleFrames){
	        	// Each dimension goes to the nearest power of two, e.g. a 640x480 frame is scaled
	        	// to 512x512, the same sizes processTemplate writes into the template.
	        	frame = ImageScaler.scaleDirect(image, 1f, nearestPowerOfTwo(width), nearestPowerOfTwo(height));
	        }
	        byte[] data = JpegEncoder.encodeScaled(frame, (int)this.quality, defaultOutputFrameSubsampling, 1f);
	        // Zero-pads the index to six digits: frame 7 gives "0000007", whose last six
	        // characters make video000007.jpg.
	        String frameIndex = "000000" + t;
	        frameIndex = frameIndex.substring(frameIndex.length()-6);
	        String frameName = "video" + frameIndex + ".jpg";
	        writeEntry(frameName, data);
	        // Progress reaches exactly 1.0 after the last frame; an entry with no frames leaves it
	        // unchanged.
	        progress = (double)(t+1)/frameCount;
	        if(progressListener != null) progressListener.run();
	    }
	}	
	private final void convertOgg(JarEntry jar) throws IOException{
	    byte[] data = readEntry(jar);
	    ByteArrayInputStream oggStream = new ByteArrayInputStream(data);
	    // The decoder writes to a file path, so the audio goes through a temporary file;
	    // deleteOnExit still removes it if an exception skips the delete below.
	    File auFile = File.createTempFile("Temp_", ".au");
	    auFile.deleteOnExit();
	    OggVorbisDecoder decoder = new OggVorbisDecoder(oggStream, auFile.getAbsolutePath());
	    decoder.decode();
	    // The whole decoded file is held in memory, its length cast to int.
	    byte[] auData = new byte[(int)auFile.length()];
	    DataInputStream auStream = new DataInputStream(new FileInputStream(auFile));
	    try{
	        auStream.readFully(auData);
	    }finally{
	        auStream.close();
	    }
	    writeEntry("audio.au", auData);
	    auFile.delete();
	}	
	private final void convertTxt(JarEntry jar) throws IOException{
	    String text = new String(readEntry(jar));
	    // The text is decoded and re-encoded with the platform default charset. hasAudio is always
	    // true here, so $AUDIO$ becomes audio.au. The template (the text that holds $ACTUAL_WIDTH$)
	    // becomes video.txt; any other text, a readme say, keeps its name.
	    writeEntry(text.indexOf("$ACTUAL_WIDTH$") != -1 ? "video.txt" : jar.getName(),
	            processTemplate(text, scaleFrames, true).getBytes());
	}
    /**
     * Only text holding $ACTUAL_WIDTH$ is changed; anything else, even text containing $AUDIO$, is
     * returned as is. Width and height come from the aspectCorrection(w/h) expression in the same
     * text: aspectCorrection(640/480) yields 640 and 480, or 512 and 512 when scaleFrames is set.
     */
    public static String processTemplate(String content, boolean scaleFrames, boolean hasAudio) throws IOException{
    	String markerWidth = "$ACTUAL_WIDTH$";
    	String markerHeight = "$ACTUAL_HEIGHT$";
    	String markerAudio = "$AUDIO$";
    	if(content.indexOf(markerWidth) != -1){
    		int[] dimensions = new int[2];
    		parseAspect(content, dimensions);
    		String result = replaceAllMarkers(content, markerWidth, 
    				scaleFrames ? nearestPowerOfTwo(dimensions[0])+""
    				: dimensions[0] + "");
    		result = replaceAllMarkers(result, markerHeight, 
    				scaleFrames ? nearestPowerOfTwo(dimensions[1])+""
    				: dimensions[1] + "");
    		result = replaceAllMarkers(result, markerAudio, hasAudio ? "audio.au" : "");
    		return result;
    	}
    	return content;
    }
    /**
     * Takes the text between the first '(' after aspectCorrection and the next '/', then from
     * there to the next ')'. Both parts must be plain integers, since Integer.parseInt throws
     * NumberFormatException on spaces or other characters.
     */
    private static void parseAspect(String content, int[] resolution){
    	String marker = "aspectCorrection";
    	int bracketPosition = content.indexOf("(", content.indexOf(marker)+marker.length());
    	String word1 = content.substring(bracketPosition+1, content.indexOf("/", bracketPosition));
    	String word2 = content.substring(content.indexOf("/", bracketPosition)+1, content.indexOf(")", content.indexOf("/", bracketPosition)+1));    	
    	resolution[0] = Integer.parseInt(word1);
    	resolution[1] = Integer.parseInt(word2);
    }
    /**
     * Repeats single replacements until the text stops changing, so every occurrence is replaced,
     * left to right.
     */
    public static String replaceAllMarkers(String text, String marker, String value){
    	while(true){
    		String result = replaceMarker(text, marker, value);
    		if(text.equals(result)) return result;
    		text = result;
    	}
    }
    /**
     * Replaces only the first occurrence; replaceAllMarkers calls this repeatedly.
     */
    public static String replaceMarker(String text, String marker, String value){
    	int markerStart = text.indexOf(marker);
    	int markerLen = marker.length();
    	if(markerStart == -1){
    		//marker not found
    	    return text;
    	}else{
    		//marker found
    	    return text.substring(0, markerStart) + value
    	        + text.substring(markerStart+markerLen); 	
    	}
    }        
    /**
     * Reads until input reports the end of the current entry. The entry size only sizes the
     * buffer, capped at 64 KB, and is ignored when unknown (-1) or zero, so entries without a size
     * in their header are read the same way.
     */
    private final byte[] readEntry(JarEntry jar) throws IOException{
	    long jarLen = jar.getSize();
	    int initialSize = (jarLen > 0 && jarLen <= 64*1024) ? (int)jarLen : 64*1024;
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(initialSize);
	    byte[] chunk = new byte[64*1024];
	    do{
	        int readBytes = input.read(chunk, 0, chunk.length);
	        if(readBytes <= 0) break;
	        buffer.write(chunk, 0, readBytes);
	    }while(true);
	    return buffer.toByteArray();
	}
	/**
	 * STORED entries need size, compressed size and CRC set before putNextEntry, or
	 * ZipOutputStream throws ZipException; with no compression both sizes equal the data length.
	 */
	private final void writeEntry(String outJarPath, byte[] data) throws IOException{
		ZipEntry toc = new ZipEntry(outJarPath);
		toc.setMethod(ZipEntry.STORED);
		toc.setSize(data.length);
		toc.setCompressedSize(data.length);
		CRC32 crc = new CRC32();
        crc.update(data);            
        toc.setCrc(crc.getValue());         
		output.putNextEntry(toc);
		output.write(data);
		output.closeEntry();		
	}
	/**
	 * Tries 2, 4, ... up to 65536 and keeps the closest. On a tie the smaller power wins, since
	 * only a strictly smaller difference replaces the best. For example, 300 gives 256, 384 gives
	 * 256, and 1 or 0 give 2.
	 */
	public static int nearestPowerOfTwo(int size){
		int bestIndex = 0;
		int bestDif = Integer.MAX_VALUE;
		int power = 1;
		for(int t = 0; t < 16; t++){
			power <<= 1;
			int dif = Math.abs(size-power);
			if(dif < bestDif){
				bestDif = dif;
				bestIndex = power;
			}
		}
		return bestIndex;
	}
	public static void main(String[] args){
		runFromCommandLine(args);
	}
	/**
	 * Arguments are the input path, the output path, an optional integer quality and an optional
	 * -vOSK flag matched case-insensitively. Fewer than two arguments prints the usage and exits
	 * with status 0.
	 */
	public static void runFromCommandLine(String[] args){
		if(args.length < 2){
			System.err.println("Utility Parameters:");
			System.err.println("   Input KVCJAR path");
			System.err.println("   Output JAR path");
			System.err.println("   Quality [10..100] Decompressed JPEGs Quality (10..100) (90 if omitted)");
			System.err.println("   -vOSK - decompress for vOSK (will decompress for Desktop if omitted)");
			System.exit(0);
		}
		if(!(new File(args[0])).exists()){
			System.err.println("File not found: " + args[0]);
			System.exit(1);
		}
		float quality = 90f;
		if(args.length > 2){
		    try{
		        // Parsed as an integer with no range check here; convertKvc falls back to 90
		        // outside 0..100.
		        quality = Integer.parseInt(args[2]);
		    }catch(NumberFormatException ne){
	            System.err.println("Invalid parameter: " + args[2] + ". Must be an integer number");
	            System.exit(1);
		    }

		}
		boolean scaleFrames = false;
		if(args.length > 3){
		    scaleFrames = args[3].equalsIgnoreCase("-Vosk");
		}
		try{
			// 1 MB buffers on both files; convert closes both streams.
			JarInputStream input = new JarInputStream(new BufferedInputStream(new FileInputStream(args[0]), 1024*1024));
			JarOutputStream output = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(args[1]), 1024*1024));
			JarVideoConverter converter = new JarVideoConverter(input, output, quality, scaleFrames);
			converter.convert();
		}catch(FileNotFoundException fe){
		    System.err.println("File not found: " + fe.getMessage());
		    System.exit(1);
		}catch(Exception ee){
		    ee.printStackTrace(System.err);
		    System.exit(1);
		}
	}
}
