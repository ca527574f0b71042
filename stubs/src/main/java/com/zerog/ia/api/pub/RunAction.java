// Example for the installer host stand-in: does the host's part and no more.
package com.zerog.ia.api.pub;

/**
Loads a custom code action by class name, runs its install step with a new proxy and prints
the installer variable given: <code>RunAction CheckVOSK VOSK</code>.
*/
public class RunAction
{
	public static void main(String[] args) throws Exception
	{
		CustomCodeAction action = (CustomCodeAction)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		InstallerProxy proxy = new InstallerProxy();
		action.install(proxy);
		System.out.println(args[1] + "=" + proxy.getVariable(args[1]));
	}
}
