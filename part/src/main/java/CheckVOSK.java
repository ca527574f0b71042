import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class CheckVOSK
    extends CustomCodeAction
{

    public void install(InstallerProxy ip)
        throws InstallException
    {
        // Copies the VOSK environment variable into the installer variable VOSK; when unset,
        // getenv returns null, which is passed on unchanged.
        ip.setVariable("VOSK",System.getenv("VOSK"));

    }

    /**
     * Nothing to undo here, since install only sets a variable.
     */
    public void uninstall(UninstallerProxy up)
        throws InstallException
    {

    }

    public String getInstallStatusMessage() {
        //This text is shown in the status area of the install progress window.
        return "";
    }

    public String getUninstallStatusMessage() {
        //This text is shown in the status area of the uninstall progress window.
        return "";
    }

}
