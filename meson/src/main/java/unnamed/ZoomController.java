package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.gl.remote.MesonGLHTTPServer;

import java.awt.Rectangle;

/**
 * Animates the requested screen rectangle towards the region that changed between frames,
 * and notifies the projector when the animation has finished.
 */
public class ZoomController
{
	/**
	 * A long times 1E6f gives a float one million, turning the microsecond differences below into
	 * seconds.
	 */
	private final long ONE = 1;
	private Blackboard clock;
	private MesonGLApplet applet;
	private final boolean forced = false;

	private float maxZoom = 4;
	private float zoomThreshold = 1.2f;

	public boolean pending = false;
	public boolean settled = false;

	private int margin = 32;
	private int frameWidth;
	private int frameHeight;

	private int[] currentPixels;
	private int[] previousPixels;
	private int cols; // of block diffs
	private int rows; // of block diffs
	private boolean noChange;
	public ZoomController(MesonGLApplet applet, Blackboard clock)
	{
		this.applet = applet;
		this.clock = clock;
	}

	private int cpuCount = Runtime.getRuntime().availableProcessors();

	// these describe where we _think_ we are, as opposed to the _actual_ region at
	// request.rect
	private float targetZoom;
	private float currentZoom;

	private Rectangle startRect = new Rectangle();
	private Rectangle changeRect = new Rectangle();
	private Rectangle targetRect = new Rectangle();

	private long startTime; // in microseconds

	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int changeWidth;
	private int changeHeight;

	private boolean active;

	private int remainingFrames;
	public boolean isActive()
	{
		return active;
	}

	private boolean changed;
	private MesonGLHTTPServer.Session frameInfo;
	private final void startAnimation(RenderServer server, RenderServer.ScreenRequest request)
	{
		frameInfo = server.getRemoteClient();
		if (request.scale > 1)
		{
			targetZoom = request.scale;
			startRect.x = request.rect.x;
			startRect.y = request.rect.y;
			startRect.width = request.rect.width;
			startRect.height = request.rect.height;
		}
		else
		{
			targetZoom = request.scale;
			startRect.x = 0;
			startRect.y = 0;
			startRect.width = frameWidth;
			startRect.height = frameHeight;
		}
		// Integer.MAX_VALUE in changeRect.x marks that no change region has been recorded; animate
		// tests it.
		changeRect.x = Integer.MAX_VALUE;
		changeRect.y = Integer.MAX_VALUE;
		changeRect.width = -Integer.MAX_VALUE;
		changeRect.height = -Integer.MAX_VALUE;
		changed = false;
		startTime = clock.getTimeMicros();
		active = true;
		// tick ends the animation on its seventh call: the count goes 6, 5, down to 0.
		remainingFrames = 7;
		// maxZoom follows the request's scale, so fitTarget never zooms past it.
		maxZoom = targetZoom;
		currentZoom = maxZoom;
		settled = false;
		pending = false;
	}

	private final void tick()
	{
		if (--remainingFrames <= 0)
		{
			active = false;
			settled = false;
			ProjectorView view = applet.getProjector();
			// The projector hears of the end only with no request pending, only outside the full
			// view, and in presenter mode only when headless.
			if (!pending)
			{
				if (view != null && ((MesonApplet.presenterMode && applet.isHeadlessPresenterMode()) || !MesonApplet.presenterMode))
				{
					if (!view.isFullView())
					{
						view.onPresenterStateChanged(frameInfo);
					}
				}
			}
			pending = false;
		}
	}

	/**
	* @return true - if animation is active -- or triggered. false if the application should
	* withold writing protocol data
	*/
	public boolean update(RenderServer server, int width, int height, int[][] pixels, int cols, int rows,
			boolean changed, RenderServer.ScreenRequest request)
	{
		frameWidth = width;
		frameHeight = height;
		if (!active && !changed)
			return false;
		// An unchanged frame while active, or scale 1 with nothing pending, only counts down.
		if ((active && !changed) || (request.scale == 1 && !pending))
		{
			tick();
			return false;
		}
		if (!active && changed)
		{
			// The first changed frame only sets up; the change region comes from the next changed
			// frame.
			startAnimation(server, request);
			return true;
		}
		clock.getTimeMicros();
		// Both arrays hold one value per block, rows * cols long, row by row.
		currentPixels = pixels[0];
		previousPixels = pixels[1];
		this.cols = cols;
		this.rows = rows;
		// Once settled, the last computed region is kept.
		if (!settled)
			computeChange();
		return animate(request);
	}

