package com.brivorio.meson.gl;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.awt.Dimension;
import java.nio.IntBuffer;
import java.util.Vector;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import unnamed.Displayable;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.GraphicMemoryTracker;
import unnamed.IntMapper;
import unnamed.PresentationSettings;
import unnamed.RenderBatch;
import unnamed.TextureCache;
import unnamed.TransitionTarget;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget
{
   public boolean SIMULATE_SECOND_GEN_VOSK = false;
   private static String cachedRendererName = null;
   
   private static boolean initialized = false;
   private boolean glInitialized = false;
   private static FrameBufferObject renderState;
   private static boolean freezeMode = false;
   private static int frameCounter;
   private static float memoryScale = 0;
   
   private Vector pendingRasters = new Vector();
   private Vector deferredEvents = new Vector();
   public static boolean DETECT_FAKE_ISDIRTY = false;
   private static boolean clipEnabled = false;
   private static boolean deferredMode = false;
   private static boolean autoRefresh = true;

   private boolean dragging;
   private static boolean debugTimingEnabled = true;
   /**
    * Read once at class load from the os.name system property.
    */
   public static boolean isMac = System.getProperty("os.name").startsWith("Mac");  //$NON-NLS-1$ //$NON-NLS-2$
   private MesonGLWhiteboard whiteboard2;
   
   public static boolean REUSE_TEXTURES = true;
   
   public int[] bufferIds;
   public boolean fastShadowRequested = false;
   public boolean enableShader = true;
   public boolean generateMipmaps = false;
   public boolean debugTiming = false;
   private GpuTimer cameraHelper;
   private static float[][] gammaTable = new float[10][256];
   
   public GLAutoDrawable saveDrawable;
   public int maxTextureSize = 65536;
   public int maxSize = 65536;
   public int limitTextureSize = 0;
   public boolean allowSmallTextures = true;
   public boolean allowResizing = true;
   
   class RasterTexture
   {
      public String instKey;
      public int texWidth;
      public int texHeight;
      public int texFormat;
      public int[] texPixels;
      public int texId;
      public boolean fullyLoaded;
      public boolean mipmapped;
      public Dimension rasterSize;
      public int[] lookupPixels;
      public int lookupTexId;
      public boolean hasLookup;
      public boolean downscaled;
      public long lastTimeMicros;
      public long pixelChecksum;
      
      public RasterTexture()
      {
         instKey = ""; //$NON-NLS-1$
         // -1 means no GL texture has been created yet, for both texId and lookupTexId.
         texId = -1;
         rasterSize = new Dimension();
         lookupTexId = -1;
         pixelChecksum = 1;
      }

      /**
       * Cheap checksum over a sparse sample of the pixels, used to skip re-uploading unchanged images.
       */
      private final long checksum(int[] pixels, int width, int height)
      {
         // Sums every fifth pixel, with the start column moved by one on each row: row 0 reads
         // x=0,5,10 and row 1 reads x=1,6,11. The shift runs 0 to 3 on the int before it is added
         // to the long, so bits shifted past 32 are lost.
         long output = 0;
         int skip = 5;
         int shift = 0;
         for (int y=0; y<height; y++)
         {
            for (int x=y%skip; x<width; x+=skip)
            {
               output += (pixels[y*width+x]<<shift);
               shift = (shift+1) & 3;
            }
         }
         return output;
      }
      
      /**
       * Drops the CPU pixel copies and either hands the texture to TextureCache or deletes it. The
       * lookup texture is deleted only while generateMipmaps is set.
       */
      public final void release2(GL2 gl)
      {
         texPixels = null;
         lookupPixels = null;
         if (REUSE_TEXTURES) 
            TextureCache.store(gl, this);
         else
         {
            if (texId != -1)
            {
               gl.glDeleteTextures(1, new int[]{texId}, 0);
               GraphicMemoryTracker.TextureLoader.untrackTexture(texId);
            }
            texId = -1;
         }
         if (generateMipmaps)
         {
            if (lookupTexId != -1)
            {
               gl.glDeleteTextures(1, new int[]{lookupTexId}, 0);
               GraphicMemoryTracker.TextureLoader.untrackTexture(lookupTexId);
            }
            lookupTexId = -1;
         }
         if (bufferIds != null)
         {
            // bufferIds belong to the enclosing applet and are deleted through saveDrawable's GL,
            // not the gl passed in.
            saveDrawable.getGL().glDeleteBuffers(bufferIds.length, bufferIds, 0);
            for (int k=0; k<bufferIds.length; k++)
               GraphicMemoryTracker.TextureLoader.untrackBuffer(bufferIds[k]);
            bufferIds = null;
         }
      }
      
      /**
       * Uploads raster r into this entry's GL texture, reusing the existing texture when size and
       * format are unchanged and recreating it otherwise. With a mapper and generateMipmaps on,
       * the mapping goes into a 256-entry 1D lookup texture on unit 1 rather than into the pixels.
       */
      public final void upload(GL2 gl, MesonRaster r, boolean isSmall, IntMapper end, int currentTextureLevel, boolean doMipmap)
      {
         int[] texes;
         if (generateMipmaps)
            gl.glActiveTexture(GL2.GL_TEXTURE0);
         if (end != null && generateMipmaps)
         {
            // grey ramp mapped through the lookup, kept as a 1D texture on unit 1
            if (lookupPixels == null)
               lookupPixels = new int[256];
            for (int level=0; level<256; level++)
               lookupPixels[level] = end.mapIndex(0xFF000000 | level<<16 | level<<8 | level);
            lookupPixels = fixEndian(lookupPixels, true);
            // The mapping now lives in the lookup texture, so clearing end keeps the CPU copy
            // loops below from applying it a second time.
            end = null;
            boolean created = false;
            if (lookupTexId == -1)
            {
               gl.glGenTextures(1, texes = new int[1], 0);
               lookupTexId = texes[0];
               created = true;
            }
            gl.glActiveTexture(GL2.GL_TEXTURE0+1);
            gl.glEnable(GL2.GL_TEXTURE_1D);
            gl.glBindTexture(GL2.GL_TEXTURE_1D, lookupTexId);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
            gl.glTexParameterf(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
            if (created)
            {
               gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, GL2.GL_RGBA8, 256, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(lookupPixels));
               GraphicMemoryTracker.TextureLoader.trackTexture1D(gl, 0, 256, 4, getClass());
            }
            else
               gl.glTexSubImage1D(GL2.GL_TEXTURE_1D, 0, 0, 256, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(lookupPixels));
            gl.glDisable(GL2.GL_TEXTURE_1D);
            gl.glActiveTexture(GL2.GL_TEXTURE0);
            gl.glEnable(GL2.GL_TEXTURE_2D);
            hasLookup = true;
            // Only the lookup changed for the same instance, so the already uploaded 2D texture is
            // left as is.
            if (texPixels != null && r.getInst().equals(instKey))
               return;
         }
         else
         {
            lookupPixels = null;
            hasLookup = false;
         }
         instKey = r.getInst();
         // Previous size and format, compared below to decide whether the old texture can take a
         // sub-image update.
         int caughtTexWidth = texWidth;
         int caughtTexHeight = texHeight;
         int caughtTexFormat = texFormat;
         // The mipmap build path is used only for a small, fully loaded, unmapped raster and only
         // when no texture size limit is set.
         fullyLoaded = doMipmap && isSmall && end == null && r.completelyLoaded() && limitTextureSize == 0;
         r.getSize(rasterSize);
         if (!isSmall && !allowResizing)
         {
            texWidth = rasterSize.width;
            texHeight = rasterSize.height;
         }
         else
         {
            texWidth = toBufferFlag(rasterSize.width);
            texHeight = toBufferFlag(rasterSize.height);
         }
         downscaled = isSmall;
         if (isSmall)
         {
            // For small textures the adjusted size is halved whenever it differs from the raster
            // size.
            if (rasterSize.width != texWidth) texWidth >>= 1;
            if (rasterSize.height != texHeight) texHeight >>= 1;
            if (!fullyLoaded)
            {
               if (texWidth > maxTextureSize) texWidth = maxTextureSize;
               if (texHeight > maxTextureSize) texHeight = maxTextureSize;
            }
         }
         else
         {
            if (texWidth > maxSize) 
            {
               texWidth = maxSize;
               downscaled = true;
            }
            if (texHeight > maxSize) 
            {
               texHeight = maxSize;
               downscaled = true;
            }
         }
         if (r.hasPixelAlpha() || (!isSmall && !allowSmallTextures))
            texFormat = GL2.GL_RGBA8;
         else
         {
            if (allowSmallTextures && r.getDepth() < 32)
               texFormat = GL2.GL_RGB5;
            else
               texFormat = GL2.GL_RGB8;
         }
         // glTexSubImage2D cannot change a texture's size or internal format, so any change here
         // forces a new texture.
         if (texId != -1 && (texWidth != caughtTexWidth || texHeight != caughtTexHeight || texFormat != caughtTexFormat || (fullyLoaded && !REUSE_TEXTURES)))
         {
            gl.glDeleteTextures(1, new int[]{texId}, 0);
            GraphicMemoryTracker.TextureLoader.untrackTexture(texId);
            texId = -1;
         }
         boolean created = false;
         if (texId == -1)
         {
            gl.glGenTextures(1, texes = new int[1], 0);
            texId = texes[0];
            created = true;
         }
         gl.glBindTexture(GL2.GL_TEXTURE_2D, texId);
         // A proxy texture reports width 0 when the driver refuses the size, in which case both
         // sides are capped at 512.
         if (created && isSmall && MesonGLApplet.this.limitTextureSize != 0 && !fullyLoaded)
         {
            // probe with a proxy texture whether the requested size is accepted
            if (texWidth*texHeight > 0)
            {
               gl.glTexImage2D(GL2.GL_PROXY_TEXTURE_2D, 0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, null);
               gl.glGetTexLevelParameteriv(GL2.GL_PROXY_TEXTURE_2D, 0, GL2.GL_TEXTURE_WIDTH, texes = new int[1], 0);
               if (texes[0] == 0)
               {
                  System.err.println(""+texWidth+" x "+texHeight+" texture "+instKey+" will not fit.  Scaling down.");
                  if (texWidth > 512) texWidth = 512;
                  if (texHeight > 512) texHeight = 512;
               }
            }
         }
         
         if (texWidth != rasterSize.width || texHeight != rasterSize.height || r.getDepth() != 32 || end != null)
         {
            if (r.getDepth() != 32 || end != null || downscaled)
            {
               // Never writes into the raster's own pixel array; a new buffer is made when
               // texPixels is shared with it or too small.
               if (texPixels == null || texPixels == r.getPixels() || texPixels.length < texWidth*texHeight)
                  texPixels = new int[texWidth*texHeight];
               if (downscaled)
               {
                  float[] temp = new float[4];
                  // Nearest sampling by source step, e.g. a 1000 wide raster into a 512 wide
                  // texture steps about 1.95 source pixels per texel.
                  float deltaX = (float)rasterSize.width/texWidth;
                  float deltaY = (float)rasterSize.height/texHeight;
                  // Without wrapping, samples near the right and bottom edges do not pick up
                  // texels from the opposite side.
                  r.setWrap(false, false);
                  for (int y=0; y<texHeight; y++)
                  {
                     int textureBase = y*texWidth;
                     for (int x=0; x<texWidth; x++)
                     {
                        if (r.getTexel(x*deltaX, y*deltaY, 0, temp))
                        {
                           // temp[0] goes to the top byte, so the sample order must match ARGB.
                           // Failed samples become 0, fully transparent black.
                           int argb = ((int)temp[0]<<24) | ((int)temp[1]<<16) | ((int)temp[2]<<8) | (int)temp[3];
                           if (end != null)
                              argb = end.mapIndex(argb);
                           texPixels[textureBase+x] = argb; 
                        }
                        else
                           texPixels[textureBase+x] = 0; 
                     }
                  }
               }
               else
               {
                  // Only the raster's own width and height are written; texels beyond them in each
                  // row are left as they were.
                  for (int y=0; y<rasterSize.height; y++)
                  {
                     int textureBase = y*texWidth;
                     for (int x=0; x<rasterSize.width; x++)
                     {
                        int pixel = r.getPixel(x, y);
                        if (end != null)
                           pixel = end.mapIndex(pixel);
                        texPixels[textureBase+x] = pixel; 
                     }
                  }
               }
               fixEndian(texPixels, true);
            }
            else
            {
               if (texPixels == null || texPixels == r.getPixels() || texPixels.length < texWidth*texHeight)
                  texPixels = new int[texWidth*texHeight];
               // Rows are read with the raster's width as stride and written with texWidth as
               // stride.
               int stride = r.getWidth();
               int[] inPixels = r.getPixels();
               for (int y=0; y<rasterSize.height; y++)
               {
                  int textureBase = y*texWidth;
                  int pixelBase = y*stride;
                  for (int x=0; x<rasterSize.width; x++)
                     texPixels[textureBase+x] = inPixels[pixelBase+x]; 
               }
               fixEndian(texPixels, true);
            }
         }
         else
            texPixels = fixEndian(r.getPixels(), false);
         
         // reweight partially transparent pixels for the current texture level
         if (currentTextureLevel > 1 && r.hasPixelAlpha() && isSmall)
         {
            // Rescales colour by weights[alpha]/alpha and replaces alpha with the weight. For
            // example alpha 128 with weight 64 gives scale 0.5, so red 200 becomes 100 and alpha
            // becomes 64.
            float[] weights = getFrameHistory()[currentTextureLevel];
            int[] output;
            // Copies first when the pixels are the raster's own array, so the raster is not
            // changed; otherwise the rewrite is in place.
            if (texPixels == r.getPixels())
            {
               output = new int[texPixels.length];
               System.arraycopy(texPixels, 0, output, 0, output.length);
            }
            else
               output = texPixels;
            for (int k=texPixels.length-1; k>=0; k--)
            {
               int old = texPixels[k];
               int alpha = (old>>>24);
               // Fully transparent and fully opaque pixels are left unchanged.
               if (alpha <= 0 || alpha >= 255)
                  continue;
               float scale = weights[alpha]/alpha;
               int r0 = (int)(((old>>16)&0xFF) * scale + .5f);
               if (r0 < 0) r0 = 0;
               else if (r0 > 0xFF) r0 = 0xFF;
               int g0 = (int)(((old>> 8)&0xFF) * scale + .5f);
               if (g0 < 0) g0 = 0;
               else if (g0 > 0xFF) g0 = 0xFF;
               int b0 = (int)(((old    )&0xFF) * scale + .5f);
               if (b0 < 0) b0 = 0;
               else if (b0 > 0xFF) b0 = 0xFF;
               int new0 = ((int)(weights[alpha]+.5f)<<24) | (r0<<16) | (g0<<8) | b0;
               output[k] = new0;
            }
            texPixels = output;
         }

         if (MesonGLApplet.isMac)
         {
            // Apple texture storage hint: shared
            gl.glTexParameteri(GL2.GL_TEXTURE_2D, 0x85BC, 0x85BF);
            if (lookupPixels != null && generateMipmaps)
               gl.glTexParameteri(GL2.GL_TEXTURE_1D, 0x85BC, 0x85BF);
         }
         // A new texture needs a full glTexImage2D; an existing one of the same size is updated
         // with glTexSubImage2D.
         if (created)
         {
            if (fullyLoaded)
               build2DMipmaps(gl, texFormat, texWidth, texHeight, texPixels, instKey, created, /*mipmap*/false);
            else
            {
               if (MesonApplet.preferRgba && !SIMULATE_SECOND_GEN_VOSK)
               {
                  // Channel order is swapped before uploading as RGBA.
                  texPixels = BGRAtoRGBA(texPixels, texWidth*texHeight);
                  gl.glTexImage2D(GL2.GL_TEXTURE_2D, /*level*/0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               }
               else
                  gl.glTexImage2D(GL2.GL_TEXTURE_2D, /*level*/0, texFormat, texWidth, texHeight, /*border*/0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               streamCount++;
               // Counts uploads and texels, e.g. a 512 x 256 upload adds 131072.
               totalPixels += texWidth*texHeight;
               GraphicMemoryTracker.TextureLoader.trackTexture2D(gl, /*level*/0, texWidth, texHeight, 4, getClass());
            }
         }
         else
         {
            MesonGLApplet.getBlackboard(MesonGLApplet.this).getTimeMicros();
            if (fullyLoaded)
               build2DMipmaps(gl, texFormat, texWidth, texHeight, texPixels, instKey, created, mipmapped);
            else if (MesonApplet.preferRgba && !SIMULATE_SECOND_GEN_VOSK)
            {
               if (isCapturing())
                  drawPixels(MesonGLApplet.this, gl, texWidth, texHeight, texPixels);
               else
               {
                  long checksum = 1;
                  // With DETECT_FAKE_ISDIRTY off the upload always happens and pixelChecksum is
                  // set to 1. With it on, an unchanged sampled checksum skips the upload.
                  if (!DETECT_FAKE_ISDIRTY || ((checksum = checksum(texPixels, texWidth, texHeight)) != pixelChecksum))
                  {
                     texFormat = GL2.GL_RGBA;
                     texPixels = BGRAtoRGBA(texPixels, texWidth*texHeight);
                     gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, /*level*/0, /*offsetX*/0, /*offsetY*/0, texWidth, texHeight, texFormat, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
                     streamCount++;
                     totalPixels += texWidth*texHeight;
                     pixelChecksum = checksum;
                  }
               }
            }
            else
            {
               gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, /*level*/0, /*offsetX*/0, /*offsetY*/0, texWidth, texHeight, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(texPixels));
               streamCount++;
               totalPixels += texWidth*texHeight;
            }
         }
         // Once set, mipmapped stays true for this entry.
         mipmapped |= fullyLoaded;
      }
   }

   class BatchState
   {
      public MesonScene scene;
      public MesonRaster raster;
      public RenderBatch frameData;
      public int vertexCount;
      public int lightCount;
      public int[] boneIndices;
      public float minScale;

      /**
       * Each light uses 6 entries in lightData and entries 3 to 5 are read here, with z negated.
       * Only values below -0.75 add anything, and the added term 4*(a+0.75) is 0 at the threshold.
       * For example a = -1 adds intensity times -1. The sum is scaled by minScale.
       */
      public double sampleShadow(double x0, double y0, double z0)
      {
         double output = 0;
         for (int light=0; light<frameData.lights.length; light++)
            if (frameData.lights[light].enabled)
            {
               int offs = light*6 + 3;
               double attenuation = x0 * frameData.lightData[offs] + y0 * frameData.lightData[offs + 1] - z0 * frameData.lightData[offs + 2];
               if (attenuation < -0.75)
                  output += frameData.lights[light].intensity * (4*(attenuation + 0.75));
            }
         return output*minScale;
      }
   }

   public static final float[][] NORMALS;
   public static int streamCount, totalPixels;

}
