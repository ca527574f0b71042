/*
 * Resizes AWT images into ARGB BufferedImages. The short overloads fill in defaults and reach the
 * full scaleSplit, which either draws the image scaled in one pass through scaleDirect or, when
 * splitAlpha is set, scales the alpha channel and the colour channel as two separate opaque images
 * and joins them per pixel. The target size comes from the scale factor when forcedWidth is -1,
 * and from the forced sizes otherwise.
 */
package unnamed;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

public class ImageScaler {
   public static BufferedImage scale(Image origPic, float scale,boolean f)
   {
      return scaleSplit(origPic, scale, -1, -1,f);
   }

   public static BufferedImage scale(Image origPic, float scale)
   {
      return scaleSplit(origPic, scale, -1, -1,false);
   }

   public static BufferedImage scaleDirect(Image origPic, float scale, int forcedWidth, int forcedHeight)
   {
      if (origPic == null) return null;

      // The wait comes before reading the size, since an AWT Image reports -1 for width and height
      // until its size is known.
      ImageLoadWaiter.waitForLoad(origPic, 60000);

      int picWidth = origPic.getWidth(null);
      int picHeight = origPic.getHeight(null);

      // Check width and height are correct
      if (forcedWidth == -1) {
      	forcedWidth = picWidth;
      	forcedHeight = picHeight;
      	if (scale != 1.0f) {
         	// Rounds to nearest: 101 pixels at scale 0.5 gives (int)(50.5 + 0.5) = 51.
         	forcedWidth = (int) (picWidth * scale + 0.5f);
         	forcedHeight = (int) (picHeight * scale + 0.5f);
      	}
      } else {	// if different then force bilinear 
      	// After this, scale is only used to decide the bilinear hint, so any value other than 1
      	// turns that hint on when the forced size differs from the source.
      	if ((forcedWidth != picWidth) || (forcedHeight != picHeight))
      		scale = 0.5f;
      }
      // Min width and height
      if (forcedWidth <= 0)
      	forcedWidth = 1;
      if (forcedHeight <= 0)
      	forcedHeight = 1;


      //
      // Get the graphics2d
      //
      Graphics2D g = null;
      BufferedImage bsi = null;
      try {
         bsi = new BufferedImage(forcedWidth, forcedHeight, BufferedImage.TYPE_INT_ARGB);

         g = bsi.createGraphics();

         // Set render quality method
         if (scale != 1.0f)
         {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         }
         ImageLoadWaiter m_mt = new ImageLoadWaiter();
         // drawImage returns true only once the whole scaled image is drawn; otherwise the loop
         // waits on the observer and retries while waitForComplete returns true, and when it
         // returns false the partly drawn image is returned after an error message.
         do {
            if (System.getProperty("os.name").startsWith("Mac"))
               g.drawImage(origPic, 0, 0, null);

            // Get handle to resized BufferedImage
            if (g.drawImage(origPic, 0, 0, forcedWidth, forcedHeight, 0, 0, picWidth, picHeight, m_mt)) {
               // Done it, so pop out
               return bsi;
            }             

         } while (m_mt.waitForComplete(60000));
         System.err.println("Timed out waiting for pixels.");
         
         return bsi;         
         
      } finally {
         // Runs on both return paths, so the graphics context is always released.
         if (g != null)
            g.dispose();
      }

   }
   
   //
   // Scale by the following amount, 1.0 is same size
   //
   public static BufferedImage scaleSplit(Image origPic, float scale, int forcedWidth, int forcedHeight, boolean splitAlpha)
   {
      return scaleSplit(origPic, scale, forcedWidth, forcedHeight, splitAlpha, true);

   }
   
   
   //
   // Scale by the following amount, 1.0 is same size
   //
   public static BufferedImage scaleSplit(Image origPic, float scale, int forcedWidth, int forcedHeight, boolean splitAlpha, boolean filter)
   {

      //
      // Get the original image as a buffered image
      //
      if( !splitAlpha )
      {
         return scaleDirect( origPic, scale, forcedWidth, forcedHeight );
      }

      int picWidth = origPic.getWidth(null);
      int picHeight = origPic.getHeight(null);
      
      //
      // Grab pixels from image
      //
      int [] pixels = new int[picWidth*picHeight];
      int [] blackOnly = new int[picWidth*picHeight];
      int [] colourOnly = new int[picWidth*picHeight];

      try
      {
         PixelGrabber pg = new PixelGrabber(origPic, 0, 0, picWidth, picHeight, pixels, 0, picWidth);
         pg.grabPixels();
      }
      catch( Exception e )
      {
         // If grabbing throws, the trace is printed and work goes on with whatever the pixel array
         // holds.
         e.printStackTrace();
      }

      // Filter the pixels
      if( filter )
      {
        PixelFilter pixfilt = new PixelFilter( pixels, picWidth, picHeight );
        pixels = pixfilt.apply();
      }
      
      // Get alpha only and colour only 
      for (int loop = 0; loop < pixels.length; loop++)
      {
         // Alpha is copied into all three colour bytes to make an opaque grey pixel that can be
         // scaled like colour.
         int alpha = pixels[loop] >>> 24;
         blackOnly[loop] = 0xff000000 | (alpha << 16) | (alpha << 8) | alpha;
         // The colour copy is made fully opaque, so its scaling works on RGB alone.
         colourOnly[loop] = pixels[loop] | 0xff000000;
      }

      // create buffered images from pixel grabs
      BufferedImage alpha_image = new BufferedImage(picWidth, picHeight, BufferedImage.TYPE_INT_RGB);
      alpha_image.setRGB(0, 0, picWidth, picHeight, blackOnly, 0, picWidth);
      // The alpha image is scaled first, and its result size (aW, aH) is then forced on the colour
      // image so both arrays line up pixel for pixel.
      BufferedImage result = scaleDirect(alpha_image, scale, forcedWidth, forcedHeight);

      int aW = result.getWidth();
      int aH = result.getHeight();


      int [] resizedalpha = new int[aW*aH];

      result.getRGB(0, 0, aW, aH, resizedalpha, 0, aW);

      
      BufferedImage colour_image = new BufferedImage(picWidth, picHeight, BufferedImage.TYPE_INT_RGB);
      colour_image.setRGB(0, 0, picWidth, picHeight, colourOnly, 0, picWidth);
      BufferedImage colourResult = scaleDirect(colour_image, scale, aW, aH);

      int [] resizedColour = new int[aW*aH];

      colourResult.getRGB(0, 0, aW, aH, resizedColour, 0, aW);

      for (int loop = 0; loop < resizedalpha.length; loop++)
      {
         // The grey pixel's low byte holds the scaled alpha, and a shift of 24 moves it to the top
         // byte: 0xff808080 << 24 gives 0x80000000, which is then ORed with the colour's RGB.
         resizedalpha[loop] = (resizedalpha[loop] << 24) | (resizedColour[loop] & 0x00ffffff);
      }

      // result came from scaleDirect as TYPE_INT_ARGB, so writing the joined pixels back into it
      // keeps their alpha.
      result.setRGB(0, 0, aW, aH, resizedalpha, 0, aW);
      return result;
    }

}
