package com.brivorio.compress.image;

import java.awt.image.ImageConsumer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.JwlImageDecoder;
import unnamed.JwlImageDecoder2;
import unnamed.TextureBudget;
import unnamed.ProgressiveImageSource;
import unnamed.WaveletImageProducer;

/**
 *  Decodes image data blocks registered by file name.  Each file keeps its
 *  received data blocks and its consumers; decoding runs on worker threads
 *  when threading is enabled, otherwise on the calling thread.
 **/
public class ImageDecoderFactory {
	private Hashtable dataBlocks;
	private Hashtable consumers;
	private Hashtable decodeThreads;
	private int totalSize = 0;
	private int decodedSize = 0;
	private float scale = 0.0f;
	private boolean incremental = true;
	
	private Object source;
	private boolean sourceSet = false;
	
	/** use multi-threading */
	public static boolean useThreads = true;
	
	/** count of blocks decoded */
	private int blocksDecoded = 0;
	
	/** progress indicator */
	private double progress = 0.0;
	private Runnable progressListener;
	private boolean disposed = false;
	private long startTime = System.currentTimeMillis();

	private static boolean debug = false;
	
	/**
	 *  Constructor using the current threading configuration.
	 */
	public ImageDecoderFactory() {
		// The static useThreads value is passed as it stands, and configureThreading then
		// recomputes it from the processor count.
		this(null, useThreads);
	}
	
	/**
	 *  Constructor with progress listener.
	 */
	public ImageDecoderFactory( Runnable listener ) {
		// This always asks for threading, but threads are still used only on a machine with more
		// than one processor.
		this(listener, true);
	}
	
	/**
	 *  Constructor without threading; the argument is not used.
	 */
	public ImageDecoderFactory( boolean threading ) {
		this(null, false);
	}

	/**
	 *  Constructor with progress listener and desired threading config.
	 */
	public ImageDecoderFactory( Runnable listener, boolean threading ) {
		// initialize collection of files to be decoded
		this.dataBlocks = new Hashtable();
		this.consumers = new Hashtable();
		this.decodeThreads = new Hashtable();
		
		progressListener = listener;
		// useThreads is static, so constructing any factory changes the threading mode of every
		// other instance.
		configureThreading( threading );
	}
	
	/**
	 *  Marks the factory as disposed and cancels all decode threads.
	 */
	public void dispose() {
		if ( debug ) System.out.println("ImageDecoderFactory.dispose() called");
		
		// Set first so that register, addConsumer and decode return early from now on.
		disposed = true;
		
		if ( useThreads ) {
			// Hashtable methods lock the table itself, so holding this lock keeps a finishing
			// DecodeThread from removing its entry during the enumeration.
			synchronized( decodeThreads ) {  
				ImageDecoderFactory.DecodeThread thread;
				for( Enumeration enumeration = this.decodeThreads.keys(); enumeration.hasMoreElements(); ) {
					Object key = enumeration.nextElement();
					thread = (ImageDecoderFactory.DecodeThread)this.decodeThreads.get(key);
					if ( thread != null ) {
						thread.cancel();
					}
				}
			}
		}
	}
	
	/**
	 *  Set the scale passed to the source.  Must be set before source.
	 */
	public void setScale( float scale ) {
		this.scale = scale;
	}
	
	/**
	 *  Set whether to create consumers that are incremental.
	 */
	public void setIncremental( boolean incremental ) {
		this.incremental = incremental;
	};
	
	/**
	 *  Configure threading.  Threads are only used with more than one processor.
	 */
	public void configureThreading( boolean threading ) {
		if ( threading ) {
			int cores = 1;
			try {
				// availableProcessors is looked up reflectively; if the lookup or the call fails,
				// cores stays 1 and threading is turned off.
				Method method = Runtime.class.getMethod("availableProcessors");
				cores = ((Integer)method.invoke(Runtime.getRuntime())).intValue();
			} catch ( Exception err ) {}
			
			useThreads = cores > 1;
		} else {
			useThreads = false;
		}
	}


	/**
	 *  Load the source from a byte array.
	 */
	public void setSource( byte[] arraySource ) throws IOException {
		// Loading a source switches threading back on whenever more than one processor is
		// available.
		configureThreading(true);
		
		// The source takes the scale current at this point, so setScale has to come first.
		this.source = new TextureBudget( scale );
		((TextureBudget)this.source).load( arraySource );
		this.sourceSet = true;
	}
	
	
	
	
	/**
	 *  Get the progress value 0 to 100.
	 */
	synchronized public int getProgress() {
		// Once a source is set, progress is always 100. Otherwise, for example, decodedSize 300
		// and totalSize 1200 give 25. A zero total returns 0 instead of dividing.
		if ( sourceSet ) return 100;
		else if (totalSize == 0) return 0;
		else return Math.round(decodedSize * 100.0f / totalSize);
	}
	
