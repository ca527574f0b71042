/*
 * Three in-place 3x3 filters, over packed RGB ints or float samples, weigh the centre against its
 * neighbours so that flat areas keep their value and differences from the neighbours grow. Each
 * treats the first pixel as background and leaves matching pixels unchanged. The first and last
 * columns are also left unchanged.
 */
package unnamed;

public class SmoothingFilter
{
	/**
	 * Centre weight minus four diagonal neighbours is 6, so dividing by 6 keeps a flat value: 10v
	 * - 4v = 6v.
	 */
	private final int centerWeight = 10, neighbourDivisor = 6;

	public void smoothRgb(int pixels[], int width, int height)
	{
		int x, y, p, r, g, b, e=0;
		int _height = height;
		int offset = width - 2;
		int off = 0;
		int bgColor=pixels[0];

		// Filters rows 1 to height-3 and columns 1 to width-3. off is advanced before use, so it
		// equals y * width.
		for(y = 1; y < _height-2; y++) 
		{
			off += width;
			
			for( x = 1, p = off+1; x < offset; x++, p++) 
			{
					if( pixels[p]!=bgColor) // "ignore" background color
					{
						//center color
						e=(((pixels[p]>>>16)&0xff) * centerWeight);
						r = e;
						e=(((pixels[p]>>>8)&0xff) * centerWeight);
						g = e;
						e=(pixels[p]&0xff) * centerWeight;
						b = e;

						//neighbour colors
						int po = off-width;
						// Reads only the four diagonal neighbours, on the row above and then the
						// row below, and the row above was already rewritten in this pass. E.g.
						// centre red 100 with diagonals 40: (1000 - 160) / 6 = 140.
						for( int i = -1; i <= 1; i+=2)
						{
							for( int j = -1; j <= 1; j+=2)
							{
								e=pixels[ po+x+j];
								r -= (e>>>16)&0xff;
								g -= (e>>>8)&0xff;
								b -= (e)&0xff;
							}
							po += (2*width);
						}

						//normalize
						r /= neighbourDivisor;
						g /= neighbourDivisor;
						b /= neighbourDivisor;

						if(r>255) r = 255;
						else if(r < 0) r = 0;

						if(g>255) g = 255;
						else if(g < 0) g = 0;

						if(b>255) b = 255;
						else if(b < 0) b = 0;

						pixels[ p] = (pixels[p]&0xff000000) | (r<<16) | (g<<8) | b;
					} // bgColor
		    }
		}
	}
 
	public void filterRgb(int pixels[], int width, int height)
	{
	     int x, y, p1, p2, p3, r, g, b, e=0;
	     int r1, r2, r3, g1, g2, g3, b1, b2, b3;
	     int _height = height;
	     int off = 0;

		 int bgColor=pixels[0];
		 int prevFlag=0;
		 // The unmodified copy supplies the row above, which may already be rewritten. The current
		 // and next rows are read ahead of the write position, so they still hold original values.
		 int[] src = pixels.clone();

		 for(y = 0; y < _height; y++) 
		 {
			// After each filtered row the next one is skipped, unless a non-background pixel was
			// seen in it while filtering, which clears prevFlag.
			if(prevFlag==1){prevFlag=0;continue;}

		    prevFlag=1;
			off = y*width;

			// The first and last rows reuse themselves as the missing neighbour row.
			int up = (y==0) ? 0 : off-width;
			int down = (y==_height-1) ? off : off+width;

			int offC = off;
			int offU = up;
			int offD = down;

			// end of the processed columns
			int lineByteOffset = off+width-2;

			//toprow
			p1 = src[offU++];
			p2 = src[offU++];
			p3 = src[offU++];
			
			//center row
			r1 = pixels[offC++];
			r2 = pixels[offC++];
			r3 = pixels[offC++];
			
			//bottom row
			g1 = pixels[offD++];
			g2 = pixels[offD++];
			g3 = pixels[offD++];
		
			for(x = off+1; x < lineByteOffset; x++) 
			{
				if(r2!=bgColor)
				{
					//center color
					e=(r2>>>12)&0xff0;
					r = e;
					e=((r2>>>4)&0xff0);
					g = e;
					e=(((r2<<4)&0xff0));
					b = e;

					//top row
					e=p1;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;
					e=p2;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;
					e=p3;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;

					//center row
					e=r1;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;
					e=r3;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;

					//bottom row
					e=g1;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;

					e=g2;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;

					e=g3;
					r -= (e>>>16)&0xff;
					g -= (e>>>8)&0xff;
					b -= e&0xff;

					//normalize
					r >>= 3;
					g >>= 3;
					b >>= 3;

					if(r>255)
						r = 255;
					else if(r < 0)
						r = 0;

					if(g>255)
						g = 255;
					else if(g < 0)
						g = 0;

					if(b>255)
						b = 255;
					else if(b < 0)
						b = 0;

					pixels[ x] = (r2&0xff000000) | (r<<16) | (g<<8) | b;
				}// bgColor

				//shifting in
				p1=p2;
				p2=p3;
				p3=src[offU++];

				r1=r2;
				r2=r3;
				r3=pixels[offC++];

				g1=g2;
				g2=g3;
				g3=pixels[offD++];

				if(prevFlag==1 && g3!=bgColor)
				{// a non-background pixel below: process the next row as well
					prevFlag=0;
				}
			} //x
		 } //y
	} //method


	public void smoothFloat(float pixels[], int width, int height)
	{
        int x, y, p;
        float r;
		int _height = height;
		int offset = width - 1;
		float bgColor=pixels[0];

		float[] dpixels = new float[width*height];

		// filter into a copy so only original values are read
		System.arraycopy(pixels, 0, dpixels, 0, width*height);

		for(y = 1; y < _height-1; y++)
		{
			int off = y*width;
			for(x = 1, p = off+x; x < offset; x++, p++)
			{
				// Samples within 0.1 of the first one count as background and keep their value.
				if(!(Math.abs(pixels[p]-bgColor)<0.1))
				{
					//center color
					r = pixels[p]*centerWeight;

					//neighbour colors
		            int po = off-width;

					for( int i = -1; i <= 1; i+=2)
					{
						for(int j = -1; j <= 1; j+=2)
						{
							r -= pixels[po+x+j];
						}
						po += (2*width);
					}

					//normalize
					r /= neighbourDivisor;

					//range fit (255)
					if(r>255) r = 255;
					else if(r<0) r = 0;

					dpixels[p] = r;
				 }
			}
		 }

		// copy the filtered values back to the original image
        System.arraycopy(dpixels, 0, pixels, 0, width*height);
	 }
}
