package unnamed;

public class IntStack 
{

    //
    // store values in a dynamic array
    public int[] data;

    public int size;

    public IntStack next;

    public IntStack() 
    {
        this(128);
    }

    public IntStack( int size )
    {
        data = new int[size];
        this.size = 0;
    }

    public void push( int val )
    {
        // Capacity doubles when full, e.g. 128 to 256, and the existing values are copied.
        if( size == data.length )
        {
           // need to grow the array
           int[] temp = new int[(data.length<<1)];
           System.arraycopy( data, 0, temp, 0, size );
           data = temp;
           temp = null;
        }
      
        data[size++] = val;
    }

    // same as push
    public void add(int val)
    {
        push(val);
    }

    public int pop( )
    {
        // Popping an empty stack throws ArrayIndexOutOfBoundsException.
        return data[--size];
    }

    public int get( int index )
    {
        // A negative index is not checked here, but the array access still throws.
        if( index >= size )      
            throw new ArrayIndexOutOfBoundsException();

        return data[index];
    }

    public void clear()
    {
        // Only the count is reset; the old values stay in data.
        size=0;
    }

    //  Removes the first item matching 'val' from this stack.
    public boolean removeValue( int val )
    {
      // Only the first match is removed, and the order of the remaining items is kept.
      for( int i=0; i<size; i++ )
      {
         if( data[i] == val ) // if this is the matching value
         {
            // pull all the later items down one place
            System.arraycopy( data, i+1, data, i, (size-i-1) );
            size--;
            return true; // return (removed 1 item)
         }
      }
      return false; // didn't remove an item
    }

    public boolean contains( int val )
    {
      for( int i=0; i<size; i++ )
      {
         if( data[i] == val ) return true;
      }
      return false;
    }

    public int indexOf( int val )
    {
         for (int i = 0; i < size; i++)
         {
            if (data[i] == val) return i;
         }
         return -1;
     }

    //  returns a copy of the stack as an int array
    public int[] toArray()
    {
      int[] temp = new int[size];
      System.arraycopy( data, 0, temp, 0, size );
      return temp;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        for(  int i=0; i<size; i++ )
        {
            sb.append( Integer.toString(data[i]) );
            if( i < (size-1) ) sb.append( " " );
        }
        return sb.toString();
    }
}
