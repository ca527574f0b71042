/*
 * Keeps two process-wide caches, filled and read through static synchronized methods. putPixels
 * and getPixels store and copy back whole pixel arrays keyed by exact region and output
 * coordinates, and all of them are dropped whenever a different keyId arrives. fetchEntry keys
 * encoded bytes by region position, object ids and a sampled pixel sum; the first caller for a key
 * gets an empty CacheEntry to fill with setBytes, and later callers block in getBytes until it is
 * filled. hitsPercent reports the fetchEntry hit rate since resetStats.
 */
package unnamed;

import java.util.Vector;

//-- A cache of pixel arrays and of encoded bytes for pixel regions

public class PixelCache {
	
	private static boolean debug	= false;
	/**
	 * keys and pixelData are parallel: the key at index i describes the array at index i, and both
	 * grow without limit until keyId changes.
	 */
	private static Vector keys 		= new Vector();
	private static Vector pixelData = new Vector();
	private static int lastKeyId;
	
	private static Vector entries = new Vector();
	
	private static int hits;
	private static int misses;
		
	//-- Checks if the connected engine supports counters needed for caching
	public static boolean checkSupport(RenderServer server) {
		
		// Support is decided by the static RenderServer.isFrameDirty() alone.
		if(RenderServer.isFrameDirty() == false)
			return false;
		
		return true;
	}	
	
	public static void resetStats(){
		hits = 0;
		misses = 0;
	}
	
	public static int hitsPercent() {
		
		if (debug)
			System.out.println("InterStreamCache.hitsPercent hits="+hits+" miss="+misses);
		
		int cnt = hits + misses;
		
		// Integer percentage rounded down: 2 hits and 1 miss give 66, and with no lookups it
		// reports 0.
		if (cnt == 0)
			return 0;
		else
			return hits*100/cnt;
	}	
	
	private static String buildKey(float x0, float y0, float x1, float y1, 
								   float ox0, float oy0, float ox1, float oy1,
								   int wdt, int hgt){
		
		// Floats print in full, so keys match only on exactly equal values; 1.0 and 1.0000001 give
		// different keys.
		return x0+" "+y0+" "+x1+" "+y1+" "+ox0+" "+oy0+" "+ox1+" "+oy1+" "+wdt+" "+hgt;
	}
	
	synchronized public static void putPixels(int keyId, float x0, float y0, 
											  float x1, float y1, float ox0, 
											  float oy0, float ox1, float oy1, 
											  int wdt, int hgt, int[] pixels) {
		
		//-- objectProvider has changed. Clear the cache
		if (keyId != lastKeyId) {
			
			keys.clear();
			pixelData.clear();
			lastKeyId = keyId;
		}
		
		String key = buildKey(x0, y0, x1, y1, ox0, oy0, ox1, oy1, wdt, hgt);
		
		if (debug)
			System.out.print("------------------------------------- putPixels "+keyId+" key="+key);
		
		for (int i=0; i<keys.size(); i++) {

			if (((String)keys.elementAt(i)).equals(key)) {

				if (debug)
					System.out.println(" returns, Pixels are already in the cache.");
				return;
			}
		}
		
		// Stores a copy, so later changes to the caller's array do not alter the cache; a key
		// already present keeps its first array.
		int [] pixels2 = new int[pixels.length];
		System.arraycopy(pixels,0,pixels2,0,pixels.length);
		
		keys.add(key);
		pixelData.add(pixels2);
		
		if (debug)
			System.out.println(" saves "+pixels2.length+" bytes");
	}
	
	synchronized public static boolean getPixels(int keyId, float x0, float y0, float x1, float y1, 
												 float ox0, float oy0, float ox1, float oy1, 
												 int wdt, int hgt, int[] pixels){
		
		//-- objectProvider has changed. Clear the cache
		if (keyId != lastKeyId) {

			// A new keyId empties the cache and is a miss even if the coordinates match.
			keys.clear();
			pixelData.clear();
			
			lastKeyId = keyId;
			if (debug)
				System.out.println("------------------------------------- getPixels "+keyId+"  returns false");
			return false;
		}

		String key = buildKey(x0, y0, x1, y1, ox0, oy0, ox1, oy1, wdt, hgt);		
		
		if (debug)
			System.out.print("------------------------------------- getPixels "+keyId+" key="+key);
		
		for (int i=0; i<keys.size(); i++) {

			if (((String)keys.elementAt(i)).equals(key)) {
			
				int [] pixels2 = (int []) pixelData.elementAt(i);
				
				// Copies pixels.length values, so the caller's array must not be longer than the
				// stored one or arraycopy throws.
				System.arraycopy(pixels2,0,pixels,0,pixels.length);				
				
				if (debug)
					System.out.println(" returns true. "+pixels2.length+" bytes");
				return true;
			}
		}

		if (debug)
			System.out.println(" returns false");
	
		return false;
	}	
	
