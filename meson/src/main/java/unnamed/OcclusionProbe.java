/*
 * Samples the back buffer's depth on a 60 by 34 grid to mark cells where geometry was drawn and
 * that no registered screen rectangle covers, and turns two-finger pinch gestures into a desired
 * 3D view scale and center on the blackboard. Rectangles live in a static list shared by every
 * instance: callers clear and add them, and sample tests each grid point against them. sample
 * notes whether the grid differs from the last pattern seen; packSamples hands out the grid as
 * bits and clears that note. Only one instance at a time drives zoom, through a static owner
 * claim.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.media.opengl.GL2;

public class OcclusionProbe {
	private static boolean debug = false;

	public boolean useHalfFov = false;

	private static float margin = 0.025f;
	private int gridWidth = 60;
	private int gridHeight = 34;

	private float rowBuffer[];
	private byte sampleMap[];
	private byte previousSamples[];
	private int sampleIndices[];
	private long lastSampleTime;
	private boolean active;
	private boolean changed;

	private double zoomStartDistance;
	private double zoomCenterX;
	private double zoomCenterY;
	private double initialScale;
	private double viewCenterX;
	private double viewCenterY;
	private double minFov;
	private double maxFov;
	private double degToRad = Math.PI / 180.0;

	private static Vector rects = new Vector();
	/**
	 * Instance currently allowed to zoom; the claim lapses once ownerTime is more than
	 * ownerTimeoutMs (500 ms) old.
	 */
	private static OcclusionProbe owner;
	private static long ownerTime;
	private static long ownerTimeoutMs = 500;

	public static void clearRects() {
		rects.clear();
	}

	public static void addRect(float minX, float minY, float maxX, float maxY) {
		// A rectangle is dropped only when both sides are under 0.05; a 0.01 by 0.3 strip is kept.
		if (maxX - minX < 2 * margin && maxY - minY < 2 * margin) {
			return;
		}

		if (!MesonApplet.disableScreenRects)
			rects.add(new ScreenRect(minX - margin, minY - margin, maxX + margin, maxY + margin));
	}

	public static boolean isPointOccluded(float x, float y) {
		for (int i = 0; i < rects.size(); i++) {
			ScreenRect rect = (ScreenRect)rects.elementAt(i);
			if (x >= rect.minX && x <= rect.maxX && y >= rect.minY && y <= rect.maxY) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Marks the probe active on every call but reads pixels at most once per 250 ms. Grid arrays
	 * are reallocated whenever the viewport width changes, which also forgets the previous
	 * pattern.
	 */
	public void sample(Blackboard blackboard, GL2 gl, int viewportWidth, int viewportHeight, RenderServer.ScreenRequest viewportState) {
		active = true;

		if (System.currentTimeMillis() - lastSampleTime < 250) {
			return;
		}

		if (rowBuffer == null || viewportWidth != rowBuffer.length) {
			rowBuffer = new float[viewportWidth];
			sampleMap = new byte[gridWidth * gridHeight];
			previousSamples = new byte[gridWidth * gridHeight];
			sampleIndices = new int[gridWidth * gridHeight];
		}

		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);

		float offsetX = 0, offsetY = 0, sizeX = 1, sizeY = 1;

		// Above scale 1 only the requested rect is sampled, as fractions of the viewport;
		// otherwise the whole viewport is.
		if (viewportState.scale > 1) {
			offsetX = ((float)viewportState.rect.x / viewportWidth);
			offsetY = ((float)viewportState.rect.y / viewportHeight);
			sizeX = ((float)viewportState.rect.width / viewportWidth);
			sizeY = ((float)viewportState.rect.height / viewportHeight);
		}

		float sampleStepX = sizeX / gridWidth;
		float sampleStepY = sizeY / gridHeight;

		int index = 0;
		// GL rows count from the bottom, so y walks down from half a step below the top and 1 - y
		// gives the top-down coordinate the rectangles use; full screen, the step is about 0.0294
		// and the first row sits near 0.985.
		float y = 1f - offsetY - (sampleStepY / 2);

		// Read one depth row per grid line; a cell is set where geometry was drawn and no screen rect covers it
		while (y >= 1.0 - (offsetY + sizeY)) {
			gl.glReadPixels(0, (int)(y * (float)viewportHeight),
				viewportWidth, 1,
				GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, FloatBuffer.wrap(rowBuffer));

			for (float x = offsetX + (sampleStepX / 2); x < offsetX + sizeX; x += sampleStepX) {
				// Any depth other than 1.0 counts as drawn; with a 1200 pixel wide viewport the
				// first column reads pixel (int)(1/120 * 1200) = 10.
				if (rowBuffer[(int)(x * viewportWidth)] != 1.0 && !isPointOccluded(x, 1 - y))
					sampleMap[index++] = 1;
				else
					sampleMap[index++] = 0;
			}

			y -= sampleStepY;
		}

		// Once changed is set, comparison stops and previousSamples stays frozen until packSamples
		// clears the flag, so the next pass compares against the pattern from before that change.
		if (!changed) {
			for (int i = 0; i < index; i++) {
				if (sampleMap[i] != previousSamples[i])
					changed = true;

				previousSamples[i] = sampleMap[i];
			}
		}

		lastSampleTime = System.currentTimeMillis();
	}

	public void deactivate() {
		active = false;
	}

	public void clearSamples() {
		if (previousSamples != null)
			Arrays.fill(previousSamples, (byte)0);
	}

	public boolean isActive() {
		return active;
	}

	public boolean isOcclusionChanged() {
		if (!active)
			return false;
		return changed;
	}

	public int getGridWidth() {
		return gridWidth;
	}

	public int getGridHeight() {
		return gridHeight;
	}

	// One bit per grid cell, lowest bit first
	public byte[] packSamples() {
		int size = sampleMap.length / 8;

		if (sampleMap.length % 8 != 0) {
			size++;
		}

		byte packSamples[] = new byte[size];

		for (int i = 0; i < sampleMap.length; i++) {
			if (sampleMap[i] == 1) {
				packSamples[i >> 3] |= (1 << (i & 7));
			}
		}

		changed = false;
		return packSamples;
	}

	public void updateZoom(Blackboard blackboard, boolean start, float x1, float y1, float x2, float y2) {
		// An owner idle for over 500 ms loses its claim; while a claim is live, calls from other
		// instances are ignored.
		if (owner != null && System.currentTimeMillis() - ownerTime > ownerTimeoutMs) {
			owner = null;
		}

		if (owner != null && this != owner) {
			return;
		}
		owner = this;
		ownerTime = System.currentTimeMillis();

		// A start call only records finger distance, midpoint and the current view values; later
		// calls scale against them.
		if (start) {
			zoomStartDistance = Math.sqrt((x1 - x2) * (x1 - x2) +(y1 - y2) * (y1 - y2));
			zoomCenterX = (x1 + x2) / 2;
			zoomCenterY = (y1 + y2) / 2;

			initialScale = ((Double)blackboard.getGlobal("View.3d.scale", Double.class)).doubleValue();
			viewCenterX = ((Double)blackboard.getGlobal("View.3d.cx", Double.class)).doubleValue();
			viewCenterY = ((Double)blackboard.getGlobal("View.3d.cy", Double.class)).doubleValue();
			minFov = ((Double)blackboard.getGlobal("View.3d.minFOV", Double.class)).doubleValue();
			maxFov = ((Double)blackboard.getGlobal("View.3d.maxFOV", Double.class)).doubleValue();

			if (debug) {
				System.out.println("Zoom3D started initScale=" + initialScale + " minFOV=" + minFov + " maxFOV=" + maxFov);
			}

		} else {
			double currentDistance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
			// Scale follows the finger spread: doubling the distance doubles the start scale.
			double currentScale = (currentDistance / zoomStartDistance) * initialScale;

			// Field of view in degrees, from scale = 0.5 / tan(fov / 2): scale 0.866 gives about
			// 60 degrees.
			double fov = (2 / degToRad) * Math.atan(0.5 / currentScale);

			// Going past an FOV limit clamps the scale to that limit's scale; with useHalfFov the
			// lower limit is half of minFOV.
			if (useHalfFov) {
				if (fov < minFov / 2.0) {
					currentScale = 0.5 / Math.tan(minFov / 2.0 * degToRad / 2);
				}
			} else {
				if (fov < minFov) {
					currentScale = 0.5 / Math.tan(minFov * degToRad / 2);
				}
			}

			if (fov > maxFov) {
				currentScale = 0.5 / Math.tan(maxFov * degToRad / 2);
			}

			// The start midpoint is scaled about the view center, and the center is shifted so
			// that point follows the current finger midpoint.
			double currentX = viewCenterX + (zoomCenterX - viewCenterX) * currentScale / initialScale;
			double currentY = viewCenterY + (zoomCenterY - viewCenterY) * currentScale / initialScale;

			double cx = viewCenterX - (currentX - (x1 + x2) / 2.0);
			double cy = viewCenterY - (currentY - (y1 + y2) / 2.0);

			blackboard.setGlobal("View.3d.desiredScale", new Double(currentScale));
			blackboard.setGlobal("View.3d.desiredCx", new Double(cx));
			blackboard.setGlobal("View.3d.desiredCy", new Double(cy));

			if (currentScale > initialScale) {
				blackboard.setGlobal("Scene.3d.mode", "_MOVE");
			} else {
				blackboard.setGlobal("Scene.3d.mode", "_ROTATE");
			}

			if (debug) {
				System.out.println("Zoom3D currentScale=" + currentScale + " fov=" + fov + " minFOV=" + minFov);
			}
		}
	}

	public void resetZoom(Blackboard blackboard) {
		// Resets to the scale that shows maxFOV, centered at 0.5, 0.5, in rotate mode.
		double desiredScale = ((Double)blackboard.getGlobal("View.3d.maxFOV", Double.class)).doubleValue();
		desiredScale = 0.5 / Math.tan(desiredScale * degToRad / 2);

		blackboard.setGlobal("View.3d.desiredScale", new Double(desiredScale));
		blackboard.setGlobal("View.3d.desiredCx", new Double(0.5));
		blackboard.setGlobal("View.3d.desiredCy", new Double(0.5));
		blackboard.setGlobal("Scene.3d.mode", "_ROTATE");
	}

	private static class ScreenRect {
		public ScreenRect(float minX, float minY, float maxX, float maxY) {
			super();
			this.minX = minX;
			this.minY = minY;
			this.maxX = maxX;
			this.maxY = maxY;
		}
		public float minX, minY;
		public float maxX, maxY;
	}
}
