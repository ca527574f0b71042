package unnamed;

/**
 * Prepares ARGB pixels for scaling colour and alpha apart (ImageScaler.scaleSplit): a fully
 * transparent pixel takes the mean colour of its visible neighbours, so its hidden colour does
 * not bleed into the edges of the scaled image. Alpha is kept.
 */
public class PixelFilter
{
   private int[] pixels;
   private int width, height;

   public PixelFilter(int[] pixels, int width, int height)
   {
      this.pixels = pixels;
      this.width = width;
      this.height = height;
   }

   public int[] apply()
   {
      int[] result = pixels.clone();
      for (int y = 0; y < height; y++)
         for (int x = 0; x < width; x++)
         {
            if (pixels[y * width + x] >>> 24 != 0) continue;
            int r = 0, g = 0, b = 0, n = 0;
            for (int j = Math.max(0, y - 1); j <= Math.min(height - 1, y + 1); j++)
               for (int i = Math.max(0, x - 1); i <= Math.min(width - 1, x + 1); i++)
               {
                  int p = pixels[j * width + i];
                  if (p >>> 24 == 0) continue;
                  r += p >> 16 & 0xff;
                  g += p >> 8 & 0xff;
                  b += p & 0xff;
                  n++;
               }
            if (n > 0)
               result[y * width + x] = (r / n) << 16 | (g / n) << 8 | (b / n);
         }
      return result;
   }
}