	private final void computeChange()
	{
		clock.getTimeMicros();
		minX = Integer.MAX_VALUE;
		minY = Integer.MAX_VALUE;
		maxX = -Integer.MAX_VALUE;
		maxY = -Integer.MAX_VALUE;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
			{
				int idx = i * cols + j;
				if (currentPixels[idx] != previousPixels[idx])
				{
					if (j < minX)
						minX = j;
					if (j > maxX)
						maxX = j;
					if (i < minY)
						minY = i;
					if (i > maxY)
						maxY = i;
				}
			}
		// If no block differs, minX stays at MAX_VALUE, which animate treats as nothing recorded.
		noChange = minX == Integer.MAX_VALUE;
		if (!noChange)
		{
			// Block to pixels: with frameWidth 1920 and cols 60, block 10 maps to x 320.
			minX = (int) ((float) minX * frameWidth / cols);
			minY = (int) ((float) minY * frameHeight / rows);
			maxX = (int) ((float) maxX * frameWidth / cols);
			maxY = (int) ((float) maxY * frameHeight / rows);
			// The margin pads each side and is clamped to the frame.
			minX -= margin;
			if (minX < 0)
				minX = 0;
			minY -= margin;
			if (minY < 0)
				minY = 0;
			maxX += margin;
			if (maxX > frameWidth)
				maxX = frameWidth;
			maxY += margin;
			if (maxY > frameHeight)
				maxY = frameHeight;
			changeWidth = maxX - minX;
			changeHeight = maxY - minY;
		}
	}