	/**
	 *  Get the source's usage percentage, or 100 when no source is set.
	 */
	public int getWidth() {
		if ( ! sourceSet ) {
			return 100;
		} else {
			 return ((TextureBudget)this.source).getUsagePercent();
		}
	}
	
	
	/**
	 *  Get the source's peak bytes, or 0 when no source is set.
	 */
	public float getOffsetX() {
		if ( ! sourceSet ) {
			return 0;
		} else {
		 	return ((TextureBudget)this.source).getPeakBytes();
		}
	}
	
	/**
	 *  Get the source's total bytes, or 0 when no source is set.
	 */
	public float getOffsetY() {
		if ( ! sourceSet ) {
			return 0;
		} else {
			return ((TextureBudget)this.source).getTotalBytes();
		}
	}
	
	/**
	 *  Register a file for later decoding.  JWL file names are normalized first.
	 */
	synchronized public void register( String filename ) {
		if ( this.disposed ) {
			return;
		}
		
		// Names are normalized so that variants such as "a.jwl.gif@2" and "a.jwl.JPG" share one
		// entry.
		if ( this.isJwlImage( filename )) filename = this.normalizeName(filename);
		
		// multiple registration not harmful
		if ( this.dataBlocks.containsKey( filename )) return;
		
		// Every registered name gets a Vector in both tables, so lookups in either table succeed
		// for registered names.
		this.dataBlocks.put( filename, new Vector() );
		this.consumers.put( filename, new Vector() );
	}
	
	
	/**
	 *  Unregister a file.
	 */
	synchronized public void unregister( String filename ) {
		if ( this.isJwlImage( filename )) filename = this.normalizeName(filename);
		// Unknown names are ignored.
		if ( ! this.dataBlocks.containsKey( filename )) return;
	
		this.dataBlocks.remove( filename );
		this.consumers.remove( filename );
	}
	
	
	/**
	 *  Add a consumer and replay the file data blocks received so far.
	 *  JWL images require <code>setSource</code> beforehand.
	 *  @param consumer new consumer
	 *  @param filename identifier for decoder
	 *  @return image source for decode
	 */
	synchronized public ProgressiveImageSource addConsumer( ImageConsumer consumer, String filename ) throws IOException {
		if ( this.disposed ) return null;
		
		if ( debug ) System.out.println("ImageDecoderFactory.addConsumer " + filename+"");

		boolean byteMode = false;
		
		if ( this.isJwlImage( filename ) ) {
			byteMode = true;
			filename = this.normalizeName(filename);
		}
		// This guarantees that consumerList below is not null for a new name.
		this.register( filename );

		// create a new consumer or replace an existing one
		ProgressiveImageSource decoder = null;
		Vector consumerList = (Vector)this.consumers.get( filename );
		// Any earlier decoder for the same consumer is dropped first, so a consumer has one
		// decoder per file. The loop stops right away because removeConsumer changes the list.
		for ( int index=0; index<consumerList.size(); index++) {
			ProgressiveImageSource oldDecoder = 
				(ProgressiveImageSource)consumerList.elementAt(index);
			if ( oldDecoder.isConsumer( consumer ) ) {
				this.removeConsumer( consumer, filename );
				break;
			}
		}
		if ( byteMode ) {
			// JWL images need setSource to have run; otherwise source is null here.
			decoder = new JwlImageDecoder( consumer, true, ((TextureBudget)this.source).getLevel(filename) );
		} else if ( isJw2(filename) ) {
			decoder = new JwlImageDecoder2( consumer, this.incremental );
		} else {
			decoder = new WaveletImageProducer( consumer, this.incremental );
		}
		consumerList.addElement( decoder );

		// replay all previously loaded blocks to catch up the decoder
		Vector dataBlocks = (Vector)this.dataBlocks.get( filename );
		if ( useThreads ) {
			ImageDecoderFactory.DecodeThread thread = 
				new ImageDecoderFactory.DecodeThread( filename, decoder, dataBlocks );
			this.decodeThreads.put( decoder, thread );
			(new Thread( thread, "ImageDecoder for "+filename )).start();
			if ( debug ) System.out.println("ImageDecoderFactory.addConsumer new Thread started for "+filename );
		} else {
			for ( int index=0; index<dataBlocks.size(); index++) {
				byte[] bytes = (byte[])dataBlocks.elementAt( index );
				decoder.load( bytes );
				if ( debug ) System.out.println("ImageDecoderFactory.addConsumer data block "+index+" decoded for "+filename );
				int frameCount = 0;
				// KIF files count block bytes toward the total. Other formats take the frame count
				// from the first block only.
				if (ImageDecoderFactory.isKifFile(this, filename)) {
					frameCount = bytes.length;
				} else if ( index == 0 ) {
					frameCount = decoder.getFrameCount();
				}
				addProgress(frameCount, bytes.length );
				blocksDecoded++;
				// JWL replay stops as soon as the decoder reports completion.
				if ( byteMode && decoder.isComplete() ) break;
			}
		}
		
		return decoder;
	}
	
	
	/**
	 *  Remove a consumer.
	 */
	synchronized public void removeConsumer( ImageConsumer consumer, String filename ) {
		if ( this.isJwlImage( filename )) filename = this.normalizeName(filename);

		// remove all decoders referencing this consumer
		Vector consumerList = (Vector)this.consumers.get( filename );
		for ( int index=0; index<consumerList.size(); index++) {
			ProgressiveImageSource decoder = 
				(ProgressiveImageSource)consumerList.elementAt(index);
			// Consumers are matched by identity.
			if ( decoder.getConsumer() == consumer ) {
				decoder.removeConsumer( consumer );
				consumerList.removeElement( decoder );
				// no more blocks reach its decode thread, so the thread stops instead of waiting
				ImageDecoderFactory.DecodeThread thread = (ImageDecoderFactory.DecodeThread)this.decodeThreads.get( decoder );
				if ( thread != null ) thread.cancel();
			}
		}	
	}


