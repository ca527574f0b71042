// Stand-in for the installer host's API (com.zerog.ia.api.pub): the host program is not rebuilt.
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;

/** The installer's variables, as an action sees them during install. */
public class InstallerProxy
{
	private final Map<String, Object> variables = new HashMap<String, Object>();

	public void setVariable(String name, Object value)
	{
		variables.put(name, value);
	}

	public Object getVariable(String name)
	{
		return variables.get(name);
	}
}
