/*
 * Plays animated screen transitions in OpenGL: it captures the back buffer into two rectangle
 * textures and draws a shader-driven quad that mixes them. startTransition asks the blackboard for
 * a directive list (shader name, timing, parameter and rectangle function names), queues a
 * Transition and sets running; renderAll then calls renderTransition for each queued transition
 * every frame. Each frame computes progress from the blackboard's microsecond clock, drops
 * finished transitions and calls reset when the queue empties or the view size changes. Shaders
 * are compiled per name and cached with the viewport size they were built for. Per-frame values
 * come from blackboard functions called with the current progress.
 */
package unnamed;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.gl.MesonGLApplet;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;

public class TransitionRenderer
{
	/**
	 * When true, both textures wrap with GL_CLAMP_TO_BORDER instead of GL_CLAMP_TO_EDGE, so
	 * samples outside the captured area take the border color rather than repeating edge pixels.
	 */
	public  static boolean clampToBorder = false;
	/**
	 * When set, startTransition starts a RedrawThread that keeps calling drawable.display(); reset
	 * asks it to stop.
	 */
	public  static boolean threaded      = false;
	/**
	 * Makes every queued transition, not only the first one, copy the back buffer into the target
	 * texture each frame.
	 */
	public  static boolean forceCopy     = false;
	private RedrawThread   redrawThread;
	    
	private Blackboard             blackboard;
	private GLAutoDrawable         drawable;
	private int                    viewWidth;
	private int                    viewHeight;
	private Hashtable              shaderCache = new Hashtable();
	private boolean                running;
	/**
	 * Set after the source snapshot is copied and left set until reset, so the source image stays
	 * frozen for the whole run.
	 */
	private boolean                texturesCaptured;
	/**
	 * Index 0 holds the frozen source snapshot and index 1 the target, which is copied again each
	 * frame; 0 in slot 0 means no textures have been generated yet.
	 */
	private int[]                  textures = new int[2];
	private int                    texWidth;
	private int                    texHeight;
	private int[]                  textureUnits = new int[] { GL2.GL_TEXTURE6, GL2.GL_TEXTURE7 };
	/**
	 * Must stay paired with textureUnits: sampler value 6 reads GL_TEXTURE6 and 7 reads
	 * GL_TEXTURE7.
	 */
	private int[]                  samplerUnits = new int[] { 6, 7 };
	
	private ShaderProgram          shader;
	private float[]                matrix  = new float[16];
	/**
	 * Rectangles are x, y, width, height with y measured from the top, which is why the shader
	 * uniforms flip them with height minus y.
	 */
	private float[]                srcRect = new float[4];
	private float[]                tgtRect = new float[4];
	/**
	 * Names of blackboard functions already reported, so each bad function is logged only once.
	 */
	public  HashSet                reportedErrors = new HashSet();
	/**
	 * "_SET" flag uniforms raised to 1 during this frame; renderTransition sets them back to 0
	 * after drawing, so a parameter a function stops returning does not stay flagged.
	 */
	public  HashSet                pendingUniforms = new HashSet();
	
	private float[]                bgColor;
	private Vector                 transitions = new Vector();
	
	private MesonGLApplet          applet;

