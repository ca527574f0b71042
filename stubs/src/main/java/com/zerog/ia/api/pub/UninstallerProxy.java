// Stand-in for the installer host's API (com.zerog.ia.api.pub): the host program is not rebuilt.
package com.zerog.ia.api.pub;

/** What an action sees during uninstall; the project's action uses none of its members. */
public class UninstallerProxy
{
}
