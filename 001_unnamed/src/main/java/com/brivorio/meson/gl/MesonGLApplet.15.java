package com.brivorio.meson.gl;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;
import unnamed.Displayable;
import unnamed.FrameBufferObject;
import unnamed.GlowEffect;
import unnamed.DitheredLightMap;
import unnamed.GraphicMemoryTracker;
import unnamed.GpuTimer;
import unnamed.ImageLoadWaiter;
import unnamed.PresentationSettings;
import unnamed.RenderBatch;
import unnamed.SceneRenderable;
import unnamed.ShaderProgram;
import unnamed.TransitionRenderer;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener,
  RasterGLHook, Displayable, TransitionTarget
{
  private static String	      cachedRendererName = null;
  private static boolean      initialized        = false;

  private static FrameBufferObject renderState;

  private static boolean freezeMode  = false;
  private static int     frameCounter;

  private static float   memoryScale  = 0;
  private static float   currentPassTime, lightBlend;

  private Vector		      pendingRasters = new Vector();
  private Vector                      deferredEvents = new Vector();
  private static boolean              deferredMode   = false;

  private static boolean   autoRefresh = true;
  private    int[]         viewport    = new int[1];

  // ------------------------ Shader Options ----------------------------
  private static boolean debugMode     = false;
  private static float   ambientLevel  = .2f;
  private        float   alphaLevel;

  private static boolean frameReady   = true;

  public ShaderProgram  glslShader;
  private StringPair    fragmentShaderPair, alphaShaderPair, blurShaderPair;

  private boolean gammaPending = false;

  // --------------------------------------------------------------------
  // ------------------------ Whiteboard Interface ----------------------
  private MesonGLWhiteboard whiteboard;

  private GLContext          glContext;

  private static int firstShadowIndex;

  // --------------------------------------------------------------------
  // ------------------------- Floor Mesh -------------------------------

  private int                floorTileSteps[] = { 100, 10, 5, 1 };
  private TransitionRenderer floorMesh;

  public static boolean REFLECTION_BLUR      = true;
  public static boolean REFLECTION_BLUR_ONLY = false;

  private float                 floorSize        = 2.5f;
  private GlowEffect            blurEffect;
  private DitheredLightMap      postProcessor;
  private boolean               floorEnabled;
  private float colorTable[]= {.3f,1.0f, 1.0f,1.0f, .5f,.5f, .3f,.3f};

  public  int			drawCount;
  public  float			floorColor[]    = { 0, 0, 0, .2f };
  public  boolean 		isAti;
  public  boolean		fastShadowRequested = false;

  // ---------------------------------------------------------------------
  //            		   External Options
  // ---------------------------------------------------------------------
  //
  // Floor Settings
  //
  // ---------------------------------------------------------------------

  public boolean  	floorTextured   		= false;
  public String		floorTexturePath	= null;
  
  public int		floorRepeat		= 2;
  public float		floorAttenuationValue	= .2f;
  public float		floorTextureBrightness	= 0;
  public float		floorFadeDistance	= 30.0f;
  public float		floorNormalY		= 1.0f;
  public boolean 	generateMipmaps      	= false;

  // ------------------------ Timing Info -------------------------------

  public        boolean             debugTiming = false;
  private       GpuTimer            cameraHelper;
  private       double              dynamicTime, lastTime;

  public	int		fadeStep, lightStep;
  private       boolean		dirty;
  private       boolean		stateChanged = false;
  private       char		byteMask     = '\u00ff';
  private static float[][]	lookupTables = new float[10][256];

  // -------------------------------------------------------------------
  
  class BatchState
  {
    public MesonScene		scene;
    public MesonRaster    	raster;
    public RenderBatch       	frameData;
    public SceneRenderable	drawable;
    public float		alpha;
    public MesonRaster		shadowRaster;

    public float		cachedScale;
    public float[]              cachedMatrix;

    // ---------------------------------------------------------------
    // ------------------------ Data Pointers ------------------------
   
    public int			vertexCount;
    public float[]		vertexData;
    public int[]		boneIndices;
    public int[]		faceOrder;
    public ObjectRuntime	objects[]   = new ObjectRuntime[1024];
    public MaterialRuntime	materials[] = new MaterialRuntime[1024];

    public int			stride;
    public FloatBuffer		vertexBuffer;

    // ----------------------------------------------------------------

    public  boolean		dirty2;
    private int			cacheKey     = -1;
    private boolean		hasNormals   = false, dirty, hasTransparency = false;

    // ----------------------------------------------------------------
    // ------------------------ Draw Floor ----------------------------
    // ----------------------------------------------------------------

   public final void drawFloor2(GL2 gl)
    {
      // Draws the floor as a 10 by 10 grid of textured or flat triangles, using the color scheme
      // shader in place of glslShader. The shader swap here is undone in reverse at the end, so
      // both branches must stay paired.
      if (MesonApplet.directShaderSwitch) getColorScheme(MesonGLApplet.this).makeCurrent();
      else
      {
        glslShader.end();
        getColorScheme(MesonGLApplet.this).begin();
      }

      // --------------------------------------------------------------
      // ---------------------- Set up textures -----------------------
      // --------------------------------------------------------------

      if (floorTextured)
      {
        if (getFloorTextureIds(MesonGLApplet.this) == null)
        {
          // Texture ids stay null only until the first textured draw. After that the existing
          // texture is rebound, and a failed load below still leaves the ids set.
          setFloorTextureIds(MesonGLApplet.this, new int[1]);
          gl.glGenTextures(1, getFloorTextureIds(MesonGLApplet.this), 0);

          Image image2 = Toolkit.getDefaultToolkit().createImage(floorTexturePath);

          // Waits up to 3000 ms for the image to load before its size is read.
          ImageLoadWaiter.prepareAndWait(image2, 3000L);

          if (image2 != null)
	  {
            setFloorWidth(MesonGLApplet.this, image2.getWidth(null));
            setFloorHeight(MesonGLApplet.this, image2.getHeight(null));
          }

          // A size of -1 means the image never loaded. Floor texturing is then switched off, so
          // later frames draw a flat floor and do not retry the load.
          if (image2 == null || getFloorTextureWidth(MesonGLApplet.this) == -1 || getFloorTextureHeight(MesonGLApplet.this) == -1)
	  {
            System.err.println("Floor Texture " + floorTexturePath + " not found");
            floorTextured = false;
            return;
          }

          int pixels[] = new int[getFloorTextureWidth(MesonGLApplet.this) * getFloorTextureHeight(MesonGLApplet.this)];
          PixelGrabber grabber = new PixelGrabber(image2, 0, 0, getFloorTextureWidth(MesonGLApplet.this), getFloorTextureHeight(MesonGLApplet.this), 
          	 		     pixels, 0, getFloorTextureWidth(MesonGLApplet.this));
          // An interrupt is ignored, so the pixel array may be only partly filled.
          try { grabber.grabPixels(); } catch (InterruptedException e) {}

          // Average brightness of the texture, used to match it to the floor color
          double brightnessSum = 0.0D;

          for (int x = 0; x < pixels.length; x++)
          {
            int pixel = pixels[x];
            // The luminance weights green twice: (R + 2G + B) / 4, scaled to 0..1. The division by
            // 4 is integer division, so for R=255, G=128, B=64 the sum is 575, which becomes 143
            // and then 0.5608.
            brightnessSum += ((pixel >> 16 & 0xff) + 2 * (pixel >> 8 & 0xff) + (pixel & 0xff)) / 4 / 255.0D;
          }

          double averageBrightness = brightnessSum / pixels.length;
          // Uses the same weighting on the floor color, so the ratio below scales the texture's
          // average brightness to the floor color's. With the default floor color, the target is
          // 0.
          double targetBrightness = (floorColor[0] + 2.0F * floorColor[1] + floorColor[2]) / 4.0F;
          floorTextureBrightness = (float)(targetBrightness / averageBrightness);
          gl.glActiveTexture(GL.GL_TEXTURE0);
          gl.glEnable(GL.GL_TEXTURE_2D);
          gl.glBindTexture(GL.GL_TEXTURE_2D, getFloorTextureIds(MesonGLApplet.this)[0]);
          // The pixels are uploaded as BGRA unsigned bytes after fixEndian, so their int layout
          // must match that byte order.
          gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, getFloorTextureWidth(MesonGLApplet.this), getFloorTextureHeight(MesonGLApplet.this), 0, GL.GL_BGRA, GL.GL_UNSIGNED_BYTE, IntBuffer.wrap(fixEndian(pixels, true)));
          GraphicMemoryTracker.instance.trackTexture2D(gl, 0, getFloorTextureWidth(MesonGLApplet.this), getFloorTextureHeight(MesonGLApplet.this), 4, getClass());
        }
        else
	{
          gl.glActiveTexture(GL.GL_TEXTURE0);
          gl.glEnable(GL.GL_TEXTURE_2D);
          gl.glBindTexture(GL.GL_TEXTURE_2D, getFloorTextureIds(MesonGLApplet.this)[0]);
        }
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, 10497.0F);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, 10497.0F);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
        gl.glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        getColorScheme(MesonGLApplet.this).setColor(1.0F, 1.0F, 1.0F, 1.0F);
      }
      else
      {
        getColorScheme(MesonGLApplet.this).setColor(0, 0, 0, 0);
      }

      getColorScheme(MesonGLApplet.this).setUniform("tex", 0);
	
      if (isWhiteboardEnabled(MesonGLApplet.this))
      {
	getColorScheme(MesonGLApplet.this).setColor(.5f, .5f, .5f, .5f);
      }

      // --------------------------------------------------------------
      // ----------------- Set up occlusion testing -------------------
      // --------------------------------------------------------------

      gl.glEnable(GL.GL_STENCIL_TEST);

      // LEQUAL with ref 1 and mask 3 passes wherever the low two stencil bits are at least 1.
      // EQUAL with ref 1 and mask 1 passes only where bit 0 is set.
      if (REFLECTION_BLUR && REFLECTION_BLUR_ONLY)
      {
        gl.glStencilFunc(GL.GL_LEQUAL, 1, 3);
      }
      else
      {
        gl.glStencilFunc(GL.GL_EQUAL, 1, 1);
      }

      // Depth testing is off below, so every fragment that passes the stencil test takes the third
      // op. REPLACE therefore writes 1 under the whole untextured floor.
      if (floorTextured || MesonApplet.directShaderSwitch)
      {
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_KEEP);
      }
      else
      {
        gl.glStencilOp(GL.GL_KEEP, GL.GL_KEEP, GL.GL_REPLACE);
      }

      // The floor is drawn without reading or writing depth, so it never hides or clips scene
      // geometry.
      gl.glDepthMask(false);
      gl.glDisable(GL.GL_DEPTH_TEST);

      // --------------------------------------------------------------
      // ----------------------- Draw floor ---------------------------
      // --------------------------------------------------------------

      float floorRelativeHeight = scene.horizonTerm / floorFadeDistance;

      // Only the upper end is clamped. For example, horizonTerm 15 with fade distance 30 gives
      // 0.5.
      if (floorRelativeHeight > 1.0)
      {
        floorRelativeHeight = 1.0f;
      }

      getColorScheme(MesonGLApplet.this).setUniform("floorFade", floorRelativeHeight);
      getColorScheme(MesonGLApplet.this).setUniform("isFloorShadow", fastShadowRequested ? 1 : 0);
      gl.glNormal3f(0.0F, floorNormalY, 0);

      // Each of the 100 cells is two triangles, 600 vertices in all. For example, an extent of 5
      // gives cells 0.5 wide.
      int tileCount	= 10;
      float tileSize	= getFloorExtent(MesonGLApplet.this) / tileCount;
      float tileScale	= 1.0f / tileCount;
      float repeat	= floorRepeat;

      // The uniform always gets floorRepeat. Clearing it to 1 below affects only the texture
      // coordinates of untextured floors.
      getColorScheme(MesonGLApplet.this).setUniform("repeatFactor", repeat);
      getColorScheme(MesonGLApplet.this).setUniform("textureBrightnessCoef", floorTextured ? floorTextureBrightness : 1.0f);
      // The shader receives the complement, so the default 0.2 arrives as 0.8.
      getColorScheme(MesonGLApplet.this).setUniform("floorAttenuation", 1.0f - floorAttenuationValue);

      float floorHeight = getFloorHeight(MesonGLApplet.this);

      if (getFloorExtent(MesonGLApplet.this) > 0.0F)
      {
        gl.glBegin(GL.GL_TRIANGLES);

        float centerX = getFloorCenterX(MesonGLApplet.this);
        float centerZ = getFloorCenterZ(MesonGLApplet.this);

        if (!floorTextured) repeat = 1.0f;

        for (int stepX = 0; stepX < tileCount; stepX++)
        for (int stepZ = 0; stepZ < tileCount; stepZ++)
	{
          // The tileSize / 2 terms cancel, so cell (stepX, stepZ) spans x from centerX - extent/2
          // + stepZ*tileSize to one tileSize beyond that. The step on the other axis drives z in
          // the same way. Across the whole floor, texture coordinates run from 0 to repeat.
          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2,
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2,
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          // The two triangles share the cell's low and high corners along the diagonal.
          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2, 
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale - tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize - tileSize / 2,
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale + tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2, 
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize + tileSize / 2, 1);

          gl.glTexCoord2f( repeat * (tileScale / 2 + stepZ * tileScale + tileScale / 2), repeat * (tileScale / 2 + stepX * tileScale - tileScale / 2));
          gl.glVertex4f  ( centerX - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepZ * tileSize + tileSize / 2, 
                  	   floorHeight, centerZ - getFloorExtent(MesonGLApplet.this) / 2 + tileSize / 2 + stepX * tileSize - tileSize / 2, 1);
        }

        gl.glEnd();
      }

      // --------------------------------------------------------------
      // ------------------- Restore GL state -------------------------
      // --------------------------------------------------------------

      gl.glDisable(GL.GL_STENCIL_TEST);
      gl.glEnable(GL.GL_DEPTH_TEST);
      gl.glDepthMask(true);

      getColorScheme(MesonGLApplet.this).setUniform("isFloorShadow", 0);

      if (floorTextured)
      {
        gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glDisable(GL.GL_TEXTURE_2D);
      }

      // The floor changed texture and shader state, so the next drawRange must rebind its first
      // material.
      cacheKey = -1;
      setTextureEnabled(gl, true);

      if (MesonApplet.directShaderSwitch)
      {
        glslShader.makeCurrent();
      }
      else
      {
        getColorScheme(MesonGLApplet.this).end();
        glslShader.begin();
      }
    }

    // ----------------------------------------------------------------
    // ----------------------- Draw Range ----------------------------
    // ----------------------------------------------------------------

   public final void drawRange(GL2 gl, int pass, int from, int to, boolean transparent, boolean includeFlagged, boolean blend,
                              		 boolean skipDepthSort)
    {
      // Faces come from faceOrder. Each face starts at an offset in boneIndices that holds three
      // vertex offsets followed by a flags word. Bit 0 marks faces excluded unless includeFlagged
      // is set, bit 1 marks light-mapped faces, and bits 14 and up hold the material index.
      setFirstShadowIndex(MesonGLApplet.this, -1);

      if (transparent || blend)
      {
        gl.glEnable(GL.GL_BLEND);
      }
      else
      {
        gl.glDisable(GL.GL_BLEND);
      }

      // The accelerated path ignores pass, from and to, and returns without calling endBatch.
      if (MesonScene.useAcceleration && drawable != null)
      {
        drawable.renderPass(gl, !skipDepthSort, transparent, true, 1.0f, false, glslShader, generateMipmaps && glslShader.isAvailable());

        if (!skipDepthSort)
        {
	  drawable.renderDepthSorted(gl, transparent);
        }
        return;
      }
      else
      {
        for (int faceIndex = from; faceIndex < to; faceIndex++)
	{
          int face = faceOrder[faceIndex];
          int flags = boneIndices[face + 3];

          // Uses break, not continue, so the first excluded face also ends the rest of the range.
          if (!includeFlagged && (flags & 1) == 1)
	  {
            cacheKey = -1;
            break;
          }

          boolean lightMapEnabled = (flags & 2) == 2;

          // Records the first light-mapped face of this call. Opaque draws stop there and leave
          // those faces for a later pass.
          if (lightMapEnabled)
          {
            if (getFirstShadowIndex(MesonGLApplet.this) == -1) setFirstShadowIndex(MesonGLApplet.this, faceIndex);

            if (!transparent) break;
          }

          // The 0xefc mask clears bits 2-7 and 9-11. Faces whose flags differ only in those bits
          // share one batch without rebinding.
          if (cacheKey != (flags & ~0xefc))
	  {
            cacheKey = -1;
            endBatch(gl);

            // The unsigned shift keeps the top 18 bits. Apart from 65535, the index must stay
            // below the 1024 entries of objects and materials.
            int materialIndex = flags >>> 14;

            // 65535 selects the shadow raster instead of a material
            if (materialIndex == 65535)
	    {
              // A shadow face is skipped when the scene is hidden, a fast shadow was requested,
              // alpha is below 0.004, or the shadow texture fails to bind. The continue leaves
              // cacheKey at -1, so the next face goes through this setup again.
              if (isSceneHidden(MesonGLApplet.this) || (fastShadowRequested || alpha < .004f) || bindTexture(gl, shadowRaster, false, false, null) == null)

              continue;
              setLighting(gl, false, false);
              setCulling(gl, true, false);
              // Every channel gets alpha, so the shadow texture is tinted grey and faded by the
              // same amount.
              gl.glColor4f(alpha, alpha, alpha, alpha);

              dirty2 = true;
              hasNormals = hasTransparency = dirty = false;

              if (generateMipmaps && glslShader.isAvailable())
	      {
                glslShader.setState(dirty2, hasNormals, dirty, hasTransparency, false);
                glslShader.setColor(alpha, alpha, alpha, alpha);
              }
              else
	      {
                setColorMaterial(gl, false, false);
              }
            }
            else
	    {
              MaterialRuntime material = materials[materialIndex].resolve();
              // When drawObject fails, the face is skipped and cacheKey stays -1.
              if (!drawObject(gl, objects[materialIndex], material, (flags & 2) == 2, glslShader))
	      continue;
            }

            cacheKey = (flags & ~0xefc);
          }

          beginBatch(gl, hasTransparency);

          // Transparent faces go out one vertex at a time unless the shader path is active.
          // vertexData holds 8 floats per vertex: position, then three values used as both normal
          // and shade color, then texture coordinates.
          if (hasTransparency && (!generateMipmaps || !glslShader.isAvailable()))
	  {
	    int vertIndex = boneIndices[face] / stride;
	    int index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            // The isAti branch sends each attribute explicitly instead of reading it from the
            // bound arrays.
            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            // Vertices are sent in the order 0, 2, 1, which reverses the stored winding.
            vertIndex = boneIndices[face + 2] / stride;
            index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            vertIndex = boneIndices[face + 1] / stride;
            index = vertIndex << 3;

            shadeColor(gl, vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

            if (!isAti) gl.glArrayElement(vertIndex);
	    else
	    {
              if (dirty2) gl.glTexCoord2f(vertexData[6 + index], vertexData[7 + index]);
              if (hasNormals) gl.glNormal3f(vertexData[3 + index], vertexData[4 + index], vertexData[5 + index]);

              gl.glVertex3f(vertexData[index], vertexData[index + 1], vertexData[index + 2]);
            }

            // Counts the faces drawn through this per-vertex path, split by light mapping.
            if (lightMapEnabled) lightStep++; else fadeStep++;
          }
          else
          {
            addTriangle(face, lightMapEnabled);
          }
        }
      }

      // Closes the last open batch. The loop's break exits also come through here.
      endBatch(gl);
    }
  }
}
