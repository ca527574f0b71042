package unnamed;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.apple.mrj.MRJQuitHandler;

import java.io.File;
import java.util.Vector;

/**
 * Handles open and quit requests. The open file paths will be added to the vector.
 */
public class AppEventHandler implements MRJQuitHandler, MRJOpenDocumentHandler {

	public Vector openFiles;

	/**
	 * The caller's vector itself is kept and appended to. Both handlers are registered as soon as
	 * this is constructed.
	 */
	public AppEventHandler(Vector openFileList) {
		openFiles = openFileList;
		MRJApplicationUtils.registerOpenDocumentHandler(this);
		MRJApplicationUtils.registerQuitHandler(this);
	}
 
	/**
	 * Exits the VM with status 0 at once.
	 */
	public void handleQuit() {
		System.exit(0);
	}
 
	public void handleOpenFile(File openFile) {
	    try {
			// A path that cannot be made canonical is only logged, and the file is not added.
			openFiles.addElement(openFile.getCanonicalPath());
	    } catch (Exception mue) {
			mue.printStackTrace();
	    }   
	}

}