	private final boolean animate(RenderServer.ScreenRequest request)
	{
		if (minX == Integer.MAX_VALUE && changed==false && settled==false)
		{
			/*
			No changed region has been recorded yet: finish once one second
			has passed since the animation started.
			*/
			float interpolant = clock.getTimeMicros() - startTime;
			// 500000 microseconds gives 0.5; reaching 1 ends this wait.
			interpolant /= ONE * 1E6f;
			if (interpolant > 1f)
				interpolant = 1;
			if (interpolant >= 1f)
			{
				tick();
				return active;
			}
			else
				return true;
		}
		if (settled)
		{
			targetRect.x = 0;
			targetRect.y = 0;
			targetRect.width = frameWidth;
			targetRect.height = frameHeight;
		}
		else
		{
			if (currentZoom > 1)
			{
				/*
				First setting of the change rectangle; we do not move yet.
				*/
				if (changeRect.x == Integer.MAX_VALUE)
				{
					changeRect.x = minX;
					changeRect.y = minY;
					changeRect.width = changeWidth;
					changeRect.height = changeHeight;
					this.changed = true;
					return true;
				}
				/*
				Grow the existing change rectangle to also cover the new change.
				*/
				int right = changeRect.x + changeRect.width;
				int bottom = changeRect.y + changeRect.height;
				if (minX < changeRect.x)
					changeRect.x = minX;
				if (minY < changeRect.y)
					changeRect.y = minY;
				if (maxX > right)
					right = maxX;
				changeRect.width = right - changeRect.x;
				if (maxY > bottom)
					bottom = maxY;
				changeRect.height = bottom - changeRect.y;
				this.changed = true;
				/*
				If the change still fits at the target zoom, pan to it; otherwise fit a new target.
				*/
				float maxPossibleZoom = Math.min((float) frameWidth / changeRect.width,
										(float) frameHeight / changeRect.height);
				if (maxPossibleZoom >= targetZoom)
					panTarget(request);
				else
					fitTarget(request);
			}
		}
		/*
		Interpolate from the start rectangle to the target rectangle over one second.
		*/
		float m = clock.getTimeMicros() - startTime;
		m /= ONE * 1E6f;
		if (m > 1f)
			m = 1;
		// Linear steps from startRect; m is clamped to 1 so the target is reached exactly.
		request.rect.x = startRect.x + (int) (m * (targetRect.x - startRect.x));
		request.rect.y = startRect.y + (int) (m * (targetRect.y - startRect.y));
		request.rect.width = startRect.width + (int) (m * (targetRect.width - startRect.width));
		request.rect.height = startRect.height + (int) (m * (targetRect.height - startRect.height));
		// The scale is tied to a 1920-wide output: a 960-wide rect gives 2.
		request.scale = 1920f / request.rect.width;
		if (m >= 1f)
		{
			tick();
			return active;
		}
		return true;
	}

/**
* we have stored all the change rectangle in changeRect. We need to select a target zoom and
* position. It should have a sufficient size to display the changerect and MUST NOT BE LARGER than
* the parent frame
*/
	private final void fitTarget(RenderServer.ScreenRequest request)
	{
		int horizontalBuffer = 32, verticalBuffer = 32;
		// 32 pixels of slack around the change; past the frame in either direction, the whole
		// frame is used.
		targetRect.width = changeRect.width + horizontalBuffer;
		if (targetRect.width > frameWidth)
		{
			/* we're too narrow anyway */
			targetRect.width = frameWidth;
			targetRect.height = frameHeight;
		}
		else
		{
			targetRect.height = changeRect.height + verticalBuffer;
			if (targetRect.height > frameHeight)
			{
				/* we're too short anyway */
				targetRect.width = frameWidth;
				targetRect.height = frameHeight;
			}
		}
		float maxPossibleZoom = Math.min((float) frameWidth / targetRect.width, (float) frameHeight
						/ targetRect.height);
		float zoom = maxPossibleZoom;
		if (zoom >= 1)
		{
			if (zoom < zoomThreshold)
			{ // zooming in less than the threshold is not worth it; show the whole frame.
				zoom = (float) (1);
				currentZoom = zoom;
				targetRect.width = frameWidth;
				targetRect.height = frameHeight;
				targetRect.x = 0;
				targetRect.y = 0;
			}
			else
			{
				// Reshapes the target to the frame's aspect ratio. A 1920x1080 frame with an
				// 800x300 target keeps width 800 and takes height 450.
				float aratio = (float) frameWidth / frameHeight;
				float oldratio = (float) targetRect.width / targetRect.height;
				if (oldratio >= aratio)
				{
					if (zoom > maxZoom)
						targetRect.width = (int) (frameWidth / maxZoom);
					targetRect.height = (int) (targetRect.width / aratio);
				}
				else
				{
					if (zoom > maxZoom)
						targetRect.height = (int) (frameHeight / maxZoom);
					targetRect.width = (int) (targetRect.height * aratio);
				}
			}
		}
		/*
		Centre the target rectangle on the changeRect, keeping it inside the frame.
		*/
		int cx = targetRect.width - changeRect.width;
		cx /= 2;
		targetRect.x = changeRect.x - cx;
		if (targetRect.x < 0)
			targetRect.x = 0;
		if (targetRect.x + targetRect.width > frameWidth)
			targetRect.x = frameWidth - targetRect.width;
		cx = targetRect.height - changeRect.height;
		cx /= 2;
		targetRect.y = changeRect.y - cx;
		if (targetRect.y < 0)
			targetRect.y = 0;
		if (targetRect.y + targetRect.height > frameHeight)
			targetRect.y = frameHeight - targetRect.height;
	}

	private final void panTarget(RenderServer.ScreenRequest request)
	{
		// Panning keeps the start size and only shifts the position.
		targetRect.width = startRect.width; // start moving on the same resolution scale
		targetRect.height = startRect.height;
		/*
		Pan just far enough that the change rectangle lies inside the target.
		*/
		targetRect.x = startRect.x;
		targetRect.y = startRect.y;

		// The target moves the least distance that brings the change edge inside it. The left and
		// top edges win if the change is larger.
		if (changeRect.x < targetRect.x)
			targetRect.x = changeRect.x;
		else if (changeRect.x + changeRect.width > targetRect.x + targetRect.width)
			targetRect.x = changeRect.x + changeRect.width - targetRect.width;
		if (changeRect.y < targetRect.y)
			targetRect.y = changeRect.y;
		else if (changeRect.y + changeRect.height > targetRect.y + targetRect.height)
			targetRect.y = changeRect.y + changeRect.height - targetRect.height;
	}
}
