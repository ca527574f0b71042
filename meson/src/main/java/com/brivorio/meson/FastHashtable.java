package com.brivorio.meson;

/**
The script's dictionary type and an Object to Object table with a cursor walk:
<code>for (long c = t.iterator(); c != -1; c = t.advance(c)) t.getKey(c) ...</code>
A String key and an equal StringPair key find the same entry.
*/

public class FastHashtable
{
	private static final class Entry
	{
		Object key;
		Object value;
		Entry next;
	}

	private Entry[] table;
	private int count;

	/** buckets is the initial size; the table grows as it fills **/
	public FastHashtable(int buckets)
	{
		table = new Entry[Math.max(buckets, 1)];
	}

	private static boolean same(Object a, Object b)
	{
		return a.equals(b) || b.equals(a);
	}

	private int bucket(Object key, int length)
	{
		return (key.hashCode() & 0x7fffffff) % length;
	}

	private Entry find(Object key)
	{
		for (Entry e = table[bucket(key, table.length)]; e != null; e = e.next)
			if (same(e.key, key)) return e;
		return null;
	}

	public Object get(Object key)
	{
		Entry e = find(key);
		return e == null ? null : e.value;
	}

	public void put(Object key, Object value)
	{
		Entry e = find(key);
		if (e != null)
		{
			e.value = value;
			return;
		}
		if (count >= table.length - (table.length >> 2)) grow();
		e = new Entry();
		e.key = key;
		e.value = value;
		int b = bucket(key, table.length);
		e.next = table[b];
		table[b] = e;
		count++;
	}

	private void grow()
	{
		Entry[] old = table;
		table = new Entry[old.length * 2 + 1];
		for (Entry chain : old)
			while (chain != null)
			{
				Entry next = chain.next;
				int b = bucket(chain.key, table.length);
				chain.next = table[b];
				table[b] = chain;
				chain = next;
			}
	}

	public void remove(Object key)
	{
		int b = bucket(key, table.length);
		for (Entry e = table[b], prev = null; e != null; prev = e, e = e.next)
			if (same(e.key, key))
			{
				if (prev == null) table[b] = e.next;
				else prev.next = e.next;
				count--;
				return;
			}
	}

	public int size()
	{
		return count;
	}

	public void clear()
	{
		java.util.Arrays.fill(table, null);
		count = 0;
	}

	/** a cursor is the bucket in the high 32 bits and the place in its chain in the low ones **/
	private Entry at(long cursor)
	{
		Entry e = table[(int)(cursor >>> 32)];
		for (int i = (int)cursor; i > 0; i--) e = e.next;
		return e;
	}

	private long firstFrom(int bucket)
	{
		for (int b = bucket; b < table.length; b++)
			if (table[b] != null) return (long)b << 32;
		return -1;
	}

	/** the cursor of the first entry, or -1 when the table is empty **/
	public long iterator()
	{
		return firstFrom(0);
	}

	/** the cursor after the given one, or -1 at the end **/
	public long advance(long cursor)
	{
		if (at(cursor).next != null) return cursor + 1;
		return firstFrom((int)(cursor >>> 32) + 1);
	}

	public Object getKey(long cursor)
	{
		return at(cursor).key;
	}

	public Object getValue(long cursor)
	{
		return at(cursor).value;
	}

	public StringPair newStringPair(String a, String b)
	{
		return new StringPair(a, b);
	}
}
