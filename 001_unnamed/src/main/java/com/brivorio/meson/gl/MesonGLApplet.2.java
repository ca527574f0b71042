package com.brivorio.meson.gl;
import com.brivorio.compress.video.BufferObjects;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.Console;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Vector;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;

import unnamed.Displayable;
import unnamed.FrameBufferObject;
import unnamed.GraphicMemoryTracker;
import unnamed.TransitionRenderer;
import unnamed.TransitionTarget;
import unnamed.DebugLogger;
import unnamed.KeyboardOverlay;
import unnamed.PdfViewer;
import unnamed.PresentationSettings;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {

  private static String cachedRendererName = null;
  private static boolean initialized = false;
  private static FrameBufferObject renderState;
  private static boolean freezeMode = false;
  private static int frameCounter;
  private Vector pendingRasters = new Vector();
  private static boolean autoRefresh = true;
  private static boolean batchOpen = false;
  private int[] viewport = new int[1];
  private float alphaLevel;
  private static boolean asyncRender = false;
  private static boolean debugOverlayEnabled = true;
  private GLCapabilities capabilities;
  private FrameBufferObject bgShader;
  private FrameBufferObject drawPending;
  private FrameBufferObject activeProgram;
  public static Blackboard thisBB;
  private KeyboardOverlay depthPeelShader;
  public static boolean isMac = System.getProperty("os.name").startsWith("Mac");
  public static boolean isWindows = System.getProperty("os.name").startsWith("Windows");
  public static boolean SINGLE_BUFFER = true;
  private GLContext glContext;
  private boolean contextReady;
  public static int BACK_BUFFER = 1029;
  private PdfViewer inputBlocker;
  public static int SCREEN_CAST = 0;
  private int gpuQueryCount;
  public boolean remoteMouseButtonPressed;
  public boolean localMouseButtonPressed;
  public int localMouseX;
  public int localMouseY;
  public static boolean USE_TOUCHEFFECT = false;
  private TransitionRenderer floorMesh;
  private boolean floorEnabled;
  private float[] colorTable = {0.3F, 1.0F, 1.0F, 1.0F, 0.5F, 0.5F, 0.3F, 0.3F};
  public static boolean USE_SECONDARY_MONITOR = true;
  public static boolean USE_PRIMARY_AS_SECONDARY_MONITOR = false;
  public static boolean PRESENTATION_TOOLBAR_ENABLED = true;
  private int lightElevation = 10;
  public static boolean REUSE_TEXTURES = true;
  public static boolean DEPTH_PEELING = true;
  private int[] cachedTextureIds;
  public int[] bufferIds;
  public boolean debugGL = false;
  public boolean traceGL = false;
  public boolean floorReflectionKept = false;
  public float floorReflectionFadeStart = 0.5F;
  public float exposure = 1.0F;
  public float[] floorColor = new float[]{0.0F, 0.0F, 0.0F, 0.2F};
  public float[] bgOverlay = new float[]{0.0F, 0.0F, 0.0F, 0.2F};
  public boolean hiddenLayers = false;
  public boolean fastShadowRequested = false;
  public boolean floorTextured = false;
  public String floorTexturePath;
  public int floorRepeat = 2;
  public float shaderShadowAlpha = 0.05F;
  public float floorAttenuationValue = 0.2F;
  private int[] floorTextureIds;
  private float lastFloorAlpha = -1.0F;
  private int[] auxiliaryIds;
  public boolean enableShader = true;
  public boolean generateMipmaps = false;
  public boolean debugTiming = false;
  private DebugLogger cameraHelper;
  private static int defaultMode = 2;
  private static float[][] gammaTable = new float[10][256];
  public String fragmentShaderPath = "";
  public String envmapFilename = "";
  public GLAutoDrawable saveDrawable;
  public GLCanvas canvas;
  public FastVector renderQueue = new FastVector(128, 128);
  public int displayItemCount;
  public FastVector betaPasses = new FastVector(8, 8);
  public boolean accelerated = false;
  public int fsaaLevel = 0;
  public boolean asyncEnabled = false;
  private boolean initiallyUnaccelerated = false;
  public Window frame;
  public Rectangle bounds = new Rectangle();
  public FastHashtable resourceTable = new FastHashtable(7919);
  public FastVector deferredCommands = new FastVector(1024, 1024);

  // argb[0] is the alpha; an all-zero rgb keeps the previous color and moves the alpha to the floor color.
  public void setFloorReflectionColor(float[] argb) {
    // A null color clears the overlay only when floorReflectionKept is false.
    if(null == argb) {
      if(!this.floorReflectionKept) {
        this.bgOverlay = null;
      }

    } else {
      // The overlay is recreated after a null reset, and a new array starts with zero rgb.
      if(null == this.bgOverlay) {
        this.bgOverlay = new float[4];
      }

      // argb must hold at least four entries.
      float alpha = argb[0];
      if(0.0F == argb[1] && 0.0F == argb[2] && 0.0F == argb[3]) {
        this.floorColor[3] = alpha;
        this.bgOverlay[3] = 0.0F;
      } else {
        this.bgOverlay[0] = argb[1];
        this.bgOverlay[1] = argb[2];
        this.bgOverlay[2] = argb[3];
      }

      this.bgOverlay[3] = argb[0];
    }
  }

  // Accepts ARGB hex as 3, 4, 6 or 8 digits; a missing alpha becomes "f", short forms double each digit.
  public void setFloorReflectionColor(String hexColor) {
    if(null != hexColor && !"".equals(hexColor)) {
      float[] color = new float[4];
      if(hexColor.length() == 3) {
        hexColor = "f" + hexColor;
      }

      if(hexColor.length() == 6) {
        hexColor = "ff" + hexColor;
      }

      if(hexColor.length() == 4) {
        // Each digit is doubled after padding, so "abc" becomes "fabc" and then "ffaabbcc", and
        // "123456" becomes "ff123456".
        hexColor = hexColor.substring(0, 1) + hexColor.substring(0, 1) + hexColor.substring(1, 2) + hexColor.substring(1, 2) + hexColor.substring(2, 3) + hexColor.substring(2, 3) + hexColor.substring(3, 4) + hexColor.substring(3, 4);
      }

      // Lengths 5 and 7, and non-hex digits, throw here; the error is printed and the current
      // color is left unchanged. Digits past the eighth are ignored.
      try {
        // Each byte is scaled to 0..1, so "80ff0000" gives alpha 128/255 ≈ 0.502 and red 1.0.
        color[0] = (float)Integer.parseInt(hexColor.substring(0, 2), 16) / 255.0F;
        color[1] = (float)Integer.parseInt(hexColor.substring(2, 4), 16) / 255.0F;
        color[2] = (float)Integer.parseInt(hexColor.substring(4, 6), 16) / 255.0F;
        color[3] = (float)Integer.parseInt(hexColor.substring(6, 8), 16) / 255.0F;
      } catch (Exception e) {
        e.printStackTrace(System.err);
        return;
      }

      // The parsed color goes to the array overload in alpha-first order.
      this.setFloorReflectionColor(color);
    } else if(!this.floorReflectionKept) {
      this.bgOverlay = null;
    }

  }

  /**
   * The result is not clamped: t=0 gives from, t=1 gives to, and from 0 to 4 with t=0.25 gives 1.
   */
  private final float lerp(float from, float to, float t) {
    return (1.0F - t) * from + t * to;
  }

  /**
   * The start is clamped to at least 0 and the end to at most 1. The start is not checked against
   * the end.
   */
  public void setFloorReflectionFadeRange(float fadeStart, float fadeEnd) {
    if(fadeStart < 0.0F) {
      this.floorReflectionFadeStart = 0.0F;
    } else {
      this.floorReflectionFadeStart = fadeStart;
    }

    if(fadeEnd > 1.0F) {
      this.exposure = 1.0F;
    } else {
      this.exposure = fadeEnd;
    }

  }

  public void setShadows(boolean hiddenLayers, boolean fastShadowRequested, boolean floorTextured) {
    this.hiddenLayers = hiddenLayers;
    this.fastShadowRequested = fastShadowRequested;
    this.floorTextured = floorTextured;
    // When shadows are disabled globally, hiddenLayers and floorTextured are forced off, but
    // fastShadowRequested is kept.
    if(MesonApplet.shadowsDisabled) {
      this.hiddenLayers = false;
      this.floorTextured = false;
    }

  }

  private final boolean hasShadows() {
    // Shadows also need generateMipmaps, not just one of the shadow flags.
    return this.generateMipmaps && (this.hiddenLayers || this.fastShadowRequested);
  }

  public void setFloorTextureFilename(String filename) {
    this.floorTexturePath = filename;
    // The old floor texture is deleted so the new file is loaded later. This needs saveDrawable,
    // because the ids came from its GL.
    if(null != this.floorTextureIds) {
      this.saveDrawable.getGL().glDeleteTextures(1, this.floorTextureIds, 0);
      // The memory tracker is updated together with the delete.
      GraphicMemoryTracker.instance.untrackTexture(this.floorTextureIds[0]);
      this.floorTextureIds = null;
    }

  }

  public void setFloorTextureRepeatCount(int repeatCount) {
    this.floorRepeat = repeatCount;
  }

  public void setShaderShadowAlpha(float alpha) {
    this.shaderShadowAlpha = alpha;
  }

  public void setShaderFloorAlpha(float alpha) {
    this.floorAttenuationValue = alpha;
  }

  public void setUseSecondaryMonitor(boolean enabled) {
    USE_SECONDARY_MONITOR = enabled;
  }

  public void setHeadlessPresenterMode(boolean enabled) {
    USE_PRIMARY_AS_SECONDARY_MONITOR = enabled;
  }

  public boolean isHeadlessPresenterMode() {
    return USE_PRIMARY_AS_SECONDARY_MONITOR;
  }

  public void enablePresentationTools(boolean enabled) {
    PRESENTATION_TOOLBAR_ENABLED = enabled;
  }

  /**
   * A null list, or an active floor, leaves the table unchanged. Entries must be Doubles, and only
   * the first eight are used.
   */
  public void setGlow(FastVector values) {
    if(values == null) {
      ;
    } else if(this.floorEnabled) {
      ;
    } else {
      if(values.size() == 0) {
        // An empty list zeroes only the first entry. The other entries keep their values.
        this.colorTable[0] = 0.0F;
      } else {
        for(int i = 0; i < values.size() && i < this.colorTable.length; ++i) {
          this.colorTable[i] = ((Double)values.get(i)).floatValue();
        }
      }

    }
  }

  public void setTouchFeedback(String effectName) {
    // effectName must not be null. Only "_WATER" turns the effect on, and any other non-empty name
    // turns it off.
    if(effectName.equals("")) {
      System.err.println("Touch Feedback has been disabled by the application");
      USE_TOUCHEFFECT = false;
    } else if(effectName.equals("_WATER")) {
      System.err.println("Touch Feedback " + effectName + " has been enabled by the application");
      USE_TOUCHEFFECT = true;
    } else {
      USE_TOUCHEFFECT = false;
      System.err.println("Invalid name of the touch feedback effect " + effectName);
    }

  }

  public void setPresentationAutoHideDelay(int delay) {
    this.lightElevation = delay;
  }

  public KeyboardOverlay getOnScreenKeyboard() {
    return this.depthPeelShader;
  }

  @Override
  public void init() {
    super.init();
    super.startTime = -1L;
    super.redrawNeeded = true;
    super.repaintPending = true;
    if(MesonApplet.headless) {
      REUSE_TEXTURES = false;
    }

    if(MesonApplet.headless) {
      System.err.println("********************** Working in the Headless Mode ");
    }

    System.err.println("********************** MesonGLApplet init()");
    this.capabilities = new GLCapabilities(GLProfile.getGL2ES2());
    // A headless single-buffered pbuffer changes BACK_BUFFER as well, so code that reads it
    // matches the buffering chosen here.
    if(MesonApplet.headless && SINGLE_BUFFER) {
      this.capabilities.setDoubleBuffered(false);
      BACK_BUFFER = 1028;
    } else {
      this.capabilities.setDoubleBuffered(true);
    }

    if(isMac) {
      this.capabilities.setStencilBits(0);
    } else {
      this.capabilities.setStencilBits(1);
    }

    if(MesonApplet.headless) {
      if(this.fsaaLevel > 0) {
        this.capabilities.setSampleBuffers(true);
        this.capabilities.setNumSamples(this.fsaaLevel);
      }

      this.saveDrawable = GLDrawableFactory.getFactory(GLProfile.getGL2ES2()).createGLPbuffer(GLProfile.getDefaultDevice(), this.capabilities, null, MesonApplet.offscreenWidth, MesonApplet.offscreenHeight, null);
      this.glContext = this.saveDrawable.createContext(null);
      System.err.println("Off-Screen PBuffer Size: " + MesonApplet.offscreenWidth + "x" + MesonApplet.offscreenHeight);
    }

    if(this.fsaaLevel > 0 && !MesonApplet.headless && !MesonApplet.shadowsDisabled) {
      this.capabilities.setSampleBuffers(true);
      this.capabilities.setNumSamples(this.fsaaLevel);
    } else {
      this.capabilities.setSampleBuffers(false);
    }

    System.err.println("capabilities=" + this.capabilities.toString());
    this.canvas = new GLCanvas(this.capabilities);
    // Headless rendering goes through the pbuffer from update, so the on-screen canvas must not
    // also call back into display.
    if(!MesonApplet.headless) {
      this.canvas.addGLEventListener(this);
    }

    this.setLayout(new BorderLayout());
    this.add(this.canvas, "Center");
    this.canvas.addKeyListener(this);
    this.canvas.addMouseListener(this);
    this.canvas.addMouseMotionListener(this);
    this.canvas.addFocusListener(this);
    this.canvas.setFocusTraversalKeysEnabled(false);
    if(this.initiallyUnaccelerated) {
      this.canvas.setVisible(false);
      super.blackboard.setGlobal(super.instanceName + ".accelerate", "false");
    } else {
      super.blackboard.setGlobal(super.instanceName + ".accelerate", "true");
    }

    // Accelerated memory is queried only while the blackboard still holds 0, and is stored in
    // megabytes (bytes / 1024 / 1024).
    if(((Double)super.blackboard.getGlobal("Meson.availableAcceleratedMemory", Double.class)).intValue() == 0) {
      try {
        super.blackboard.setGlobal("Meson.availableAcceleratedMemory", new Double((double)GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getAvailableAcceleratedMemory() / 1024.0D / 1024.0D));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Texture reuse is turned off for displays narrower than 800 pixels or with under 200 MB of
    // accelerated memory.
    if(super.width < 800 || ((Double)super.blackboard.getGlobal("Meson.availableAcceleratedMemory", Double.class)).intValue() < 200) {
      REUSE_TEXTURES = false;
    }

    this.debugGL = super.blackboard.getGlobal("Meson.debugGL", String.class) == "true";
    this.traceGL = super.blackboard.getGlobal("Meson.traceGL", String.class) == "true";
    this.fragmentShaderPath = this.getGlobalFilename("Meson.shaderFilename");
    this.envmapFilename = this.getGlobalFilename("Meson.envmapFilename");
    this.floorTexturePath = this.getGlobalFilename("Meson.floorTextureFilename");
    this.floorRepeat = ((Double)super.blackboard.getGlobal("Meson.floorTextureRepeatCount", Double.class)).intValue();
    // These values replace the field defaults. The end value of 0.5 is stored in exposure.
    this.setFloorReflectionFadeRange(0.2F, 0.5F);
    if(MesonApplet.headless) {
      super.blackboard.setGlobal(super.instanceName + ".clientType", "_VSTREAM");
    }

  }

  private final String getGlobalFilename(String key) {
    String filename = (String)super.blackboard.getGlobal(key, String.class);
    if(filename.startsWith("file:")) {
      filename = filename.substring("file:".length());
    }

    while(filename.startsWith("//")) {
      filename = filename.substring(1);
    }

    return filename;
  }

  @Override
  public void destroy() {
    super.destroy();
    BufferObjects.setContext(null);
    this.floorMesh = null;
    MesonScene.display = null;
    this.clearTextureCache();
    // Reset to the value the field starts with.
    this.lastFloorAlpha = -1.0F;
    this.saveDrawable = null;
    this.canvas = null;
    this.renderQueue.clear();
    this.displayItemCount = 0;
    // This must run before betaPasses is cleared, because it walks the passes to release their
    // drawables.
    this.releaseFrameResources();
    this.betaPasses.clear();
    this.frame = null;
    this.resourceTable.clear();
    this.deferredCommands.clear();
    this.auxiliaryIds = null;
    this.floorTextureIds = null;
    this.bufferIds = null;
  }

  /**
   * The texture ids of the last pass that still has a drawable are kept in cachedTextureIds before
   * the drawable is released.
   */
  private final void releaseFrameResources() {
    for(int i = 0; i < this.betaPasses.size(); ++i) {
      BatchState pass = (BatchState)this.betaPasses.get(i);
      if(pass.drawable != null) {
        this.cachedTextureIds = pass.drawable.getTextureIds();
      }

      pass.scene.getRuntime().release(pass.drawable);
      pass.drawable = null;
    }

  }

  public void setInitiallyUnaccelerated() {
    this.initiallyUnaccelerated = true;
  }

  public void setFSAA(int samples) {
    System.err.println("set FSAA=" + samples);
    this.fsaaLevel = samples;
  }

  public void setAsync(boolean async) {
    this.asyncEnabled = async;
  }

  public void setEnableShader(boolean enabled) {
    // Turning shaders off also turns depth peeling off for all instances. Turning them back on
    // does not restore it.
    if(!enabled) {
      DEPTH_PEELING = false;
    }

    this.enableShader = enabled;
  }

  @Override
  public void updateNotReached() {
    this.canvas.setVisible(false);
    this.accelerated = false;
  }

  @Override
  public void update(Graphics graphics) {
    // Published as a static so code without a reference to this applet can reach the current
    // blackboard; every update overwrites it.
    thisBB =     this.blackboard;

    if(MesonApplet.headless) {
      REUSE_TEXTURES = false;
    }

    // The mode switches only once the display's Java raster exists. Until then, accelerated stays
    // as it was and the switch is retried on the next update.
    boolean accelerate = this.blackboard.getGlobal(super.instanceName + ".accelerate", String.class) == "true";
    if(accelerate != this.accelerated) {
      // The display name is "Display" plus the instance name without its first six characters, so
      // instance "abcdefX" maps to "DisplayX".
      String displayName = "Display" + super.instanceName.substring(6);
      MesonRaster raster = (MesonRaster)this.blackboard.getGlobal(displayName + ".javaRaster", MesonRaster.class);
      if(raster != null) {
        this.accelerated = accelerate;
        this.canvas.setVisible(this.accelerated);
        this.invalidate();
        this.validate();
        this.blackboard.setGlobal(displayName + ".makeJavaImage", this.accelerated?"false":"true");
        raster.glHook = this.accelerated?this:null;
        MesonScene.display = this.accelerated?this:null;
        if(!this.accelerated) {
          // Passes queued for the GL path are dropped when falling back to the software raster.
          this.betaPasses.clear();
        }

        super.acceleratedMode = this.accelerated;
        Console.quantizeTime(this.accelerated);
        Double displayWidth = (Double)this.blackboard.getGlobal(displayName + ".width", Double.class);
        Double displayHeight = (Double)this.blackboard.getGlobal(displayName + ".height", Double.class);
        // Growing the display size forces the raster to be rebuilt for the new mode.
        this.blackboard.setGlobals(new Object[]{displayName + ".width", new Double(displayWidth.doubleValue() + 2.0D), displayName + ".height", new Double(displayHeight.doubleValue() + 2.0D)});
      }
    } else if(accelerate && this.blackboard.getGlobal(super.instanceName + ".javaImage", null) != "") {
      this.blackboard.setGlobal("Display" + super.instanceName.substring(6) + ".makeJavaImage", "false");
    }

    if(!MesonApplet.skipUpdate || initialized) {
      this.displayItemCount = 0;
    }

    if(!MesonApplet.skipUpdate) {
      // In accelerated mode the superclass gets no Graphics, so the software path does not paint
      // over the GL canvas.
      super.update(this.accelerated?null:graphics);
    }

    if(this.accelerated) {
      if(this.saveDrawable != null) {
        // In headless mode no GLEventListener is registered, so display is called directly and
        // redrawNeeded is forced so the next update renders again.
        if(MesonApplet.headless) {
          this.display(this.saveDrawable);
          super.redrawNeeded = true;
        } else {
          this.saveDrawable.display();
        }
      } else {
        // Without a drawable, the frame is rendered through renderFrame instead of a GL callback.
        this.renderFrame(true);
      }
    }

  }

  @Override
  public void mousePressed(MouseEvent event) {
    // While the input blocker is open, mouse events are swallowed and the superclass never sees
    // them.
    if(this.inputBlocker != null && this.inputBlocker.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        // Events with modifier bit 2 set skip local tracking but still reach the superclass.
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          // While the remote button is held, local events are dropped completely.
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseButtonPressed = true;
          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      // A meta-press on Mac leaves exclusive full screen and stretches the window to the screen.
      // The frame==null check makes sure the saved bounds are taken only once.
      if(!MesonApplet.fullscreenDisabled && isMac && event.isMetaDown() && this.frame == null) {
        this.frame = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
        if(this.frame != null) {
          GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow((Window)null);
          this.frame.getBounds(this.bounds);
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          this.frame.setBounds(0, 0, screenSize.width, screenSize.height);
        }
      }

      super.mousePressed(event);
    }
  }

  @Override
  public void mouseDragged(MouseEvent event) {
    if(this.inputBlocker != null && this.inputBlocker.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      super.mouseDragged(event);
    }
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    if(this.inputBlocker != null && this.inputBlocker.isOpen()) {
      ;
    } else {
      if(SCREEN_CAST != 0) {
        if((event.getModifiers() & 2) != 0) {
          ;
        } else {
          if(this.remoteMouseButtonPressed) {
            return;
          }

          this.localMouseButtonPressed = false;
          this.localMouseX = event.getX();
          this.localMouseY = event.getY();
        }
      }

      super.mouseReleased(event);
    }
  }

  @Override
  public void mouseMoved(MouseEvent event) {
    if(this.inputBlocker != null && this.inputBlocker.isOpen()) {
      ;
    } else {
      // The first move after that press restores the saved bounds and full screen, then clears
      // frame so this happens once.
      if(this.frame != null) {
        this.frame.setBounds(this.bounds);
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(this.frame);
        this.frame = null;
      }

      super.mouseMoved(event);
    }
  }

}
