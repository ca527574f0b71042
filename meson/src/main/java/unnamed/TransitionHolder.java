package unnamed;

import com.brivorio.meson.FastVector;

/**
 * A presenter view: presenterZoom takes the rectangle [x, y, w, h] as a FastVector, resetPresenterTools
 * resets its tools.
 */
public interface TransitionHolder {

	public boolean presenterZoom(FastVector toTransition);
	
	public boolean resetPresenterTools();

}