	/**
	 *  Decodes a block of data, on a worker thread when threading is enabled.
	 */
	synchronized public void decode( String filename, byte[] data ) throws IOException {
		if ( this.disposed ) return;
		
		if ( debug ) System.out.println("ImageDecoderFactory.decode " +filename+" "+data.length+" bytes");
	
		// The name as received, kept for debug output.
		String requestName = filename;
		
		boolean kifMode = false;
		
		boolean byteMode = this.isJwlImage(filename);
		
		// ".JWL.GIF" names also end in ".GIF" and take this branch, so for them only the prefixes
		// "0." to "2." are stripped. For example, "1.a.jwl.gif" becomes "a.jwl.JPG".
		if ( filename.toUpperCase().endsWith(".GIF") ) {
			// strip an optional "n." prefix
			if ( filename.startsWith("0.") || filename.startsWith("1.") ||
				 filename.startsWith("2.") ) filename = filename.substring(2);
			filename = this.normalizeName(filename);
		} else if ( byteMode ) {
		 	if ( filename.startsWith("0.") || filename.startsWith("1.") ||
				 filename.startsWith("2.") || filename.startsWith("3.") ) filename = filename.substring(2);
			filename = this.normalizeName(filename);
		} else if ( filename.toUpperCase().endsWith(".KIF") ) {
			kifMode = true;
			if ( this.isKifIndexed(filename)) filename = filename.substring(2);
		} else {  // strip everything up to the first '.'
			// If there is no '.', pos is -1 and the whole name is kept. "2.tile.wav" becomes
			// "tile.wav".
			int pos = filename.indexOf('.');
			filename = filename.substring(pos+1);
		}
		this.register( filename );
		
		Vector dataBlocks = (Vector)this.dataBlocks.get( filename );
		Vector consumerList = (Vector)this.consumers.get( filename );
		// With no consumers and no earlier blocks, the block is only stored for later replay.
		if ( consumerList.size() == 0 && dataBlocks.size() == 0 ) {
			// nothing to decode yet
		} else {
			ProgressiveImageSource decoder = null;
			for ( int index=0; index<consumerList.size(); index++) {
				decoder = (ProgressiveImageSource)consumerList.elementAt(index);
				// There is one thread per decoder, so each consumer of a file gets the blocks. Once it
				// exists, further blocks are queued on it.
				if ( useThreads ) {
					ImageDecoderFactory.DecodeThread dthread = 
						(ImageDecoderFactory.DecodeThread)this.decodeThreads.get( decoder );
					if ( dthread == null ) {
						dthread = new ImageDecoderFactory.DecodeThread(filename,decoder,data);
						this.decodeThreads.put( decoder, dthread );
						new Thread( dthread, "ImageDecoder for " +filename ).start();
						if ( debug ) System.out.println("ImageDecoderFactory.decode new thread started for " +filename );
					} else {
						if ( debug ) System.out.println("ImageDecoderFactory.decode add data to thread "+filename );
						dthread.addData( data );
					}
				} else {
					decoder.load( data );
					if ( debug ) System.out.println("ImageDecoderFactory.decode data block "+requestName+" decoded for "+filename+" "+this.getProgress()+"%");
					blocksDecoded++;
					// In this path, JWL blocks add nothing to progress.
					if ( ! byteMode ) {
						int frameCount = 0;
						if (kifMode) {
							frameCount = data.length;
						} else if ( index == 0 && dataBlocks.size() == 0 ) {
							frameCount = decoder.getFrameCount();
						}
						addProgress(frameCount, data.length );
					}
				}
			}
			// decoding complete, release the consumers
			if ( decoder != null && decoder.isComplete() ) consumerList.removeAllElements();
		}
		
		// add data block to collection
		dataBlocks.addElement( data );
	}
	
	
	/**
	 *  Get collection of all registered consumers.
	 */
	synchronized public Vector getConsumers( String filename ){

		if ( this.isJwlImage(filename) ) filename = this.normalizeName(filename);
		
		// Returns the live Vector, or null for a name that is not registered.
		return (Vector)this.consumers.get( filename );
	}	

