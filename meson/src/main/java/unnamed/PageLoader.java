/*
 * Watches the thumbnail directory that a PageRenderer fills, adds a PageTile to the viewer for
 * each thumbnail as it appears, and, once the thumbnail pass is over, asks each tile to load its
 * full page file. The constructor starts the renderer. run polls the file system on this thread
 * and can restart the renderer at lower resolutions when the first thumbnail comes out large. The
 * viewer's document field is the shared handle: it is replaced on each restart, and the tiles use
 * it to request pages. requestStop ends the polling loop before the final step.
 */
package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class PageLoader extends Thread {
    private boolean stopRequested;
    private boolean abortRequested;
    private String pdfPath;

    private PdfViewer viewer;

    /**
     * Passed to the renderer as its page resolution: 1024 / 256 * 40 = 160 at start.
     * scaleToThumbnail lowers it.
     */
    private int thumbWidth = 1024 / 256 * 40;   
    /**
     * Passed as the thumbnail resolution, 36 at start.
     */
    private int thumbHeight = 36;
	
    public PageLoader(PdfViewer viewer, String pdfPath) {
        this.viewer = viewer;
        this.pdfPath = pdfPath;
        startRenderer();
    }
	
    private final void startRenderer() {
        // clearCache runs before start so that the run loop never sees files from an earlier pass.
        // The zoom is thumbnail over page resolution, 36 / 160 = 0.225, so a thumbnail 90 px wide
        // stands for a page 400 px wide.
        viewer.document = new PageRenderer(viewer, pdfPath, thumbWidth, thumbHeight);
        PageRenderer.clearCache();
        viewer.document.start();
		
        float pageAspectRatio = (float)thumbHeight / (float)thumbWidth;

        viewer.setZoom(pageAspectRatio);
    }

    private final void stopRenderer() {
        // Blocks until the renderer's run has dropped its gs process, polling every 16 ms.
        viewer.document.cancel();
        while (viewer.document.getProcess() != null) {
            try { Thread.sleep(16); } catch (Exception e) {};
        }
    }
	
    public void requestStop() {
        stopRequested = true;
    }

    public void abort() {
        abortRequested = true;
    }

	
    private final File thumbFile(int page) {
        return new File(PageRenderer.thumbDir + File.separator + page + ".jpg");
    }
	
    private final File pageFile(int page) {
        return new File(PageRenderer.pageDir + File.separator + page + ".jpg");
    }
	
    private final void addPage(int page) {
        viewer.addPage(new PageTile(viewer, page, thumbFile(page)));
    }
	
    private final void finishPage(int page) {
        viewer.getPage(page).loadImage(pageFile(page), false);
    }
	
    @Override
    public void run() {
		
        int start = 0;

        int p = 1;
        while (!stopRequested) {
            // smart scale
            if (p == 1 && thumbFile(p).exists()) {
                if (scaleToThumbnail()) {
                    // stop renderer, change resolution, starts renderer
                    stopRenderer();
                    startRenderer();
                    continue;
                }
            }
			
            // A thumbnail counts as complete only once the next page's file exists, since gs
            // writes pages in order. The last page is added only after the renderer reports ready.
            if (thumbFile(p).exists() && thumbFile(p + 1).exists()) {
                addPage(p);
                p++;
            }
            else if (viewer.document.isReady()) {
                addPage(p);
                // start keeps the last page added, so the loop below loads full pages 1 through
                // start.
                start = p;
                try { Thread.sleep(500); } catch (Exception e) {};
                while (viewer.isBusy()){
                    try { Thread.sleep(250); } catch (Exception e) {};
                }
					
                if (p == 2) {
                    viewer.fixedScale = false;
                } else {
                    viewer.setFixedScale(false);
                }
			
                // load the full pages in place of the thumbnails
                for (p = 1; p <= start; p++) {
                    finishPage(p);
                }
                viewer.requestRelayout();
                return;
            }
            else {
                try { Thread.sleep(16); } catch (Exception e) {};
            }
        }
    }

    /**
     * Returns true after lowering both resolutions when page 1's thumbnail has a side of 400 px or
     * more. Example: an 800 px side gives ratio 800 / 396 ≈ 2.02, so 160 becomes 79 and 36 becomes
     * 17 by int truncation. The new thumbnail measures about 377 px, so the check passes next
     * time.
     */
    private final boolean scaleToThumbnail() {
        byte[] thumbnail = null;
        File thumbFile = thumbFile(1);

        if (!thumbFile.exists()) return false;

        // wait until the file size stops changing
        long size1 = 0;
        long size2;

        do {
            size2 = size1;
            try { Thread.sleep(16); } catch (Exception e) {}
            size1 = thumbFile.length();
        } while (size1 == 0 || size1 != size2);

        try {
            DataInputStream in = new DataInputStream(new FileInputStream(thumbFile));
            thumbnail = new byte[(int)thumbFile.length()];
            try {
                in.readFully(thumbnail);
            } finally {
                in.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }

        Image thumb = Toolkit.getDefaultToolkit().createImage(thumbnail);
        int srcWidth = -1;
        int srcHeight = -1;
        // getWidth returns -1 until the toolkit has read the image size, so this polls every 16
        // ms.
        while (true) {
            try {
                Thread.sleep(16);
            }
            catch (Exception e) {}

            srcWidth = thumb.getWidth(null);
            srcHeight = thumb.getHeight(null);
            if (srcWidth != -1 && srcHeight != -1) {
                break;
            }
        }

        int greater = Math.max(srcWidth, srcHeight);

        if (greater < 400) return false;

        float ratio = greater / 396.0f;
        thumbWidth /= ratio;
        thumbHeight /= ratio;

        return true;
    }
}
