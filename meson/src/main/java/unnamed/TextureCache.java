/*
 * Keeps released RasterTexture objects in a static pool grouped by exact width and height, so
 * store hands a texture back and acquire takes one of the same size without allocating. Textures
 * in formats other than RGB8 or RGBA8 are deleted instead of pooled. When the total texel area
 * exceeds max, store evicts the texture with the smallest timestamp until it fits; 2048x2048
 * entries are skipped by eviction while their peak count is six or less.
 */
package unnamed;

import com.brivorio.meson.gl.MesonGLApplet.RasterTexture;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL;

public class TextureCache
{
  private static int totalBytes = 0;        // the total texel area (width*height) of all cached textures
  private static int max = 33554432;
  private static Hashtable entriesBySize = new Hashtable();
  private static int entryCount = 0;        // the total number of entries in the entriesBySize hash
  private static int largeEntryCount = 0;   // the total number of large entries in the cache
  private static int maxLargeEntryCount = 0;   // the peak number of large entries held in the cache

  public static void store(GL gl,RasterTexture tex)
  {
    // if the texture is not an 8 bit RGB or RGBA texture, delete the texture instead of caching it
    if ( tex.texFormat!=GL.GL_RGBA8 && tex.texFormat != GL.GL_RGB8 )
    {
        gl.glDeleteTextures( 1, new int[]{tex.texId}, 0 );
        GraphicMemoryTracker.instance.untrackTexture( tex.texId );
        return;
    }

    Long hexFeatureSize = cacheKey( tex.texWidth, tex.texHeight );

    Vector textures = (Vector)entriesBySize.get( hexFeatureSize );
    if ( textures==null )
    {
      textures = new Vector();
      entriesBySize.put( hexFeatureSize, textures );
    }

    // The timestamp drives eviction order; the most recently stored texture is the last candidate.
    tex.lastTimeMicros = System.currentTimeMillis();
    textures.addElement( tex );
    totalBytes += tex.texWidth*tex.texHeight;

    entryCount++;
    if ( tex.texWidth==2048 && tex.texHeight == 2048 )
    {
      largeEntryCount++;

      if ( largeEntryCount>maxLargeEntryCount )
        maxLargeEntryCount = largeEntryCount;
    }

    // If the newly stored texture is the only candidate left, it is evicted itself.
    while( totalBytes>max )
    {
      evictOldest( gl );
    }
  }

  public static RasterTexture acquire( int width, int height )
  {
    RasterTexture existingTexture = null;

    Long hexFeatureSize = cacheKey( width, height );

    Vector textures = (Vector)entriesBySize.get( hexFeatureSize );

    if ( textures==null )
      return null;

    // Takes the earliest stored texture of that size; an emptied list stays in the table, and null
    // means no match.
    if ( !textures.isEmpty() )
    {
      existingTexture = (RasterTexture)textures.firstElement();
      textures.remove( existingTexture );

      totalBytes -= width*height;

      entryCount--;
      if ( width==2048 && height == 2048 )
        largeEntryCount--;
    }

    return existingTexture;
  }

  private static Long cacheKey(int width,int height)
  {
    // Width fills the high 32 bits and height the low 32, e.g. 512x256 gives (512<<32)|256;
    // evictOldest splits keys the same way.
    long concat = ((long)width<<32)|(long)height;
    return new Long( concat );
  }

  public static int getEntryCount()
  {
      return entryCount;
  }

  public static int getTotalBytes()
  {
      return totalBytes;
  }

  private static void evictOldest( GL gl )
  {
    RasterTexture firstI = null;
    Vector victimVec = null;
    long lruTime = Long.MAX_VALUE;
    long bestSize = 0;
    int bestWidth = 0;
    int bestHeight = 0;

    Enumeration keys = entriesBySize.keys();
    while( keys.hasMoreElements() )
    {
      Long key = (Long)keys.nextElement();

      long width = (key.longValue())>>>32;
      long height = (key.longValue())&0xFFFFFFFFL;

      // Large textures are protected while the peak count is at most six; at a peak of seven they
      // become candidates, and evicting one at the peak lowers it back to six.
      if ( width==2048 && height==2048 && maxLargeEntryCount<=6 )
        continue;

      Vector iVec = (Vector)entriesBySize.get( key );
      for( int i=0; i<iVec.size(); i++ )
      {
        RasterTexture tex = (RasterTexture)iVec.elementAt( i );
        if ( tex.lastTimeMicros<lruTime )
        {
          lruTime = tex.lastTimeMicros;
          firstI = tex;
          victimVec = iVec;
          bestSize = width*height;

          bestWidth = (int)width;
          bestHeight = (int)height;
        }
      }
    }

    if ( victimVec!=null )
    {
        gl.glDeleteTextures( 1, new int[]{firstI.texId}, 0 );
        GraphicMemoryTracker.instance.untrackTexture( firstI.texId );

        victimVec.remove( firstI );
        // bestSize is the same width*height that store added, keeping totalBytes balanced.
        totalBytes -= bestSize;

        entryCount--;

        if ( firstI.texWidth==2048 && firstI.texHeight==2048 )
        {
          if ( largeEntryCount==maxLargeEntryCount )
            maxLargeEntryCount--;
          largeEntryCount--;
        }
    }
  }
 }
