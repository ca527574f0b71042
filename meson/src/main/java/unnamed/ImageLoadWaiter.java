package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Utility to provide synchronous loading of images.
 */
public class ImageLoadWaiter implements ImageObserver {

	private int flags;

	/**
	 * Submits a loading request for the specified image and blocks until all data
	 * is available or the timeout elapses (0 waits without limit).
	 */
	public static boolean prepareAndWait(Image image, long timeout) {
		ImageLoadWaiter waiter = new ImageLoadWaiter();
		if (waiter.prepare(image)) {
			return true;
		}
		return waiter.waitForComplete(timeout);
	}

	/**
	 * Checks the current load size of the specifed image and blocks until
	 * an image with nonzero sides has been loaded.
	 */
	public static boolean waitForLoad(Image image, long timeout) {
		ImageLoadWaiter waiter = new ImageLoadWaiter();
		if (image.getHeight(waiter) > 0 && image.getWidth(waiter) > 0) {
			return true;
		}
		return waiter.waitForSize(timeout);
	}

	public ImageLoadWaiter() {
	}

	public ImageLoadWaiter(Image image) {
		prepare(image);
	}

	/**
	 * Returns true if the image is already fully prepared.
	 */
	public synchronized boolean prepare(Image image) {
		// checkImage seeds the flags with any status already known. prepareImage then starts
		// loading and registers this object as the observer.
		flags = Toolkit.getDefaultToolkit().checkImage(image, -1, -1, this);
		return Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this);
	}

	/**
	 * Records the reported flags and wakes any waiting thread.
	 */
	public synchronized boolean imageUpdate(
		Image image,
		int infoflags,
		int x,
		int y,
		int width,
		int height) {
		// Flags are ORed in so that bits from earlier callbacks are kept.
		flags |= infoflags;
		notify();
		return true;
	}

	public synchronized boolean hasSize() {
		return (flags & ImageObserver.HEIGHT) != 0 && (flags & ImageObserver.WIDTH) != 0;
	}

	public synchronized boolean isComplete() {
		// FRAMEBITS counts as complete, so a multi-frame image does not keep the wait going until
		// ALLBITS.
		return (flags & ImageObserver.ALLBITS) != 0 || (flags & ImageObserver.FRAMEBITS) != 0;
	}

	public synchronized boolean hasError() {
		return (flags & ImageObserver.ERROR) != 0;
	}

	public synchronized boolean waitForComplete(long timeout) {
		long startTime = System.currentTimeMillis();
		while (!isComplete() && !hasError()) {
			// A timeout of 0 waits without limit in 1 ms slices. Example: with timeout 1000 each
			// wait lasts up to 501 ms.
			if (timeout == 0 || startTime + timeout >= System.currentTimeMillis()) {
				try {
					wait(1 + timeout / 2);
				} catch (InterruptedException x) {
					// An interrupt ends the wait with false.
					return false;
				}
			} else {
				break;
			}
		}
		return isComplete();
	}

	public synchronized boolean waitForSize(long timeout) {
		long startTime = System.currentTimeMillis();
		while (!hasSize() && !hasError()) {
			if (timeout == 0 || startTime + timeout >= System.currentTimeMillis()) {
				try {
					wait(1 + timeout / 2);
				} catch (InterruptedException x) {
					return false;
				}
			} else {
				break;
			}
		}
		return hasSize();
	}
}
