/*
 * Parses texture descriptions from properties text into entries, then on the first level query
 * greedily lowers quality levels until the estimated memory fits a per-level share of the budget.
 * Lookups fall back to a .kwl variant of the name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class TextureBudget {

	private Properties  properties = new Properties(); 
	private Hashtable   entries    = new Hashtable();
	private boolean     initialized = false;
	
	/**
	 * The budget is split evenly by this count; a budget of 64 gives a target of 16.
	 */
	private int    levelCount = 4;
	private float  budget  = 0f;
	private float  levelBudget = 0f;
	private float  totalBytes = 0f;
	private float  peakBytes = 0f;

	
	public TextureBudget(final float Mb) {
		// In megabytes, matching totalBytes, which reduceLevels converts to megabytes.
		budget = Mb;
	}
	
	
	/**
	 * Loads texture descriptions from properties data
	 */
	public void load(final byte[] raw) throws IOException {

		properties.load(new ByteArrayInputStream(raw));

		final Enumeration names = properties.propertyNames();
		
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Only keys containing a dot are used, and the base name is everything before the last
			// dot, so "wall.png.width" yields "wall.png".
			final int ext = name.lastIndexOf(".");
			
			if (ext == -1) {
				continue;
			}
			else {
				name = name.substring(0, ext);
			}
			
			if ((TextureEntry) entries.get(name) == null) {
				// Width, height and bpp must all be present; a missing value makes parsing throw
				// and aborts the load.
				final int width = Integer.parseInt((String) properties.get(name + ".width"));
				final int height = Integer.parseInt((String) properties.get(name + ".height"));
				final float bpp = Float.valueOf((String) properties.get(name + ".bpp")).floatValue();
				
				// A missing jwl value parses as false, so such an entry is treated as not
				// progressive.
				final boolean jwl = Boolean.valueOf((String) properties.get(name + ".jwl")).booleanValue();
				
				// get file format and change name for .kwl files
				final String format = (String) properties.get(name + ".format");
				final String key = name;
				// For kwl format the entry is stored under the base name with its last extension
				// replaced, e.g. "wall.png" becomes "wall.kwl". The key still holds the original
				// name for reading the remaining properties.
				if (format != null && format.equalsIgnoreCase("kwl")) {
					name = name.substring(0, name.lastIndexOf(".")) + ".kwl";
				}
				
				// read optional block count
				final String blocks = (String) properties.get(key + ".blockCount");
				// -1 means the block count was not given.
				int blockCount = -1;
				if (blocks != null) {
					blockCount = Integer.parseInt(blocks);
				}
				
				final TextureEntry entry = new TextureEntry(name, width, height, bpp, jwl, format, blockCount);
				entries.put(name, entry);
			}
		}
	}

	
	/**
	 * Gets the level of a texture, reducing levels on first call
	 */
	 public int getLevel(final String name) {

		// Reduction runs only once, so every load call must come before the first level query.
		if (!initialized) {
			reduceLevels();
			initialized = true;
		}

		final TextureEntry entry = findEntry(name);
		if (entry == null) {
			// Unknown names are given the progressive level.
			return JwlImageDecoder.MODE_PROGRESSIVE;
		}
		
		return entry.level;
	}
	
	
	/**
	 * Gets block count
	 */
	public int getBlockCount(final String name) {
		
		final TextureEntry entry = findEntry(name);
		
		if (entry == null) {
			// Unknown names give 0, while known entries without a count give -1.
			return 0;
		}
		
		return entry.blockCount;
	}
	
	
	/**
	 * Searches hashtable for the appropriate entry
	 */
	private final TextureEntry findEntry(final String name) {
		TextureEntry entry = (TextureEntry) entries.get(name);
		if (entry == null) {
			// try to search for alternative name (*.kwl)
			final String alt = name.substring(0, name.lastIndexOf(".")) + ".kwl";
			entry = (TextureEntry) entries.get(alt);
		}
		return entry;
	}
	
	
	/** 
	 * Reduce texture levels to meet final budget
	 */
	private final void reduceLevels() {
		
		levelBudget = budget / levelCount;
		
		while (true) {
			// Each pass recomputes the total for all entries at their current levels.
			totalBytes = 0;

			final Enumeration ents = entries.elements();
			TextureEntry best = null;
			float benefit = -Float.MAX_VALUE;
			
			while (ents.hasMoreElements()) {
				final TextureEntry entry = (TextureEntry) ents.nextElement();

				// calculate budget
				float levelSize = 1f;
				// Size factors are 1 for full, 0.5 for half and 0.25 for progressive. A full
				// 1024x1024 texture is 1048576 units, or 1 MB, which adds 1.332 to the total.
				if (entry.level == JwlImageDecoder.MODE_HALF) {
					levelSize = 0.5f;
				}
				if (entry.level == JwlImageDecoder.MODE_PROGRESSIVE) {
					levelSize = 0.25f;
				}
				
				final float bytes = levelSize * entry.width * entry.height;
				
				totalBytes += bytes / 1024f / 1024f * 1.332f;
				
				// calculate benefit
				final float method = bytes / entry.bpp;

				// can we change this entry
				boolean changable = (entry.progressive || (entry.format != null && entry.format.equalsIgnoreCase("kwl")));
				
				// The entry with the largest bytes/bpp ratio is picked among those that can still
				// go lower: progressive entries not yet at the progressive level, or kwl entries
				// still at full.
				if (method > benefit && changable) {
					if ((entry.progressive && entry.level != JwlImageDecoder.MODE_PROGRESSIVE)|| 
						(!entry.progressive && entry.level == JwlImageDecoder.MODE_FULL)) {
						// remember this entry
						best = entry;
						benefit = method;
					}
				}
			}
			
			// get peak memory usage
			if (peakBytes == 0f) {
				// Keeps the first nonzero total, which is the estimate before any lowering, since
				// every entry starts at full.
				peakBytes = totalBytes;
			}
			
			// Stops when nothing can be lowered further, even if the budget is still exceeded.
			if (best == null) {
				break;
			}

			if (totalBytes > levelBudget) {
				if (best.progressive) {
					// Checking half before full moves a progressive entry down at most one step
					// per pass; in the other order, full would pass through half to progressive in
					// the same pass.
					if (best.level == JwlImageDecoder.MODE_HALF) {
						best.level = JwlImageDecoder.MODE_PROGRESSIVE;
					}
					if (best.level == JwlImageDecoder.MODE_FULL) {
						best.level = JwlImageDecoder.MODE_HALF;
					}
				}
				else {
					// Non-progressive kwl entries skip half and drop straight to progressive.
					if (best.level == JwlImageDecoder.MODE_FULL) {
						best.level = JwlImageDecoder.MODE_PROGRESSIVE;
					}
				}
			}
			
			// Levels change only when over budget, so this exit fires only on a pass that changed
			// nothing. totalBytes therefore always matches the final levels.
			if (totalBytes <= levelBudget) {
				break;
			}
		}
	}

	
	/**
	 * Getter methods
	 */
	public int getUsagePercent() {
		// e.g. total 8 and peak 16 give 50. With no entries both are 0, the division gives NaN,
		// and the result is 0.
		return (int) Math.round(100.0 * totalBytes / peakBytes);
	}
	
	
	public float getPeakBytes() {
		return peakBytes;
	}
	
	public float getTotalBytes() {
		return totalBytes;
	}

	
	// TEXTURE ENTRY
	
	class TextureEntry {
		
		public String name;
		public int width;
		public int height;
		public float bpp;
		/**
		 * Every entry starts at full, which is what reduceLevels lowers from.
		 */
		public int level = JwlImageDecoder.MODE_FULL;
		public boolean progressive;
		public String format;
		public int blockCount;
		
		public TextureEntry(final String name, final int w, final int h, final float bits, final boolean progressive, final String format, final int blocks) {
			this.name = name;
			this.width = w;
			this.height = h;
			this.bpp = bits;
			this.progressive = progressive;
			this.format = format;
			this.blockCount = blocks;
		}
	}
}
