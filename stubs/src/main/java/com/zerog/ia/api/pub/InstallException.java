// Stand-in for the installer host's API (com.zerog.ia.api.pub): the host program is not rebuilt.
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
	public InstallException(String message)
	{
		super(message);
	}
}