	/**
	 *  Get collection of all data blocks.
	 */
	synchronized public Vector getDataBlocks( String filename ){
		if ( this.isJwlImage(filename) ) filename = this.normalizeName(filename);
		
		return (Vector)this.dataBlocks.get( filename );
	}	
	
	/**
	 * Check whether the image is in JWL format
	 */
	private final boolean isJwlImage( String filename ){
		// Matching is case-insensitive.
		return  filename.toUpperCase().endsWith(".JWL.JPG") ||
			    filename.toUpperCase().endsWith(".JWL.JWL") ||
			    filename.toUpperCase().endsWith(".JWL.GIF");
	}

	private final boolean isJw2( String filename ) {
		return filename.toUpperCase().endsWith(".JW2");
	} 
	
	private final boolean isKif( String filename ){
		return  filename.toUpperCase().endsWith(".KIF");
	}
	
	private final boolean isKifIndexed( String filename ){
		// Only "0." to "2." count as a KIF index prefix.
		if ( filename.toUpperCase().endsWith(".KIF") &&
			( filename.startsWith("0.") || filename.startsWith("1.") ||
			  filename.startsWith("2.") ) ){
			return true;
		}
		return false;
	}

	/**
	 * normalize filename in jwl format
	 */
	private final String normalizeName( String filename ){
		// Everything from '@' on is cut, then a trailing "JWL" or "GIF" becomes "JPG". For
		// example, "x.jwl.gif@3" becomes "x.jwl.JPG".
		int pos = filename.indexOf("@");
		if ( pos != -1 ) filename = filename.substring(0,pos);
		if ( filename.toUpperCase().endsWith(".JWL.JWL") ||
			 filename.toUpperCase().endsWith(".JWL.GIF") ) {
			filename = filename.substring(0,filename.length()-3) + "JPG";
		}
		return filename;
	}
	
	/*
	 * Add to the total and decoded progress counters and notify the listener
	 */
	public void addProgress(int width, int length){
		// The listener runs outside this block. Callers inside synchronized methods still hold the
		// lock while it runs.
		synchronized( this ){
			totalSize += width;
			decodedSize += length;
		}
		if(progressListener!=null){
			progressListener.run();
		}
	}
	
	public static boolean isKifFile(final ImageDecoderFactory idf, final String filename){
		return idf.isKif(filename);
	}
	
	public static boolean isDebug(){
		return debug;
	}
	
	public static int incrementBlocks(final ImageDecoderFactory ref){
		// Returns the count before the increment.
		return ref.blocksDecoded++;
	}
	
	/**
	 * Returns the live table, not a copy.
	 */
	public static Hashtable getDecoderThreads(final ImageDecoderFactory ref) {
		return ref.decodeThreads;
	}
	
	/**
	 *  Thread for decoding the data blocks in queue.  
	 */
	class DecodeThread implements Runnable {
		private String name;
		private ProgressiveImageSource decoder;
		private Vector blocks;
		private boolean cancelled = false;
		private boolean isKif;

