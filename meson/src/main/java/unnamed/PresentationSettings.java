/*
 * Declares the operations a presentation settings object must offer. Most are setters taking
 * booleans, ints, floats, strings or a FastVector; clearTextureCache takes no argument. The
 * interface holds no state or logic, and each implementing class decides how the values take
 * effect.
 */
package unnamed;

import com.brivorio.meson.FastVector;

public interface PresentationSettings {

	 public void setFSAA(int fsaa);
     public void setEnableShader(boolean b);
     public void setHeadlessPresenterMode(boolean b);
     public void setUseSecondaryMonitor(boolean b);
     public void setAsync(boolean b);
     public void setEnableFloorReflection(boolean b);
     public void setEnableReflectionBlur(boolean b);
     /**
      * The floor reflection colour can be given either as a float array or as a string.
      */
     public void setFloorReflectionColor(float color[]);
     public void setFloorReflectionColor(String color);
     public void setFloorReflectionFadeRange(float near, float far);
     public void setEnableGlow(boolean b);
     public void setGlow(FastVector conf);
     public void setTouchFeedback(String touchFeedback);
     public void setPresentationAutoHideDelay(int delay);
     public void clearTextureCache();
     public void setEmulateHD(boolean b);
	 public void enablePresentationTools(boolean b);
	 public void enableWhiteboard(boolean b);
	 public void forcePresentationTools(boolean b);
     public void enableTextureReuse(boolean b);
     
}
