package com.brivorio.master.runtime;

/**
 * A light of a scene: a directional light (dirX/Y/Z is the way the light travels) or, when not
 * directional, an ambient level. Filled by the script engine; sequences turn and fade it. The GL
 * renderer's shadow-casting lights are the directional ones.
 */
public class LightRuntime {

	public boolean enabled = true;
	public boolean directional = true;
	public float dirX, dirY, dirZ = -1.0f;
	public float intensity = 1.0f;
	public float alpha = 1.0f;

	private float orientX, orientY;
	private float fullIntensity = Float.NaN;

	/**
	 * Turns the light: x tilts it down (degrees), y turns it around the vertical axis (degrees).
	 */
	public void setOrientation(float x, float y) {
		orientX = x;
		orientY = y;
		double tilt = Math.toRadians(x), turn = Math.toRadians(y);
		dirX = (float) (Math.sin(turn) * Math.cos(tilt));
		dirY = (float) -Math.sin(tilt);
		dirZ = (float) (-Math.cos(turn) * Math.cos(tilt));
	}

	public boolean matchesOrientation(float x, float y) {
		return orientX == x && orientY == y;
	}

	/** Fades the light: the intensity is the one it had before the first fade, times alpha. */
	public void setAlpha(float alpha) {
		if (Float.isNaN(fullIntensity))
			fullIntensity = intensity;
		this.alpha = alpha;
		intensity = fullIntensity * alpha;
	}
}
