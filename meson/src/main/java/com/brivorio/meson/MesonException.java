package com.brivorio.meson;

/**
The checked exception of the script layer, with an optional nested cause.
*/

public class MesonException extends Exception
{
	public Throwable nested;

	public MesonException(String message)
	{
		super(message);
	}

	public MesonException(String message, Throwable nested)
	{
		super(message, nested);
		this.nested = nested;
	}
}