	//-- sums every pixel of each 16th row and every 16th pixel of the other rows
	private static long computeSignature(int x, int y, int wdt, int hgt, int[] imgData, int scanSize) {
						
		int endX = x + wdt;
		int endY = y + hgt;
		
		long val=0; 
		
		int increment;
		
		for (int i=y; i<endY; i++) {
			
			// Rows whose absolute index is a multiple of 16 are summed in full, other rows only
			// every 16th column from x; for wdt 40 a sparse row adds 3 pixels (x, x+16, x+32).
			// Pixels outside the sample do not affect the signature.
			if (i%16 == 0)
				increment = 1;
			else
				increment = 16;
			
			for (int j=x; j<endX; j=j+increment)
				val = val + imgData[i*scanSize+j];
		}			
		
		return val;
	}

	private static String buildSignatureKey(int x0, int y0, int wdt, int hgt, int scanSize, int objectId, int objectSubId, long signature) {
		
		return x0+" "+y0+" "+wdt+" "+hgt+" "+scanSize+" "+objectId+" "+objectSubId+" "+signature;
	}
	
	synchronized public static Object fetchEntry(int x, int y, int wdt, int hgt, int[] pixels, int scanSize, int objectId, int objectSubId){
							
		// The start time only feeds the debug timing message.
		long start = (long) HighResTimer.elapsedMicros();		
		long signature = computeSignature(x, y, wdt, hgt, pixels, scanSize); 
				
		if (debug)
			System.out.println("Getting signature "+signature+" time="+(HighResTimer.elapsedMicros()-start)+" mcs");
				
		String key = buildSignatureKey(x, y, wdt, hgt, scanSize, objectId, objectSubId, signature);
		
		//-- look for an existing entry for this location and location sig
		for (int i=0; i<entries.size(); i++) {
						
			CacheEntry cachedEntry = (CacheEntry) entries.elementAt(i);
			
			if (cachedEntry.key.equals(key)) {

				hits++;
				// On a hit the return is the byte array, blocking until the first caller supplies
				// it; on a miss it is the new CacheEntry, so callers tell the cases apart by type.
				return cachedEntry.getBytes();
			}
		}
					
		// Evicts the oldest entry when more than 20 exist, so the list holds at most 21 after the
		// add.
		if (entries.size() > 20) {
			
			entries.removeElementAt(0);
		}
								
		//-- No cached entry found for this pixel region and objectId combination. Create a new entry in the cache
		CacheEntry entry = new CacheEntry(key);			
		// The entry is listed before it has bytes, so concurrent callers with the same key wait on
		// it instead of encoding again.
		entries.add(entry);
		misses++;
		
		if (debug)
			System.out.println("InterStreamCache.hitsPercent hits="+hits+" miss="+misses);
		
		return entry;
	}
	
	static class CacheEntry {
		
		public String key;
		public byte[] bytes;
		
		public CacheEntry(String key){
			this.key = key;
			bytes = null;
		}
		
		public synchronized final void setBytes(byte[] bytes) {
			this.bytes = bytes;
			if (isDebug())
				System.out.println("Put bytes into cache");
			notifyAll();
		}
		
		public synchronized final byte[] getBytes() {
			
			// Waits until setBytes stores a non-null array; setBytes(null) leaves waiters blocked.
			while (bytes == null) 
				try {
					if (isDebug())
						System.out.println("Waiting for bytes from cache");					
					wait();
				} catch (InterruptedException e) {}
					
			if (isDebug())
				System.out.println("Got bytes from cache");
				
			return bytes;				
		}
				
	}

	public static boolean isDebug() {
		return debug;
	}

}
