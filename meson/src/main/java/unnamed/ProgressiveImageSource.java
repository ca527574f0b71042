/*
 * Declares a contract for an image source that loads from bytes, reports frames and decoding
 * levels and progress, and feeds AWT image consumers.
 */
package unnamed;

import java.awt.image.ImageConsumer;
import java.io.IOException;

public interface ProgressiveImageSource {

	/**
	 * Load data from a byte array
	 */
	public void load(final byte[] raw) throws IOException ;
	
	
	/**
	 * Consumer methods.
	 */
	public ImageConsumer getConsumer();
	public void removeConsumer(ImageConsumer ic);
	public boolean isConsumer(ImageConsumer ic);

	
	/**
	 * Getter methods
	 */
	public int getWidth();
	public int getHeight();
	public int getFrameCount();
	public float getProgress();
	public int getLevel();
	public int getMaxLevel();
	public boolean isComplete();

}
