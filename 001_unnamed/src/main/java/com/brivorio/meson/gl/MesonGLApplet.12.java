package com.brivorio.meson.gl;
import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.raster.RasterGluon;
import com.brivorio.meson.scene.MesonScene;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.IntMapper;
import unnamed.Displayable;
import unnamed.PresentationSettings;
import unnamed.RenderBatch;
import unnamed.SceneRenderable;
import unnamed.ShaderProgram;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget {

  private static String cachedString = null;
  public static boolean USE_SHADER_2D = false;

  private static boolean initialized = false;
  private static FrameBufferObject renderState;
  private static boolean freezeMode = false;
  private static int frameCounter;
  private static float memoryScale = 0.0F;
  private static float currentPassTime;
  private static float lightBlend;

  private Vector pendingRasters = new Vector();
  private Vector deferredEvents    = new Vector();
  private static boolean clipEnabled = false;
  private static boolean deferredMode    = false;
  private static boolean autoRefresh      = true;
  private static int frameIndex;
  private static boolean batchOpen      = false;
  private int[] viewport = new int[1];
  private static boolean debugMode     = false;
  private static float ambientLevel = 0.2F;
  private float alphaLevel;
  private float lastSceneY;
  private float cameraX;
  private float cameraY;
  private float cameraZ;
  public static boolean USE_LEPTON_SHADER = false;
  private static boolean asyncRender = false;
  private static boolean debugOverlayEnabled = true;
  private static boolean depthEnabled = true;

  private GLCapabilities capabilities;
  private GLAutoDrawable drawable;
  private FrameBufferObject bgShader;
  private FrameBufferObject backgroundProgram;
  private FrameBufferObject drawPending;
  private FrameBufferObject[] captureTargets = new FrameBufferObject[2];
  private FrameBufferObject activeProgram;
  private MesonScene scene;
  private int[] textureIds = new int[1];
  public static boolean USE_VBO = true;
  public boolean vboValid = false;
  public boolean floorReflectionKept = false;
  public float floorNormalY = 1.0F;
  public float maxZoomDistance = 10.0F;
  public boolean enableShader = true;
  public boolean generateMipmaps = false;
  public boolean debugTiming = false;
  private GpuTimer cameraHelper;
  public static int activeLightIndex;
  private static float[][] gammaTable = new float[10][256];
  public static final boolean BIG_ENDIAN;
  public static final float[][] NORMALS;

  public ShaderProgram glslShader;

  /**
   * Caches GL state so repeated set calls are skipped. Every real change flushes the open batch
   * first, and passing true as the last flag forces the state to be reapplied.
   */
  class BatchState {
    public MesonScene scene;
    public MesonRaster raster;
    public RenderBatch frameData;
    public SceneRenderable drawable;
    public float alpha;
    public MesonRaster shadowRaster;
    public float cachedScale;
    public float[] cachedMatrix;
    public int vertexCount;
    public float[] vertexData;
    public int lightCount;
    public int[] boneIndices;
    public int[] faceOrder;
    public int bufferCapacity;
    public int indexCapacity;
    public ObjectRuntime[] objects = new ObjectRuntime[1024];
    public MaterialRuntime[] materials = new MaterialRuntime[1024];
    public int stride;
    public FloatBuffer vertexBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer texBuffer;
    public int[] indexBuffer;
    public int frameId;
    public float minScale;
    public boolean dirty2;
    public float maxScale;
    public float blendWeight;
    public float clipNear;
    public float aspect;
    public float[] clearColor = new float[4];
    public boolean depthPass = false;
    public boolean inBegin = false;
    public int cacheKey;
    public boolean lightingOn;
    public boolean cullingOn;
    public boolean frameDirty;
    public boolean clampS;
    public boolean clampT;
    public MesonRaster boundRaster;
    public RasterTexture boundTexture;
    public boolean colorMaterialOn;
    public float ambientScale = 0F;
    public float diffuseScale = 0F;
    private int boundTextureId = -1;
    private boolean hasNormals = false;
    private boolean dirty = false;
    private boolean hasTransparency = false;
    private MaterialRuntime currentMaterial = null;
    private RasterGluon gluon;

    public BatchState() {
    }

    public final int prepareBatch(MesonScene newScene, MesonRaster newRaster, int count, int[] faceIndices, int vertices, RenderBatch batch, float alphaValue, MesonRaster shadow, float scaleValue, float[] matrixValues, int key) {
      scene = newScene;
      raster = newRaster;
      frameData = batch;
      this.alpha = alphaValue;
      shadowRaster = shadow;
      cachedScale = scaleValue;
      cachedMatrix = MesonGLApplet.copyFloatArray(matrixValues, cachedMatrix);
      // While the key is locked the previous cacheKey is kept, and that older key is what gets
      // returned.
      if(!MesonGLApplet.isCacheKeyLocked(MesonGLApplet.this)) {
        cacheKey   = key;
      }

      // With acceleration the caller's scale is replaced by the drawable's depth range.
      if(MesonScene.useAcceleration && drawable != null) {
        cachedScale = scaleValue = drawable.computeDepthRange();
      }

      // Example: maxZoomDistance 10 and scale 40 give 0.25. With minZ 2 the product 0.5 is below
      // 1.01, so floorNormalY becomes 1 / 2 and minZ * floorNormalY is about 1.
      if(scaleValue > 10.0F && newScene.minZ > 1.0F) {
        floorNormalY = maxZoomDistance / scaleValue;
        if(newScene.minZ * floorNormalY < 1.01D) {
          floorNormalY = 1.0F / newScene.minZ;
        }
      } else {
        floorNormalY = 1.0F;
      }

      if(!MesonScene.useAcceleration) {
        stride = batch.stride;
        vertexCount = vertices;
        // Eight floats per vertex, so 100 vertices need 800 floats. Each source vertex is read at
        // batch.stride, which must be at least 8.
        int floatCount = vertexCount << 3;
        if(vertexData == null || vertexData.length < floatCount) {
          vertexData = new float[floatCount];
        }

        lightCount = count;
        boneIndices = MesonGLApplet.copyIntArray(batch.indexData, boneIndices);
        faceOrder = MesonGLApplet.copyIntArray(faceIndices, faceOrder);
        // Both arrays only grow. Entries past the batch length keep objects from earlier batches.
        if(batch.materials.length > materials.length) {
          materials = new MaterialRuntime[batch.materials.length];
        }
      
        if(batch.objects.length > objects.length) {
          objects = new ObjectRuntime[batch.objects.length];
        }

        System.arraycopy(batch.materials, 0, materials, 0, batch.materials.length);
        System.arraycopy(batch.objects, 0, objects, 0, batch.objects.length);
        float[] srcVertices = batch.vertexData;
        int dst = 0;

        int src = 0;
        // Repack into 8 floats per vertex, flipping the Z of position and normal and the V texture coordinate
        for(; dst < floatCount; src += stride) {
          // Any change in position or texture coordinate since the last repack clears vboValid.
          // Normals are not compared.
          if(MesonGLApplet.USE_VBO && vboValid && (vertexData[dst] != srcVertices[src] || vertexData[dst + 1] != srcVertices[src + 1] || vertexData[dst + 2] != -srcVertices[src + 2] || vertexData[dst + 6] != srcVertices[src + 6] || vertexData[dst + 7] != 1.0F - srcVertices[src + 7])) {
            vboValid = false;
          }

          vertexData[dst] = srcVertices[src];
          vertexData[dst + 1] = srcVertices[src + 1];
          vertexData[dst + 2] = -srcVertices[src + 2];
          vertexData[dst + 3] = srcVertices[src + 3];
          vertexData[dst + 4] = srcVertices[src + 4];
          vertexData[dst + 5] = -srcVertices[src + 5];
          vertexData[dst + 6] = srcVertices[src + 6];
          vertexData[dst + 7] = 1.0F - srcVertices[src + 7];
          dst += 8;
        }

        if(floatCount > bufferCapacity) {
          bufferCapacity = floatCount;
          // Vertex, normal and texture buffers are views over one direct buffer of 8 interleaved
          // floats (32 bytes) per vertex. The normal slice starts at byte 12 (float 3) and the
          // texture slice at byte 24 (float 6). The buffer only grows; a smaller batch reuses it.
          ByteBuffer buffer = ByteBuffer.allocateDirect(floatCount << 2);
          buffer.order(MesonGLApplet.BIG_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
          vertexBuffer = buffer.asFloatBuffer();
          buffer.position(12);
          normalBuffer = buffer.slice().asFloatBuffer();
          buffer.position(24);
          texBuffer = buffer.slice().asFloatBuffer();
        }

        vertexBuffer.rewind();
        vertexBuffer.put(vertexData, 0, floatCount);
        vertexBuffer.rewind();
        if(count > indexCapacity) {
          indexCapacity = count;
          // Room for count * 3 << 1 = count * 6 ints, so count 10 allocates 60. The array only
          // grows.
          indexBuffer = new int[count * 3 << 1];
        }
      }

      return cacheKey;
    }

    /**
     * Reuses the current scene and raster. The index is passed on as the count.
     */
    public final int prepareBatch(RenderBatch batch, int index, int[] faceIndices, int vertices, float alphaValue, MesonRaster shadow, float scaleValue, float[] matrixValues, int key) {
      return prepareBatch(scene, raster, index, faceIndices, vertices, batch, alphaValue, shadow, scaleValue, matrixValues, key);
    }

    public final void endBatch(GL2 gl) {
      if(MesonScene.useAcceleration) {
        return;
      }

      if(!depthPass) {
        return;
      }

      if(frameId > 0) {
        // The open batch is drawn as GL_TRIANGLES with frameId unsigned int indices. Without
        // indices, an open glBegin block is closed instead.
        gl.glDrawElements(4, frameId, 5125, IntBuffer.wrap(indexBuffer, 0, frameId));
      } else if(inBegin) {
        gl.glEnd();
      }

      depthPass = false;
      // The counter advances once per flushed batch.
      MesonGLApplet.activeLightIndex++;
    }

    public final void beginBatch(GL2 gl, boolean z) {
      if(MesonScene.useAcceleration) {
        return;
      }

      if(depthPass) {
        return;
      }

      // A glBegin block is opened only when requested, and not when mipmaps are generated while
      // the shader is active.
      if(z && (!generateMipmaps || !glslShader.isActive())) {
        gl.glBegin(4);
        inBegin = true;
      }

      frameId   = 0;
      depthPass = true;
    }

    public final void setLighting(GL2 gl, boolean lit, boolean z) {
      if(lit == lightingOn && !z) {
        return;
      }

      // The open batch is flushed first, because state changes cannot go between glBegin and glEnd
      // and would also apply to indices already queued.
      endBatch(gl);
      if(lit) {
        gl.glEnable(2896);
        gl.glShadeModel(7425);
      } else {
        gl.glDisable(2896);
        gl.glShadeModel(7424);
      }

      lightingOn = lit;
    }

    public final void setCulling(GL2 gl, boolean culled, boolean z) {
      if(culled == cullingOn && !z) {
        return;
      }

      endBatch(gl);
      if(culled) {
        gl.glEnable(2884);
      } else {
        gl.glDisable(2884);
      }

      cullingOn = culled;
    }

    public final void setTextureEnabled(GL2 gl, boolean z) {
      // Here frameDirty means a texture is bound. Clearing the bound raster forces the next
      // bindTexture to rebind.
      if(!frameDirty & !z) {
        return;
      }

      endBatch(gl);
      if(USE_SHADER_2D || USE_LEPTON_SHADER && glslShader != null && glslShader.handlesTextures()) {
        bindDefaultTexture(gl);
      } else {
        gl.glDisable(3553);
      }

      frameDirty = false;
      boundRaster = null;
      boundTexture = null;
    }

    public final RasterTexture bindTexture(GL2 gl, MesonRaster raster1, boolean clampSFlag, boolean clampTFlag, IntMapper mapper) {
      if(frameDirty && raster1 == boundRaster && clampSFlag == clampS && clampTFlag == clampT) {
        return boundTexture;
      }

      endBatch(gl);
      String s = raster1.getInst() + ".dirtyBits";
      // A "_SELF" dirty flag is reset to "_CLEAN" before binding, so the next bind does not see it
      // again.
      boolean z = blackboardForDirtyCheck(MesonGLApplet.this).getGlobal(s, String.class) == "_SELF";
      if(z) {
        blackboardForDirtyReset(MesonGLApplet.this).setGlobal(s, "_CLEAN");
      }

      boundTexture = bindRasterTexture(gl, raster1, z, true, mapper, cacheKey, blackboardForMipmap(MesonGLApplet.this).getGlobal(raster1.getInst() + ".mipmap", String.class) == "true");
      int i = boundTexture != null && boundTexture.hasMipmaps? 1 : 0;
      // A true flag selects GL_REPEAT and a false one GL_CLAMP_TO_EDGE. Minification is trilinear
      // only when the bound texture has mipmaps; otherwise it is linear.
      gl.glTexParameterf(3553, 10242, clampSFlag? 10497F : 33071F);
      gl.glTexParameterf(3553, 10243, clampTFlag? 10497F : 33071F);
      gl.glTexParameterf(3553, 10241, i != 0? 9987F : 9729F);
      gl.glTexParameterf(3553, 10240, 9729F);
      gl.glTexEnvf(8960, 8704, 8448.0F);
      gl.glEnable(3553);
      frameDirty = true;
      clampS = clampSFlag;
      clampT = clampTFlag;
      boundRaster = raster1;

      return boundTexture;
    }

    public final void setColorMaterial(GL2 gl, boolean colorOn, boolean z) {
      if(colorOn == colorMaterialOn && !z) {
        return;
      }

      endBatch(gl);
      if(colorOn){
        gl.glColorMaterial(1032, 5632);
        gl.glEnable(2903);
      } else {
        // Switching color material off also resets the current color to opaque black.
        gl.glColor4f(0.0F, 0.0F, 0.0F, 1.0F);
        gl.glDisable(2903);
      }

      colorMaterialOn = colorOn;
    }
  }
}
