/*
 * Growable stack of long values backed by an array: push doubles the array when it is full, pop
 * and clear only move size, and get, contains, indexOf and removeValue look only at the first size
 * entries, in push order.
 */
package unnamed;

public class LongStack 
{

    //
    // store values in a dynamic array
    public long[] data;

    public int size;

    public LongStack() 
    {
        this(512);
    }

    public LongStack( int size )
    {
        data = new long[size];
        this.size = 0;
    }

    public void push( long val )
    {
        // Full means size equals the array length; the new array is twice size, so 512 becomes
        // 1024.
        if( size == data.length )
        {
           // need to grow the array
           long[] temp = new long[(size<<1)];
           System.arraycopy( data, 0, temp, 0, size );
           data = temp;
           temp = null;
        }

        data[size++] = val;
    }

   // same as push
    public void add( long val )
    {
         push(val);
    }


    public long pop( )
    {
        return data[--size];
    }

    public int size()
    {
        return size;
    }

    public long get( int index )
    {
        if( index >= size )      
            throw new ArrayIndexOutOfBoundsException();

        return data[index];
    }

    public void clear()
    {
        size=0;
    }

    /**
     * Only the first match is removed, and later entries keep their order; a missing value leaves
     * the stack unchanged.
     */
    public void removeValue( long val )
    {
      for( int i=0; i<size; i++ )
      {
         if( data[i] == val ) // if this is the matching value
         {
            // pull all the later items down one place
            System.arraycopy( data, i+1, data, i, (size-i-1) );
            size--;
            return;
         }
      }
    }

    public boolean contains( long val )
    {
      for( int i=0; i<size; i++ )
      {
         if( data[i] == val ) return true;
      }
      return false;
    }

    public int indexOf( long val )
    {
        for( int i=0; i<size; i++ )
        {
            if( data[i] == val ) return i;
        }
        return -1;
    }

}
