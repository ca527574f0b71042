// Stand-in for the installer host's API (com.zerog.ia.api.pub): the host program is not rebuilt.
// Only the members the project's installer action uses.
package com.zerog.ia.api.pub;

/** A custom step that the installer runs on install and on uninstall. */
public abstract class CustomCodeAction
{
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
