package unnamed;

// The State array that is kept up to date indicates if that bin is empty or full 
// or has been deleted, it's a byte value. 
// The capacity is the number of bins used in the hash table
// and the keys and values arrays are dynamically created in the constructor 
// based on the capacity that is set. 
//
// Every time the map is rehashed the arrays are reset and all
// live entries are put back in.
//
// Values stored can be any long value
// and can be retrieved or removed using the methods. 
// Note that if the key does not exist, a -1 value will be returned. 
//
public class LongHashMap {

   // size is the number of items in the map, deleted is the number 
   // of items that are classed as deleted
   //
   private int size;
   private int deleted = 0;
   /**
    * These arrays are replaced on clear and rehash, so a reference held by a caller goes stale.
    * Only slots whose state is STATE_FULL hold live entries.
    */
   public long[] keys;
   private long[] values;
   public byte[] states;
   public int capacity;

   // rehash when (size + deleted) > (capacity * loadFactor)
   // rehash when (deleted) > (capacity * shrinkFactor)
   //
   private final double goldenRatio = 0.6180339887;
   private double loadFactor = 0.5;
   private double minLoadFactor = 0.2;
   final public byte STATE_EMPTY = 0;
   final public byte STATE_FULL = 1;
   final public byte STATE_DELETED = -1;
   private double shrinkFactor = 0.25;

   //
   //  Constructor sets the initial capacity of the hash table
   //  
   public LongHashMap(int capacity) {
      this.capacity = capacity;
      keys = new long[this.capacity];
      values = new long[this.capacity];
      states = new byte[this.capacity];
   }

   //
   // Constructor with specific loadfactors
   //
   public LongHashMap(int capacity, double loadFactor, double minLoadFactor) {
	   this(capacity);
	   this.loadFactor = loadFactor;
	   this.minLoadFactor = minLoadFactor;
   }

   //
   // Clears all data from the map
   //
   public void clear() {
      // Keeps the current capacity and only drops the contents.
      keys = new long[keys.length];
      values = new long[values.length];
      states = new byte[states.length];
      size = 0;
      deleted = 0;
   }

   //
   // Number of items in the map
   //
   public int size() {
      return size;
   }

   //
   // Return the keys array
   //
   public long[] keys() {
      return this.keys;
   }

   //
   // Return the values array
   //
   public long[] values() {
      return this.values;
   }
   
   //
   // Return the states array
   //
   public byte[] states() {
      return this.states;
   }

   //
   // Generate a position in the hash table based on
   // the msb/lsb pair of the long key
   //
   private final int hashIndex(long k) {
      // Each half keeps 31 bits, so both ints are non-negative.
      int msb_i = (int)((k >> 32) & 0x7FFFFFFFL);
      int lsb_i = (int)(k & 0x7FFFFFFFL);
  		// Each half's golden-ratio fraction is scaled into 0..capacity-1, and the sum is wrapped.
  		// Example: capacity 16, low half 1, high half 0 gives 0.618*16 = 9.88, so slot 9.
  		int index = (toIndex(capacity*((msb_i * goldenRatio)%1)) + toIndex(capacity*((lsb_i * goldenRatio)%1))) % capacity;
  		// Slot 0 is never a home slot, but probing can still wrap onto it.
  		if (index<=0) index = 1;
  		return index;
	}

   private static int toIndex(double f) {
	    				// Arguments here are never negative, so only the truncating branch runs.
	    				return f>=0 ? (int)f : -(int)-(f-1);
   }

