package com.brivorio.compress.image;

import com.brivorio.meson.MesonApplet;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 *  Keeps weak references to large int arrays so that they can be reused
 *  instead of allocating new ones.
 **/
public class ReusableArrays {
	/**
	 * The weak reference lets the collector reclaim a cached array. The length is kept because the
	 * referent may already be gone.
	 */
	private static class CachedArray extends WeakReference {
		public long createdTime = System.currentTimeMillis();
		public int size;
		public CachedArray( int[] object ) {
			super( object );
			this.size = object.length;
		}	
	}
	
	private static Vector cache = new Vector();
	/**
	 * Compared against summed array lengths, which are counts of ints.
	 */
	private static int maxBytes = 200 * 1024 * 1024;
		
	/**
	 *  Recycle this unused array.
	 */
	public static synchronized void recycle( int[] array ) {
		if ( MesonApplet.isArrayReuseDisabled() ) return;
		
		if ( array == null ) return;
		// array too small to bother with reuse algorithm
		if ( array.length < 1024 * 1024 ) return;

		int cacheSize = 0;
		CachedArray oldest = null;
		long oldestCreated = Long.MAX_VALUE;
		CachedArray weak;
		for ( int index = 0; index < cache.size(); index++ ) {
			weak = (CachedArray)cache.elementAt( index );
			int[] clear = (int[])weak.get();
			if ( clear == null ) {
				cache.removeElementAt( index-- );
			} else if ( clear == array ) {
				// already recycled
				return;
			} else {
				cacheSize += weak.size;
				if ( weak.createdTime < oldestCreated ) {
					oldest = weak;
					oldestCreated = weak.createdTime;
				}
			}
		}
		
		cache.addElement( new CachedArray( array ) );
		// At most one of the older entries is evicted per call, so the cache can stay above the
		// limit. The new array is never the one evicted here.
		if (cacheSize + array.length > maxBytes && oldest != null ) {
			cache.removeElement( oldest );
		}

	}
	
	
	/**
	 *  Allocate an array of integers zeroed.
	 */
	public static int[] allocate( int size ) {
		if ( MesonApplet.isArrayReuseDisabled() ) return new int[ size ];
		
		return ReusableArrays.allocateReusable( size, true );
	}

	
	/**
	 *  Allocate an array of integers with optional fill.
	 */
	public static synchronized int[] allocateReusable( int size, boolean fillZero ) {
		if ( MesonApplet.isArrayReuseDisabled() ) return new int[ size ];
		
		int[] clear = null;
		// Small requests always get a fresh array.
		if ( size < 1024 * 1024 ) {
			// recycling too small to bother
		} else {
			for ( int index = 0; index < cache.size(); index++ ) {
				CachedArray weak = (CachedArray)cache.elementAt( index );
				clear = (int[])weak.get();
				// Only an exact length match is reused. It leaves the cache so it cannot be handed
				// out twice.
				if ( clear != null && clear.length == size ) {
					cache.removeElement( weak );
					// Without fillZero, the caller gets the array's previous contents.
					if ( fillZero ) {
						for( int i = 0; i < size; i++ ) clear[i] = 0;  // fill
					}
					return clear;
				}
			}
		}
		
		// Java zero-fills new arrays.
		return new int[size];
	}
	
}
