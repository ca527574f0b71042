package com.brivorio.meson;

/**
A two-part key that stands, as a key, for the String <code>first + second</code>:
it is equal to an equal StringPair or String and has that String's hash code.
*/

public final class StringPair
{
	final String first;
	final String second;
	private String joined;

	StringPair(String first, String second)
	{
		this.first = first;
		this.second = second;
	}

	/** the interned concatenation **/
	public String toString()
	{
		if (joined == null) joined = (first + second).intern();
		return joined;
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public boolean equals(Object o)
	{
		return (o instanceof StringPair || o instanceof String) && toString().equals(o.toString());
	}
}