		/**
		 * Constructor copying the blocks received so far
		 */
		public DecodeThread(String name, ProgressiveImageSource decoder, Vector blocks) {
			this.name = name;
			this.decoder = decoder;
			// A private copy, so later appends to the factory's Vector reach this thread only
			// through addData.
			this.blocks = new Vector();
			for ( int index=0; index<blocks.size(); index++) {
				this.blocks.addElement( blocks.elementAt( index ) );
			}
			this.isKif = isKifFile(ImageDecoderFactory.this, name);			
		}

		/**
		 * Constructor from a single but fresh data block
		 */
		public DecodeThread(String name, ProgressiveImageSource decoder, byte[] data) {
			this.name = name;
			this.decoder = decoder;
			this.blocks = new Vector();
			this.blocks.addElement( data );
			this.isKif = isKifFile(ImageDecoderFactory.this, name);
		}
		
		/**
		 * Stop the thread
		 */
		synchronized public void cancel() {
			if ( isDebug() ) System.out.println("Thread "+this.name+" cancel command accepted");
			this.cancelled = true;
			// Wakes a thread blocked in awaitData so it can see the flag.
			notify();
		}
		
		/**
		 * Release memory
		 */
		private final void clear() {
			this.name = null;
			this.decoder = null;
			this.blocks = null;
		}
		
		/**
		 * Add a data block and wake the thread
		 */
		synchronized public void addData( byte[] data ){
			this.blocks.addElement( data );
			if ( isDebug() ) System.out.println("ImageDecoderFactory Thread.addData "+this.name+" "+this.blocks.size()+" data blocks");
			notify();
		}

		/**
		 * Wait for more image data to be loaded than the given number of blocks
		 */
		private final synchronized void awaitData(int count){
			// The checks and the wait share the lock that cancel and addData take, so a cancel or
			// a block issued before this point is not missed.
			if ( this.cancelled || this.blocks.size() > count ) return;
			
			try {
				if ( isDebug() ) System.out.println("ImageDecoderFactory Thread "+this.name+" goes to wait state");
				// An interrupt just returns; callers re-check the block count and the cancel flag.
				wait();
				if ( isDebug() ) System.out.println("ImageDecoderFactory Thread "+this.name+" goes from wait state");
			} catch (InterruptedException exception) {
			}
		}


		/**
		 * thread's run method - awaits data and decodes with its decoder 
		 */
		public void run() {
			String filename = this.name;
			
			// A thread created without blocks waits once for the first one.
			if (this.blocks.size() == 0) awaitData(0);
			
			try {
				for ( int index=0; index<this.blocks.size(); index++) {
					if ( this.cancelled ) {
						if ( isDebug() ) System.out.println("Thread cancelled "+this.name);
						break;
					}
					
					byte[] bytes = (byte[])this.blocks.elementAt( index );
					this.decoder.load( bytes );
					if ( isDebug() ) System.out.println("ImageDecoderFactory Thread data block "+index+" decoded for "+filename+" isKIF="+isKif);
					incrementBlocks(ImageDecoderFactory.this);
					// progress is only tracked for these decoders
					if ( this.decoder instanceof WaveletImageProducer || (this.decoder instanceof JwlImageDecoder2) ) {
						int frameCount = 0;
						if (isKif) {
							frameCount = bytes.length;
						} else if ( index == 0 ) {
							frameCount = this.decoder.getFrameCount();
						}
						
						addProgress(frameCount, bytes.length );
					}
					
					// KIF blocks and completed decoders never wait; the loop ends when the queued
					// blocks run out.
					if ( !isKif && !this.decoder.isComplete() ) {
						// wait while the next block is not yet loaded
						while ( index == this.blocks.size() - 1 && !this.cancelled ) {
							awaitData(index + 1);
						}
						if ( this.cancelled ) {
							if ( isDebug() )System.out.println("Thread cancelled "+this.name);
							break;
						}
					}
					
				}
			} catch (IOException exception) { 
				exception.printStackTrace( System.err );
			}
			
			// remove this thread
			getDecoderThreads(ImageDecoderFactory.this).remove( this.decoder );
			if ( isDebug() ) System.out.println("ImageDecoderFactory Thread ended "+this.name+" "+getDecoderThreads(ImageDecoderFactory.this).size()+" threads remain "+getProgress()+"%");
			
			// Drops references so the decoder and blocks can be collected.
			clear();
		}

	} // DecodeThread
	
		

	
}
