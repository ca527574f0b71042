/*
 * Precomputes 20 copies of an image whose per-pixel alpha is scaled from 0 up to 1, then draws the
 * copy nearest a requested transparency. The constructor waits for the image to load, grabs its
 * ARGB pixels and builds each frame, and drawFaded only reads the finished array. Drawing also
 * shifts the image right and down by up to 8 pixels as transparency falls.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class FadeImages {
	
	private int steps = 20;
	private Image image;
	/**
	 * Sized from steps when the field is initialised, so steps must stay declared above it; frame
	 * i holds alpha scale i/19.
	 */
	private Image[] fadeImages = new Image[steps];
	
	public FadeImages(Image image){
	
		this.image = image ;
		buildFrames();
	}

	public void drawFaded(Graphics g, int x, int y, float transparency){
		
		Image toDraw = image;
		
		if (transparency < 1.0f) {
			
			// Only values below 1.0 pick a frame, rounded to the nearest one: transparency 0.5
			// gives (int)(10.5) = 10, and the result is clamped to 0..19.
			int step = (int)(transparency * (float) steps + 0.5f);
			
			if (step > steps-1)
				step = steps-1;
			if (step < 0)
				step = 0;
			
			toDraw = fadeImages[step];
		}
				
		// At transparency 0.5 the image lands at x+4, y+4; at exactly 1.0 the original is drawn at
		// x, y.
		g.drawImage(toDraw, x + (int)((1.0f-transparency)*8), (int)(y + (1.0f-transparency)*8), null);		
	}
	
	private final void buildFrames(){
		
		// Width and height stay -1 until known, so the loop polls every 32 ms until they are
		// known, or stops without frames if loading fails.
		image.getWidth(null);
	    image.getHeight(null);

	    int width;
	    int height;
	    
	    do {	    
	    	 	
	    	try {
	    		
	    		Thread.sleep(32);
	    		
	    	} catch (InterruptedException e) {}
	    	    	
	    	width = image.getWidth(null);
	    	
	    	height = image.getHeight(null);
	    	
	    	if ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null)
	    			& (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
	    		return;
	   
	    } while (width == -1 || height == -1);        
	
	    //-- convert image into a pixel array
	    int[] pixels = new int[width * height];
	    
	    PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
	    
	    try {
	      pg.grabPixels();
	    } catch (Exception e) {
	    	e.printStackTrace(System.out);	      
	    }
		
	    float currentStep = 0f;
	    // Dividing by steps-1 gives the last of the 20 frames scale 1.0 (19 * 1/19), matching the
	    // unfaded alpha up to float rounding.
	    float stepSize = 1.0f/(float) (steps-1);
		
		for (int i=0; i<steps; i++) {							
			
			makeFrame(pixels, width, height, i, currentStep);
			
			currentStep = currentStep + stepSize;	
		}
	}

	private final void makeFrame(int[] pixels, int width, int height, int frame, float alpha){
		
		int[] pixels2 = new int[width*height];
		
		for (int i=0; i<pixels2.length; i++){
			
			//-- grab the alpha channel of this pixel and fade it			
			int alphaChannel = (int)(((pixels[i] >> 24) & 0xff) * alpha);
			
			if (alphaChannel < 0)
				alphaChannel = 0;
			if (alphaChannel > 255)
				alphaChannel = 255;
			
			// Keeps the RGB bits and replaces only the alpha byte, clamped to one byte before the
			// shift: 0x80FF0000 at alpha 0.5 becomes 0x40FF0000.
			pixels2[i] = (pixels[i] & 0xffffff) | (alphaChannel << 24);
		}
	    
		//-- convert pixels back into an image and store it
		Image image2 = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels2, 0, width));
		
		fadeImages[frame] = image2;		
	}	
	
}