	public TransitionRenderer(MesonGLApplet applet, Blackboard blackboard, GLAutoDrawable drawable, int viewWidth, int viewHeight)
	{
		this.applet = applet;
		this.blackboard  = blackboard;
		this.drawable    = drawable;
		this.viewWidth   = viewWidth;
		this.viewHeight  = viewHeight;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Returns the cached program only if it was built for the current view size; otherwise it
	 * compiles a new one. A failed compile caches a null shader for that size, so it is not
	 * retried on every frame.
	 */
	private final ShaderProgram loadShader(String name)
	{
		ShaderEntry e = (ShaderEntry)shaderCache.get(name);
		if(e != null && e.width == viewWidth  && e.height == viewHeight)
		{
			return e.shader;
		}
		if(e != null)
		{
			e.shader.dispose();
		}
		e = new ShaderEntry(name, viewWidth, viewHeight);
		if(e == null)
		{
			return null;
		}
		shaderCache.put(name, e);
		return e.shader;
	}

	/**
	 * params.get(0) names a blackboard function that, called with an empty string, returns the
	 * directive list. Each call appends a new Transition, so transitions can overlap.
	 */
	public boolean startTransition(FastVector params, float[] bgColor)
	{
		Transition t = new Transition();
		
		this.bgColor = bgColor;
		
		Object returnVal = params.get(0);
		String blackboardName = (String)returnVal;
		FastVector directives = (FastVector)blackboard.invoke(blackboardName, "");
		// name, duration, srcParams, tgtParams, srcRect, tgtRect
		t.name = (String)directives.get(0);
		
		System.err.println("Start transition " + t.name);
		
		// Timing is either a list [delay, duration] in seconds or a plain duration string. For
		// "2.5" the FastVector cast throws, and the catch parses a 2.5 s duration with no delay.
		try
		{
			FastVector timing = (FastVector)directives.get(1);
			t.delay = Double.parseDouble(String.valueOf(timing.get(0)));
			t.duration = Double.parseDouble(String.valueOf(timing.get(1)));
		}
		catch(Exception e)
		{
			t.duration = Double.parseDouble((String)directives.get(1));
			t.delay = 0;
		}

		// Entries 3 to 6 are optional; null means no parameter function, or the full view as the
		// rectangle.
		if(directives.size() >= 3)
		{
			t.srcParams = (String)directives.get(2);
		}
		else
		{
			t.srcParams = null;
		}
		if(directives.size() >= 4)
		{
			t.tgtParams = (String)directives.get(3);
		}
		else
		{
			t.tgtParams = null;
		}
		running = true;
		t.startTime = blackboard.getTimeMicros();
		
		if(directives.size() >= 5)
		{
			t.srcRectName = (String)directives.get(4);
		}
		else
		{
			t.srcRectName = null;
		}
		if(directives.size() >= 6)
		{
			t.tgtRectName = (String)directives.get(5);
		}
		else
		{
			t.tgtRectName = null;
		}
		
		// A new thread starts only when none has been created yet or the last one was asked to
		// stop.
		if(threaded && (redrawThread == null || redrawThread.stopped))
		{
			redrawThread = new RedrawThread();
			redrawThread.start();
		}
		
		transitions.add(t);
		
		return true;
	}
	
	/**
	 * When renderTransition removes the current entry, the next one shifts into its slot, so the
	 * index is stepped back to avoid skipping it.
	 */
	public void renderAll(int width, int height)
	{
		for(int t=0; t<transitions.size(); t++)
		{
			Transition tt = (Transition)transitions.elementAt(t);
			renderTransition(t, tt, width, height);
			if(!transitions.contains(tt))
			{
				t--;
			}
		}
	}
	
	/**
	 * ti is the queue position; it decides whether this call copies the target texture again.
	 */
	public void renderTransition(int ti, Transition t, int width, int height)
	{
		long currentTime = blackboard.getTimeMicros();
		
		GL2 gl = (GL2)drawable.getGL();
		
		if(!running) return;
		// A size change cancels every queued transition, and the next run captures at the new
		// size.
		if(running && (width != viewWidth || height != viewHeight))
		{
			reset();
			return;
		}
		
		// Example: delay 0.5 s, duration 2 s, 1.5 s elapsed gives (1.5e6 - 0.5e6) / 2e6 = 0.5.
		// Only progress above 1 ends the transition, so a frame at exactly 1 is still drawn.
		long ellapsedTime = blackboard.getTimeMicros() - t.startTime;
		if(ellapsedTime <= t.delay * 1e6)
		{
			t.progress = 0;
		}
		else
		{
			t.progress = (ellapsedTime - t.delay * 1e6) / (t.duration * 1e6);
		}
		if(t.progress > 1)
		{
			transitions.remove(t);
			if(transitions.size() == 0)
			{
				reset();
			}
			return;
		}
		
		
		// On the first frame after a reset, textures are made when missing or when the size
		// differs, and the current back buffer is frozen into texture 0.
		if(!texturesCaptured)
		{
			if(textures[0] == 0 || texWidth != width || texHeight != height)
			{
				if(textures[0] != 0)
				{
					gl.glDeleteTextures(2, textures, 0);
					GraphicMemoryTracker.instance.untrackTexture(textures[0]);
					GraphicMemoryTracker.instance.untrackTexture(textures[1]);
				}
				gl.glGenTextures(2, textures, 0);
			}
			gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
			
			gl.glActiveTexture(textureUnits[0]);
			gl.glEnable(gl.GL_TEXTURE_2D);
			gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, textures[0]);
			gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
			gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
			if(clampToBorder)
			{
				gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_BORDER);
				gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_BORDER);
			}
			else
			{
				gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
			}
			gl.glCopyTexImage2D(gl.GL_TEXTURE_RECTANGLE_ARB, 0, gl.GL_RGBA, 0, 0, width, height, 0);
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, getClass());			
			
			texturesCaptured = true;
			texWidth  = width;
			texHeight = height;
		}

		// Both units are bound again and their parameters reapplied on every frame, not only at
		// capture.
		gl.glActiveTexture(textureUnits[0]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, textures[0]);
		gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
		gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
		if(clampToBorder)
		{
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_BORDER);
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_BORDER);
		}
		else
		{
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
		}

		gl.glReadBuffer(MesonGLApplet.BACK_BUFFER);
		
		gl.glActiveTexture(textureUnits[1]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glBindTexture(gl.GL_TEXTURE_RECTANGLE_ARB, textures[1]);
		gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);
		gl.glTexParameteri(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_MIN_FILTER, gl.GL_LINEAR);
		if(clampToBorder)
		{
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_BORDER);
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_BORDER);
		}
		else
		{
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(gl.GL_TEXTURE_RECTANGLE_ARB, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
		}
		
		// Only the first transition refreshes the target. Later ones therefore reuse that capture
		// rather than a frame that already holds the earlier transition's quad.
		if(ti == 0 || forceCopy)
		{
			gl.glCopyTexImage2D(gl.GL_TEXTURE_RECTANGLE_ARB, 0, gl.GL_RGBA, 0, 0, width, height, 0);
			GraphicMemoryTracker.instance.trackTexture2D(gl, 0, width, height, 4, getClass());	
		}

		gl.glActiveTexture(textureUnits[0]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		// Pushes each unit's texture matrix and loads a vertical flip, y to height minus y, which
		// is undone by the pops at the end.
		gl.glMatrixMode(gl.GL_TEXTURE);
		gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glTranslatef(0, height, 0);
			gl.glScalef(1, -1, 1);

		gl.glActiveTexture(textureUnits[1]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glMatrixMode(gl.GL_TEXTURE);
		gl.glPushMatrix(); 
			gl.glLoadIdentity();
			gl.glTranslatef(0, height, 0);
			gl.glScalef(1, -1, 1);
		
		// Rectangles are read again each frame because their functions receive the current
		// progress.
		readRect(srcRect, t.srcRectName, t.progress, width, height);
		readRect(tgtRect, t.tgtRectName, t.progress, width, height);
		
		// Activate the shader
		shader = loadShader(t.name);
		if(shader != null)
		{
			shader.bind();
			
			
			shader.setUniform("TIME", (float)t.progress);
			shader.setUniform("bgrR", bgColor[0]);
			shader.setUniform("bgrG", bgColor[1]);
			shader.setUniform("bgrB", bgColor[2]);
	
			shader.setUniform("srcTex", samplerUnits[0]);
			shader.setUniform("tgtTex", samplerUnits[1]);
			// Turns top-origin rects into bottom-origin bounds: with height 600 and a rect at y
			// 100, height 200, Y0 is 600 - 300 = 300 and Y1 is 500.
			shader.setUniform("srcX0", srcRect[0]);
			shader.setUniform("srcY0",           height - (srcRect[1]+srcRect[3]) );
			shader.setUniform("srcX1", srcRect[0] + srcRect[2] );
			shader.setUniform("srcY1", height - srcRect[1]);
			
			shader.setUniform("tgtX0", tgtRect[0]);
			shader.setUniform("tgtY0",           height - (tgtRect[1]+tgtRect[3]) );
			shader.setUniform("tgtX1", tgtRect[0] + tgtRect[2] );
			shader.setUniform("tgtY1", height - tgtRect[1]);
			
			// Defaults that applyParams can override, for example a pair "ALPHA", 0.4 sets
			// SRC_ALPHA.
			shader.setUniform("SRC_ALPHA", 1.0f);
			shader.setUniform("TGT_ALPHA", 1.0f);
	
			applyParams(t, gl, "SRC", t.srcParams);
			applyParams(t, gl, "TGT", t.tgtParams);
			
			// A second flip on top of any _TRANSFORM makes the stack flip, transform, flip, so
			// without a transform the net matrix is identity and a transform acts in top-down
			// coordinates.
			gl.glActiveTexture(textureUnits[0]);
			gl.glEnable(gl.GL_TEXTURE_2D);
			gl.glMatrixMode(gl.GL_TEXTURE);
			gl.glTranslatef(0, height, 0);
			gl.glScalef(1, -1, 1);
			
			gl.glActiveTexture(textureUnits[1]);
			gl.glEnable(gl.GL_TEXTURE_2D);
			gl.glMatrixMode(gl.GL_TEXTURE);
			gl.glTranslatef(0, height, 0);
			gl.glScalef(1, -1, 1);
			
			// Draw the rectangle over the other side of the screen
			drawWithOrtho(gl, tgtRect[0], height - (tgtRect[1]+tgtRect[3]), tgtRect[2], tgtRect[3] );
		
			// De-activate shader
			shader.unbind();
		}
		
		// Pops run even when no shader loaded, keeping the pushes above balanced.
		gl.glActiveTexture(textureUnits[0]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glMatrixMode(gl.GL_TEXTURE);
		gl.glPopMatrix();
		
		gl.glActiveTexture(textureUnits[1]);
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glMatrixMode(gl.GL_TEXTURE);
		gl.glPopMatrix();
		
		// Clears the flags raised by applyParams so that each frame starts with every "_SET"
		// uniform at 0.
		for(Iterator i=pendingUniforms.iterator(); i.hasNext();)
		{
			String u = (String)i.next();
			shader.setUniform(u, 0);
		}
		pendingUniforms.clear();
	}
	
	/**
	 * The function, called with progress, returns alternating name and value entries; null or an
	 * empty string means none. With p "SRC", the pair "ALPHA", 0.5 sets SRC_ALPHA to 0.5 and
	 * SRC_ALPHA_SET to 1.
	 */
	private final void applyParams(Transition t, GL2 gl, String p, String funcName)
	{
		if(funcName == null) return;
		
		Object returnVal = blackboard.invoke(funcName, new Double(t.progress));
		if(returnVal != null && !(returnVal instanceof String && returnVal.equals("")))
		{
			FastVector params = (FastVector)returnVal;
			Object val = null;
			
			for(int i=0; i<params.size(); i+=2)
			{
				String name = (String)params.get(i);
				if(name.equals("_TRANSFORM"))
				{
					// The "_TRANSFORM" value is a list of six numbers applied to this side's
					// texture matrix, not a uniform.
					applyMatrix(gl, p, (FastVector)params.get(i+1));
				}
				else
				{
					try
					{
						// Values that are neither Double nor String become 0. A parse failure is
						// logged once per function, and the loop goes on with the remaining pairs.
						float d = 0;
						val = params.get(i+1);
						if(val instanceof Double)
						{
							d = (float)((Double)val).doubleValue();
						}
						else if(val instanceof String)
						{
							d = (float)Double.parseDouble((String)val);
						}
						String safUniform = p + name + "_SET";
						shader.setUniform(safUniform, 1);
						shader.setUniform(p + name, d);
						pendingUniforms.add(safUniform);
					}
					catch(Exception e)
					{
						if(!reportedErrors.contains(funcName))
						{
							System.err.println("Invalid transition numeric parameter " + val + " of " + funcName);
							reportedErrors.add(funcName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts from the full view, then overwrites entries in order from the function's result, so a
	 * two-element result moves only x and y. Values written before a failure are kept.
	 */
	private final void readRect(float[] rect, String rectFuncName, double progress, int width, int height)
	{
		rect[0] =  0;
		rect[1] =  0;
		rect[2] =  width;
		rect[3] =  height;
		
		if(rectFuncName == null) return;
		Object rectVal = null;
		try
		{
			FastVector pt = (FastVector)blackboard.invoke(rectFuncName, new Double(progress));
			for(int i=0; i<pt.size(); i++)
			{
				rectVal = pt.get(i);
				if(rectVal instanceof Double)
				{
					rect[i] = (float)((Double)rectVal).doubleValue();
				}
				else if(rectVal instanceof String)
				{
					rect[i] = (float)Double.parseDouble((String)rectVal);
				}
				
			}
		}
		catch(Exception e)
		{
			if(!reportedErrors.contains(rectFuncName))
			{
				System.err.println("Invalid screen rectangle parameter " + rectVal + " of " + rectFuncName);
				reportedErrors.add(rectFuncName);
			}
		}
	}
	
	/**
	 * Missing, non-numeric or unparsable entries yield 0 instead of throwing.
	 */
	private final float toFloat(FastVector v, int offset)
	{
		try
		{
			float d = 0;
			Object o = v.get(offset);
			if(o instanceof Double)
			{
				d = (float)((Double)o).doubleValue();
			}
			else if(o instanceof String)
			{
				d = Float.parseFloat((String)o);
			}
			else
			{
				return 0;
			}
			return d;
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * Puts a, b, c, d, tx, ty into a column-major 4x4, giving x' = a·x + c·y + tx and y' = b·x +
	 * d·y + ty; [1,0,0,1,0,0] is identity. Any prefix other than "SRC" goes to the target unit.
	 */
	private final void applyMatrix(GL2 gl, String p, FastVector v)
	{
		Arrays.fill(matrix, 0);
		
		matrix[0] = toFloat(v, 0);
		matrix[1] = toFloat(v, 1);
		matrix[4] = toFloat(v, 2);
		matrix[5] = toFloat(v, 3);
		matrix[12] = toFloat(v, 4);
		matrix[13] = toFloat(v, 5);
		matrix[10] = 1;
		matrix[15] = 1;
		
		if(p.equals("SRC"))
			gl.glActiveTexture(textureUnits[0]);
		else
			gl.glActiveTexture(textureUnits[1]);
		
		gl.glEnable(gl.GL_TEXTURE_2D);
		gl.glMatrixMode(gl.GL_TEXTURE);
		gl.glMultMatrixf(matrix, 0);
	}
	
	private final void drawWithOrtho(GL2 gl, float x, float y, float width, float height)
	{
		gl.glShadeModel(gl.GL_FLAT);
		
		gl.glColorMask(true, true, true, true);
	  
		// Save the projection Matrix
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// The projection maps pixels to the whole view, and near 1 and far 10 keep the quad at z =
		// -5 inside the clip volume.
		gl.glOrtho(0,viewWidth, 0, viewHeight ,1, 10);
		
		// Save the Modelview Matrix
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		
		// Don't use depth testing
		gl.glDisable(GL2.GL_DEPTH_TEST);
		
		// Don't write to the depth buffer
		gl.glDepthMask(false);
		
		// Depth testing and depth writes are enabled again afterwards whatever their earlier
		// state.
		drawQuad(gl, x, y, width, height);
		
		// Restore the Projection Matrix
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		
		// Restore the Modelview Matrix
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		
		// Restore depth testing
		gl.glEnable(GL2.GL_DEPTH_TEST);
		
		// Restore writing to the Depth Buffer
		gl.glDepthMask(true);
		
		gl.glShadeModel(gl.GL_SMOOTH);
	}
	
	
	public void drawQuad(GL2 gl, float x, float y, float width, float height)
	{
		// Corners run counter-clockwise from (x, y) in bottom-origin view coordinates.
		gl.glBegin(gl.GL_QUADS);
		  gl.glVertex4f(x, y, -5, 1);
		  gl.glVertex4f(x + width, y, -5,1);
		  gl.glVertex4f(x + width, y + height, -5, 1);
		  gl.glVertex4f(x, y + height, -5, 1);
		gl.glEnd();
	}
	
	/**
	 * Leaves the texture names allocated, so the next run reuses them when the size matches;
	 * shaders and the snapshot are reloaded on the next frame.
	 */
	public void reset()
	{
		running = false;
		texturesCaptured = false;
		shader = null;
		transitions.clear();
		
		if(threaded)
		{
			redrawThread.requestStop();
		}
	}
	
	/**
	 * delay and duration are seconds, startTime is blackboard microseconds, and progress is the
	 * derived 0-to-1 fraction.
	 */
	class Transition
	{
		public long   startTime;
		public double progress;
		public String name;
		public double delay;
		public double duration;
		public String srcParams;
		public String tgtParams;
		public String srcRectName;
		public String tgtRectName;
	}
	
	class RedrawThread extends Thread
	{
		/**
		 * Volatile so that a stop requested from the render side is seen by the loop in run.
		 */
		public volatile boolean stopped = false;
		
		public synchronized void waitForFrame()
		{
			try{ wait(); } catch(InterruptedException e) {};
		}
		
		public synchronized void signalFrame()
		{
			notifyAll();
		}
		
		public void requestStop()
		{
			stopped = true;
		}
		
		@Override
		public void run()
		{
			while(!stopped)
			{
				try
				{
					// Sleeps 10 ms between display requests; an interrupt only skips that one
					// redraw.
					Thread.sleep(10);
					drawable.display();
				}
				catch(InterruptedException e) {};
			}
		}
	}
	
	/**
	 * Holds one compiled program together with the view size it was built for, so loadShader can
	 * tell when a rebuild is needed.
	 */
	class ShaderEntry
	{
		public ShaderProgram shader;
		public int           width;
		public int           height;
		
		public ShaderEntry(String name, int w, int h)
		{
			width = w;
			height= h;
			shader = new ShaderProgram(drawable);
			// Text starting with "#" or "//" is treated as GLSL source; anything else loads
			// shaders/<name>.glsl relative to the working directory.
			if(name.startsWith("#") || name.startsWith("//"))
			{
				// "name" is shader source code.
				shader.setSource(name);
			}
			else
			{
				// Otherwise, interpret "name" as a file prefix.
				String shaderFile = "shaders" + File.separator + name + ".glsl";
				shader.load(shaderFile);
			}
			// The view size is compiled in as float defines, e.g. "#define VIEWPORT_WIDTH 800.0",
			// which ties each cache entry to one size.
			shader.addDefine("#define VIEWPORT_WIDTH " + ((float)w));
			shader.addDefine("#define VIEWPORT_HEIGHT " + ((float)h));
			if(shader.compile())
			{
				shader.unbind();
			}
			else
			{
				// A null shader here makes renderTransition skip drawing for this transition.
				shader = null;
			}
		}
	}
}
