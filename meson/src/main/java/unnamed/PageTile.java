/*
 * Holds one page of the viewer. Its own loader thread decodes a JPEG file into an ARGB pixel
 * array, and draw uploads that array to OpenGL. There are two textures: singleTexId, a 2D texture
 * on unit 0 created from the first pixels loaded, and texId, a rectangle texture on unit 9. texId
 * is drawn through the shader and fills row by row as PixelGrabber delivers the image. The loader
 * and GL threads share pixels, grabbedRows, uploadedRows and the loading, pendingUpload and
 * needsUpload flags. Tiles within a small page range of the viewer's current page keep their data,
 * and the others drop pixels and the rectangle texture.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;

public class PageTile implements Runnable {

    /**
     * Cleared when MesonApplet.needsRGBA is set. It selects the compressed upload for the
     * rectangle texture.
     */
    private boolean useSingleTexture = true;
    /**
     * Lookahead distance in pages while the viewer is at fixed scale; otherwise 2 is used.
     */
    private int zoomLookahead = 256;
	
    private int pageIndex;
    private PdfViewer viewer;

    /**
     * Row-major srcWidth by srcHeight ARGB values. The loader thread and PixelGrabber write it,
     * the GL thread reads it, and it goes back to null once a texture holds the image.
     */
    private volatile int[] pixels;
    private File file;
    /**
     * True for the file the constructor gets. loadImage with false clears it, which switches the
     * display size from the fit size to the zoom size.
     */
    private boolean fullSize;

    private int srcWidth;
    private int srcHeight;

    /**
     * Zoom and base sizes are set to the decoded pixel size. Fit sizes are that size divided by
     * the viewer's zoom, computed only for a fullSize load.
     */
    private int zoomWidth;
    private int zoomHeight;

    private int fitWidth;
    private int fitHeight;

    private int baseWidth;
    private int baseHeight;

    private float scale = 1.0f;

    /**
     * Position in the document layout. getLeft and the other edge getters add the viewer's scroll
     * to give screen coordinates.
     */
    private int offsetX;
    private int offsetY;

    /**
     * One-element arrays because glGenTextures and glDeleteTextures pass names through an array. 0
     * means no texture.
     */
    private int[] singleTexId = { 0 };
    private int[] texId = { 0 };

    private boolean needsUpload;
    private boolean visible;
    private boolean fileChanged;
    private boolean loaded;
    private Thread loader;
    private boolean loading;
    private boolean pendingUpload;
    private boolean firstLoad = true;
    private PageGrabber grabber;
    /**
     * grabbedRows counts the rows PixelGrabber has filled, and uploadedRows the rows copied into
     * the rectangle texture.
     */
    private int grabbedRows;
    private int uploadedRows;

    /**
     * Screen rectangle of the last draw, used by containsPoint. Its size is zero when the tile was
     * culled or hidden.
     */
    private Rectangle bounds = new Rectangle();

    private boolean textured = false;
	
    /**
     * Set after the renderer has tried this page, and on a decode error. draw stops starting loads
     * once it is set.
     */
    private boolean errored;
    public int errorCode;

    /**
     * The tile starts hidden, so setFile only records the file. No loader runs until setVisible or
     * draw asks for one.
     */
    public PageTile(PdfViewer viewer, int pageIndex, File file) {
        this.viewer = viewer;
        this.pageIndex = pageIndex;
        setFile(file, true);
        if (MesonApplet.needsRGBA) useSingleTexture = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isErrored() {
        return errored;
    }
	
    /**
     * The renderer calls this after every attempt, success included. The flag ends awaitRendered's
     * wait, and errorCode keeps gs's exit code, or -1 when gs could not run.
     */
    public void markError(int errorCode) {
        this.errored = true;
	this.errorCode = errorCode;		
    }

    /**
     * Takes the other tile's source size as this tile's source, zoom and base size, and marks this
     * tile loaded although it holds no pixels.
     */
    public void copyBoundsFrom(PageTile destination) {
        srcWidth = destination.srcWidth;
        srcHeight = destination.srcHeight;

        zoomWidth = destination.srcWidth;
        zoomHeight = destination.srcHeight;

        fitWidth = destination.fitWidth;
        fitHeight = destination.fitHeight;

        baseWidth = destination.srcWidth;
        baseHeight = destination.srcHeight;

        loaded = true;
    }

    public boolean isTextured() {
        return textured;
    }

    public int getLeft() { return viewer.getScrollX() + offsetX; }

    public int getRight() { return viewer.getScrollX() + offsetX + getDrawWidth(); }

    public int getTop() { return viewer.getScrollY() + offsetY; }

    public int getBottom() { return viewer.getScrollY() + offsetY + getDrawHeight(); }

    /**
     * Tests against the area of the last draw, so a tile that was never drawn or was culled
     * matches nothing.
     */
    public boolean containsPoint(int x, int y) {
        return bounds.contains(x, y);
    }

    public boolean isFullSize() {
        return fullSize;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Needs the GL thread with a current context. Both names return to 0, so the next draw
     * recreates the textures from pixels once these are loaded again.
     */
    public void releaseTextures(GL2 gl) {
        if (texId[0] != 0) {
            GraphicMemoryTracker.instance.untrackTexture(texId[0]);
            gl.glDeleteTextures(1, texId, 0);
            texId[0] = 0;
        }

        if (singleTexId[0] != 0) {
            GraphicMemoryTracker.instance.untrackTexture(singleTexId[0]);
            gl.glDeleteTextures(1, singleTexId, 0);
            singleTexId[0] = 0;
        }

        pixels = null;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getSrcWidth() {
        return srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    /**
     * Fixed scale, or a loaded tile whose fullSize is false, shows at the zoom size. Otherwise the
     * fit size is used; it stays 0 until a fullSize load or copyBoundsFrom sets it.
     */
    public int getDisplayHeight() {
        // full scale has been requested
        if (viewer.fixedScale) {
            return zoomHeight;
        }

        // a loaded thumbnail uses its own size, otherwise fit to window
        if (!fullSize && loaded) {
            return zoomHeight;
        } else {
            return fitHeight;
        }
    }

    public int getDisplayWidth() {
        if (viewer.fixedScale) {
            return zoomWidth;
        }
		
        if (!fullSize && loaded) {
            return zoomWidth;
        } else {
            return fitWidth;
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int getDrawWidth() {
        // Rounds half up: scale 1.5 on width 333 gives 499.5 + 0.5, which truncates to 500.
        return (int)(scale * getDisplayWidth() + 0.5f);
    }

    public int getDrawHeight() {
        return (int)(scale * getDisplayHeight() + 0.5f);
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * On show, the loader starts for a fullSize tile without a texture. It also starts when the
     * file changed or nothing is held or loading, provided no transition is running. On hide,
     * pixels is freed only if a texture holds them and no load runs.
     */
    public synchronized void setVisible(boolean isVisible) {
        this.visible = isVisible;

        if (visible) {
            if (fullSize) {
                if (!textured) {
                    uploadedRows = 0;
                    startLoader();
                }
            } else if ((fileChanged || (pixels == null && loader == null)) && !viewer.isInTransition()) {
                uploadedRows = 0;
                startLoader();
            }
        } else if (textured && !loading) {
            pixels = null;
        }
    }

    public synchronized void setFile(File file, boolean fullSize) {
        // Compares File references, so a new File for the same path still counts as a change.
        // pixels is dropped in every case.
        fileChanged = this.file != file;
        this.file = file;
        this.fullSize = fullSize;
        pixels = null;
		
        if (fileChanged) {
            loaded = false;
            grabbedRows = 0;
            uploadedRows = 0;

            if (visible) {
                startLoader();
            }
        }
    }

    private final void startLoader() {
        // The loading flag turns repeated calls into no-ops until the load ends. Priorities are
        // relative to the caller: from priority 5 the current page gets 8, its neighbours 7, and
        // other pages 6.
        if (loading) {
            return;
        }
		
        loading = true;
        fileChanged = false;
        grabbedRows = 0;
        loader = new Thread(this);
        if (pageIndex == viewer.getPageIndex()) {
            // active page gets the highest priority
            loader.setPriority(Thread.currentThread().getPriority() + 3);
        } else {
            if (Math.abs(pageIndex - viewer.getPageIndex()) == 1) {
                // close pages next highest priority
                loader.setPriority(Thread.currentThread().getPriority() + 2);
            } else {
                // other visible pages slightly higher priority
                loader.setPriority(Thread.currentThread().getPriority() + 1);
            }
        }
        loader.start();
    }
	
    private final boolean isWithinLookahead() {
        // Example: with the viewer on page 10 and no fixed scale, pages 8 to 12 are in range.
        return Math.abs(pageIndex - viewer.getPageIndex()) <= (viewer.fixedScale ? zoomLookahead : 2);
    }

    private final void clearBounds() {
        bounds.width = 0;
        bounds.height = 0;
    }
	
    public synchronized void draw(GL2 gl, ShaderProgram shader, int width, int height, double speed) {
        // keep in a loaded or in-the-process-of-loading state if it's within x pages of the active page
        if (!viewer.fixedScale && isWithinLookahead() && !errored) {
            if (!viewer.isInTransition()) {
                // resume loading the page on demand
                uploadedRows = 0;
                startLoader();
            }
        }

        // The 2D texture is drawn first. The rectangle texture goes over it only for a loaded tile
        // whose fullSize is false, outside fixed scale.
        drawTexture(gl, shader, width, height, singleTexId, speed);
        if (!viewer.fixedScale && loaded && !fullSize) {
            drawTexture(gl, shader, width, height, texId, speed);
        }
    }
	
    /**
     * Creates the texture from pixels on first use. Later calls rebind it and copy new rows. Then
     * a quad is drawn at the tile's screen position. While no texture exists and pixels is null,
     * nothing is drawn.
     */
    public synchronized void drawTexture(GL2 gl, ShaderProgram shader, int width, int height, int[] tex, double speed) {
        // snapshot since this can change in the middle of drawing
        int grabbedRows = this.grabbedRows;
		
        // visibility follows the lookahead range
        setVisible(isWithinLookahead());
		
        // A hidden tile frees only the rectangle texture. The 2D texture stays and is still drawn.
        if (!visible && tex == texId) {
            if (tex[0] != 0) {
                GraphicMemoryTracker.instance.untrackTexture(tex[0]);
                gl.glDeleteTextures(1, tex, 0);
                tex[0] = 0;
            }
            clearBounds();
            return;
        }

        if (tex[0] == 0) {
            if (pixels == null) {
                return;
            }

            if (tex == singleTexId) {
                gl.glGenTextures(1, tex, 0);

                gl.glActiveTexture(GL2.GL_TEXTURE0);
                gl.glEnable(GL2.GL_TEXTURE_2D);
                gl.glBindTexture(GL2.GL_TEXTURE_2D, tex[0]);

                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

                gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);

                if (MesonApplet.needsRGBA) {
                    // The field is read once, so the conversion and its length see the same array.
                    int[] pixels = this.pixels;
                    int[] tmp = MesonGLApplet.BGRAtoRGBA(pixels, pixels.length);
                    
                    gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, srcWidth, srcHeight, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(tmp));
                } else {
                    gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGB8, srcWidth, srcHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                }

                GraphicMemoryTracker.instance.trackTexture2D(gl, 0, srcWidth, srcHeight, 3, getClass());
				
                textured = true;
            } else {
                gl.glGenTextures(1, tex, 0);

                gl.glActiveTexture(GL2.GL_TEXTURE9);
                gl.glEnable(GL2.GL_TEXTURE_2D);
                gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, tex[0]);

                gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

                if (useSingleTexture) {
                    gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_COMPRESSED_RGB, srcWidth, srcHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                    GraphicMemoryTracker.instance.trackTexture2D(gl, 0, srcWidth / 3, srcHeight, 3, getClass());
                } else {
                    if (MesonApplet.needsRGBA) {
                        int[] pixels = this.pixels;
                        int[] tmp = MesonGLApplet.BGRAtoRGBA(pixels, pixels.length);
                        
                        gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_RGBA8, srcWidth, srcHeight, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(tmp));
                    } else {
                        gl.glTexImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, GL2.GL_RGB8, srcWidth, srcHeight, 0, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                    }
                    GraphicMemoryTracker.instance.trackTexture2D(gl, 0, srcWidth, srcHeight, 3, getClass());
                }
            }
        } else {				
            if (tex == singleTexId) {
                gl.glActiveTexture(GL2.GL_TEXTURE0);

                gl.glEnable(GL2.GL_TEXTURE_2D);
                gl.glBindTexture(GL2.GL_TEXTURE_2D, tex[0]);

                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
                gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);

                gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
            } else {
                gl.glActiveTexture(GL2.GL_TEXTURE9);

                gl.glEnable(GL2.GL_TEXTURE_2D);
                gl.glBindTexture(GL2.GL_TEXTURE_RECTANGLE_ARB, tex[0]);

                gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
                gl.glTexParameteri(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
                gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL2.GL_TEXTURE_RECTANGLE_ARB, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
            }

            // The 2D texture is refreshed whole only for a fullSize tile. The rectangle texture
            // takes rows up to the grabbedRows snapshot, so a partly grabbed page shows its top
            // rows and white below them.
            if (needsUpload || loading || !isFullyUploaded()) {
                // copy to video buffer
                if (tex == singleTexId) {
                    if (fullSize && pixels != null) {
                        gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, srcWidth, srcHeight, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                        uploadedRows = grabbedRows;
                        textured = true;
                    }
                } else {
                    if (pixels != null) {
                        gl.glTexSubImage2D(GL2.GL_TEXTURE_RECTANGLE_ARB, 0, 0, 0, srcWidth, grabbedRows, GL2.GL_BGRA, GL2.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
                        uploadedRows = grabbedRows;
                    }
                }

                needsUpload = false;

                // loadImage sets pendingUpload after grabPixels returns, so this copy holds every
                // row and loading can end, which lets startLoader run again.
                if (pendingUpload) {
                    pendingUpload = false;
                    loading = false;
                }
            }
        }

        // Culls only horizontally: a tile wholly left or right of the viewport gets empty bounds
        // and is not drawn.
        if (viewer.getScrollX() + offsetX >= width || (viewer.getScrollX() + offsetX + getDrawWidth() < 0)) {
            clearBounds();
            return;
        }

        int x0 = viewer.getScrollX() + offsetX;
        int y0 = viewer.getScrollY() + offsetY;		
        int x1 = x0 + getDrawWidth();
        int y1 = y0 + getDrawHeight();

        bounds.x = x0;
        bounds.y = y0;
        bounds.width = x1 - x0;
        bounds.height = y1 - y0;

        float percentLoaded = 1;

        // only if still loading
        if (tex == texId && uploadedRows < srcHeight) {
            // Example: srcHeight 1000 with 250 rows uploaded gives 0.25, so a tile drawn 800 px
            // high is cut to its top 200 px.
            percentLoaded = (float)uploadedRows / (float)srcHeight;
            y1 = (int)(y0 + getDrawHeight() * percentLoaded);
        }

        gl.glColor4f(1f, 1f, 1f, 1f);

        if (tex == texId && shader.isActive()) {
            shader.setUniform("tex", 9); // texture unit 9
            shader.setUniform("TARGET_X0", (float)x0);
            // GL y grows upward, so the tile's bottom edge on screen becomes height minus y0 minus
            // its drawn height.
            shader.setUniform("TARGET_Y0", height - ((float)y0 + getDrawHeight()));
            shader.setUniform("TARGET_WIDTH", (float)getDrawWidth());
            shader.setUniform("TARGET_HEIGHT", (float)getDrawHeight());
            shader.setUniform("PAGE_HEIGHT", (float)getSrcHeight());
            shader.setUniform("PAGE_WIDTH", (float)getSrcWidth());
            shader.setUniform("SOURCE_OFFSET_X", 0.0f);
            shader.setUniform("SOURCE_OFFSET_Y", 0.0f);
            shader.setUniform("SCALE_X", (float)getSrcWidth() / getDrawWidth());
            shader.setUniform("SCALE_Y", (float)getSrcHeight() / getDrawHeight());
            shader.setUniform("flip", 2);
        }

        // Captured before the 2D path unbinds the shader, so the shader can be bound again
        // afterwards.
        boolean useShader = shader.isActive();

        if (tex == singleTexId) {
            if (MesonGLApplet.USE_SHADER_2D) {
                MesonGLApplet.shader2D.bind();
            } else {
                shader.unbind();
            }
        }

        if (tex == singleTexId) {
            gl.glBegin(GL2.GL_QUADS);
			
            gl.glTexCoord2f(0, 0);
            gl.glVertex4f(x0, height - y0, -5f, 1f);
            gl.glTexCoord2f(1, 0);
            gl.glVertex4f(x1, height - y0, -5f, 1f);
            gl.glTexCoord2f(1, 1);
            gl.glVertex4f(x1, height - y1, -5f, 1f);
            gl.glTexCoord2f(0, 1);
            gl.glVertex4f(x0, height - y1, -5f, 1f);

            gl.glEnd();
        } else {
            gl.glBegin(GL2.GL_QUADS);
			
            // Rectangle textures take unnormalized coordinates. The screen top reads t =
            // drawHeight and the cut edge drawHeight × (1 − percentLoaded), e.g. 800 × 0.75 = 600.
            gl.glTexCoord2f(0, getDrawHeight());
            gl.glVertex4f(x0, height - y0, -5f, 1f);
            gl.glTexCoord2f(getDrawWidth(), getDrawHeight());
            gl.glVertex4f(x1, height - y0, -5f, 1f);
            gl.glTexCoord2f(getDrawWidth(), getDrawHeight() * (1 - percentLoaded));
            gl.glVertex4f(x1, height - y1, -5f, 1f);
            gl.glTexCoord2f(0, getDrawHeight() * (1 - percentLoaded));
            gl.glVertex4f(x0, height - y1, -5f, 1f);
				
            gl.glEnd();
        }

        if (useShader) {
            shader.bind();
        }

        gl.glActiveTexture(GL2.GL_TEXTURE0);
		
        gl.glFlush();
    }

    public void run() {
        // Loader thread body. Clearing loader afterwards lets setVisible start a new load once
        // pixels are gone.
        loadImage(file, fullSize);
        loader = null;
    }

    /**
     * Runs on the loader thread or directly from PageLoader. A missing file within range is
     * rendered first through the renderer's queue, which blocks here. Then the image is decoded,
     * the sizes are published, and pixels are grabbed into a white buffer that the GL thread can
     * upload while it fills. Every exit clears loading except a full grab, which drawTexture
     * finishes.
     */
    public void loadImage(File file, boolean fullSize)  {
        // kept for the reloads (run), so a page loaded again is the page, not its thumbnail
        this.file = file;
        try {
            if (!viewer.fixedScale && !file.exists()) {
                if (isWithinLookahead()) {
                    // The renderer writes to the pageDir path this file points to, so after a
                    // successful render the file is there.
                    viewer.document.enqueue(this);

                    if (errorCode != 0) {
                        System.err.println("Error in loading on demand page " + pageIndex);
                        loading = false;
                        return;
                    }
                    // The rendered page is handled as not fullSize, and errored keeps draw and
                    // enqueue from requesting it again.
                    fullSize = false;
                    errored = true;
                } else {
                    loading = false;
                    return;
                }
            }
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] thumbnail = new byte[(int)file.length()];

            try {
                in.readFully(thumbnail);
            } finally {
                in.close();
            }

            Image image = Toolkit.getDefaultToolkit().createImage(thumbnail);

            int srcWidth = -1;
            int srcHeight = -1;
            // Repeats the wait until the width and height are known. An ERROR or ABORT bit from
            // checkImage throws, and the catch clears loading.
            while (true) {
                ImageLoadWaiter.waitForLoad(image, 1000);

                srcWidth = image.getWidth(null);
                srcHeight = image.getHeight(null);
                if (srcWidth != -1 && srcHeight != -1) {
                    break;
                }
                if ((Toolkit.getDefaultToolkit().checkImage(image, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
                    errored = true;
                    throw new IllegalStateException("Image could not be decoded: " + file);
                }
            }

            if (fullSize) {
                // Example: a 90 px wide image with zoom 0.225 gets fitWidth (int)(400 + 0.5) =
                // 400.
                fitWidth = (int)(srcWidth / viewer.getZoom() + 0.5f);
                fitHeight = (int)(srcHeight / viewer.getZoom() + 0.5f);
            }
			
            // If the viewer moved away during decoding, only the sizes are kept and no pixel
            // buffer is allocated.
            if (!isWithinLookahead()) {
                image.flush();
                synchronized (this) {
                    this.srcWidth = srcWidth;
                    this.srcHeight = srcHeight;
                    zoomWidth = srcWidth;
                    zoomHeight = srcHeight;
                    baseWidth = srcWidth;
                    baseHeight = srcHeight;
                    loaded = true;

                    if (!fullSize) {
                        viewer.setFixedScale(false);
                    }
                }
                loading = false;
                return;
            }
			
            synchronized (this) {
                int[] pixels = new int[srcWidth * srcHeight];
                // Opaque white in ARGB, so rows the grabber has not reached yet draw white.
                int oc = 0xFFFFFFFF;            	
                for (int i = 0, iEnd = pixels.length; i < iEnd; i++) {
                    pixels[i] = oc;
                }

                if (isWithinLookahead()) {
                    this.fullSize = fullSize;
                    this.pixels = pixels;
                    this.srcWidth = srcWidth;
                    this.srcHeight = srcHeight;

                    if (fullSize) {
                        zoomWidth = srcWidth;
                        zoomHeight = srcHeight;

                        baseWidth = srcWidth;
                        baseHeight = srcHeight;
                    } else {
                        zoomWidth = srcWidth;
                        zoomHeight = srcHeight;
                        baseWidth = srcWidth;
                        baseHeight = srcHeight;
                        needsUpload = true;
                    }
					
                    if (pageIndex == 1 && firstLoad) {
                        viewer.layoutDirty = true;
                    }
					
                    if (!fullSize) {
                        firstLoad = false;
                    }
                }
            }

            loaded = true;
            // loading stays true through the grab. pendingUpload then hands the finish to
            // drawTexture.
            loading = true;

            if (!fullSize) {
                viewer.setFixedScale(false);
            }
			
            // pixels here is the field set above. grabPixels blocks this thread until the whole
            // image is delivered, while setPixels advances grabbedRows for partial uploads.
            grabber = new PageGrabber(image, 0, 0, srcWidth, srcHeight, pixels, 0, srcWidth);
            grabber.grabPixels();
            pendingUpload = true;
            image.flush();
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            loading = false;
        }

    }

    /**
     * Sets grabbedRows to y + h of each delivered block, so progress counts rows from the top.
     */
    class PageGrabber extends PixelGrabber {
        public PageGrabber(Image img, int x, int y, int w, int h, int[] pix, int off, int scansize) {
            super(img, x, y, w, h, pix, off, scansize);
            setGrabbedRows(PageTile.this, 0);
        }

        @Override
        public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[],  int off, int scansize) {
            super.setPixels(x, y, w, h, model, pix, off, scansize);
            setGrabbedRows(PageTile.this, y + h);
        }
    }
	
    private final boolean isFullyUploaded() {
        // A tile with srcHeight 0 counts as fully uploaded.
        return uploadedRows >= srcHeight;
    }
	
    /**
     * Static so that PageGrabber can set the outer tile's count. It returns the value stored.
     */
    public static int setGrabbedRows(PageTile pageTile, int grabbedRows) {
        pageTile.grabbedRows = grabbedRows;
        return grabbedRows;
    }
}
