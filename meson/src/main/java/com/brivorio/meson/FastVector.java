package com.brivorio.meson;

/**
The script's list type and a general growable list of Objects.
*/

public class FastVector
{
	private Object[] data;
	private int count;
	private int increment;

	/** increment 0 doubles the capacity when the list grows **/
	public FastVector(int initialCapacity, int increment)
	{
		data = new Object[Math.max(initialCapacity, 1)];
		this.increment = increment;
	}

	public void add(Object o)
	{
		if (count == data.length)
		{
			Object[] bigger = new Object[data.length + (increment > 0 ? increment : data.length)];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
		data[count++] = o;
	}

	/** throws ArrayIndexOutOfBoundsException outside 0..size()-1 **/
	public Object get(int index)
	{
		if (index >= count) throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public int size()
	{
		return count;
	}

	public void clear()
	{
		java.util.Arrays.fill(data, 0, count, null);
		count = 0;
	}

	/** removes one element; the later elements move down by one **/
	public void remove(int index)
	{
		if (index < 0 || index >= count) throw new ArrayIndexOutOfBoundsException(index);
		System.arraycopy(data, index + 1, data, index, count - index - 1);
		data[--count] = null;
	}

	public int indexOf(Object o)
	{
		for (int i = 0; i < count; i++)
			if (o == null ? data[i] == null : o.equals(data[i])) return i;
		return -1;
	}

	public String toString()
	{
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < count; i++)
			s.append(i == 0 ? "" : ", ").append(data[i]);
		return s.append(']').toString();
	}
}