   //
   // Put an item into the map, find the location based on the hash of the key,
   // replacing the value if the key already exists.
   // Grow the map if required. 
   //
   public void put(long key, long value) {

      // Get first possible index location for the key
      int i = hashIndex(key);
      // Remembers the last deleted slot passed while probing. It is reused only if the key turns
      // out to be absent.
      int tempIndex = -1;

      byte s = states[i];
      // keep looking until an empty one is found
      while (s != STATE_EMPTY) {
         if (s == STATE_DELETED)
            tempIndex = i;
         // An existing key is overwritten in place. The size-- cancels the size++ below, so size
         // does not change.
         if ((keys[i] == key) && (s == STATE_FULL)) {
            tempIndex = -1;
            size--;
            break;
         }
         // wrap around at the end of the table
         i=(i+1)%capacity;
         s = states[i];
      }

      // If a deleted slot was passed, reuse it
      if (tempIndex != -1) {
         deleted--;
         i = tempIndex;
      }

      keys[i] = key;
      values[i] = value;
      states[i] = STATE_FULL;
      size++;

      // Grow when the used plus deleted slots pass the load factor
      if ((size + deleted) > (capacity * loadFactor)) {
         rehash(2);
      }
   }

   //
   // Get the value from the specified key, just with 
   // hash position as index into array.
   // 
   public long get(long key) {
      int i = hashIndex(key);
      byte s = states[i];
      // keep looking until an empty one is found
      while (s != STATE_EMPTY) {
         if ((keys[i] == key) && (s == STATE_FULL)) {
            return values[i];
         } else
            i=(i+1)%capacity;
         s = states[i];
      }
      // A stored value of -1 looks the same as a missing key; use containsKey to tell them apart.
      return -1;
   }

   //
   // Remove the key from the list. If present, mark as deleted
   // and decrease the size of the map
   //
   public boolean remove(long key) {
      int i = hashIndex(key);
      byte s = states[i];
      // keep looking until an empty one is found
      while (s != STATE_EMPTY) {
         if ((keys[i] == key) && (s == STATE_FULL)) {
            // The slot is marked deleted rather than empty, so probes for later keys still walk
            // past it.
            states[i] = STATE_DELETED;
            deleted++;
            size--;

            // rehash(1) keeps the capacity but drops the tombstones. Example: at capacity 16, the
            // 5th deleted slot triggers it.
            if (deleted > (capacity * shrinkFactor)) {
               rehash(1);
            }
            return true;

         } else
            i=(i+1)%capacity;

         s = states[i];
      }
      return false;
   }

   //
   // Check if the key exists in the list
   //
   public boolean containsKey(long key) {
   	int i = hashIndex(key);
      byte s = states[i];
      // keep looking until an empty one is found
      while (s != STATE_EMPTY) {
         if ((keys[i] == key) && (s == STATE_FULL)) {
            return true;
         } else
         	i=(i+1)%capacity;
         s = states[i];
      }
      return false;
   }

   //
   // Rehash the hash map
   //
   private final void rehash( int factor ) {
      int oldCapacity = capacity;
      long oldKeys[] = keys;
      long oldValues[] = values;
      byte oldStates[] = states;

      // New Map Size
      capacity *= factor;
      keys = new long[capacity];
      values = new long[capacity];
      states = new byte[capacity];
      size = 0;
      deleted = 0;

      // Add in all the old entries to the new map
      for (int i = 0; i < oldCapacity; i++) {
         if (oldStates[i] == STATE_FULL)
            put(oldKeys[i], oldValues[i]);
      }
   }

   //
   // Print Hex value of a long
   //
   public static void printHex(long v) {
      // Prints all 16 hex digits, most significant first, with leading zeros.
      for (int i = 60; i >= 0; i -= 4) {
         int vi = (int) ((v >> i) & 0x0f);
         if (vi < 10)
            System.out.print((char) ('0' + vi));
         else
            System.out.print((char) ('A' + (vi - 10)));
      }
      System.out.println();
   }
   
   //
   // Dump the keys in the hashmap
   //
   public void dump() {
      for (int i = 0; i < capacity; i++) {
         if (states[i] == STATE_FULL) {
            System.out.print(values[i]+ "  ");
            printHex(keys[i]);             
         }
      }
   }
   

}
