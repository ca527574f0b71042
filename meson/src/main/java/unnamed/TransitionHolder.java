package unnamed;

import com.brivorio.meson.FastVector;

/**
 * Receives transitions passed as a FastVector and reports readiness through isReady.
 */
public interface TransitionHolder {

	public boolean acceptsTransition(FastVector toTransition);
	
	public boolean isReady();

}
