/*
 * Runs Ghostscript as child processes. On its own thread, one pass renders every page of the PDF
 * to numbered JPEG thumbnails; after that the thread serves single-page renders that tiles request
 * through enqueue. The caller blocks in awaitRendered while the render thread takes the queued
 * page nearest the viewer's current page. This object's monitor guards that handshake, and cancel
 * ends either phase. The output directories are static, named per process, and emptied by
 * clearCache and at JVM exit.
 */
package unnamed;

import java.io.File;
import java.util.Vector;

/**
 * Wraps the ghostscript process that renders individual pages on demand
 */
public class PageRenderer extends Thread {

    private PdfViewer viewer;
    private String pdfPath;
    private int pageResolution;
    private int thumbResolution;
	
    /**
     * Set once in the static block and shared by every instance and by PageLoader, which builds
     * file names from them.
     */
    public static String thumbDir;
    public static String pageDir;

    private int exitCode;

    private String[] thumbCommand;
    private String[] pageCommand;

    private boolean ready;
	
    public Process process;
    private Vector queue = new Vector();
	
    private boolean stopped;
	
    static {
        // The start time in milliseconds becomes the suffix when /proc/self cannot be resolved.
        String pid = "" + System.currentTimeMillis();

        try {
            // the process id gives a unique name where /proc is available
            File testFile = new File("/proc/self");

            pid = testFile.getCanonicalFile().getName();
        }
        catch(Exception e) {
        }

        thumbDir = "/tmp/thumbs" + pid;
        pageDir = "/tmp/pages" + pid;

        // File.delete removes only empty directories, so the hook clears their contents first.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                PageRenderer.clearCache();

                new File(thumbDir).delete();
                new File(pageDir).delete();
            }
        });
    }


    public PageRenderer(PdfViewer viewer, String pdfPath, int pageResolution, int thumbResolution)  {
        this.viewer = viewer;
        this.pdfPath = pdfPath;
        this.pageResolution = pageResolution;
        this.thumbResolution = thumbResolution;

        // run replaces the last element with the PDF path. %d in the output name makes gs write
        // one file per page, numbered from 1.
        thumbCommand = new String[] {
                "gs",
                "-q",
                "-dQUIET",
                "-dBATCH",
                "-dNOPROMPT",
                "-dNOPAUSE",
                "-dDisableFAPI",
                "-sDEVICE=jpeg",
                "-dJPEGQ=100",
                "-r" + thumbResolution + "x" + thumbResolution,
                "-dUseCropBox",
                "-dTextAlphaBits=1",
                "-dGraphicsAlphaBits=1",
                "-dNOPSICC",
                "-dNOCIE",
                "-dNOINTERPOLATE",
                "-dNOTRANSPARENCY",
                "-dMaxBitmap=536870912",
                "-sOutputFile=" + thumbDir + "/%d.jpg",
                "$PDF" };

        // renderPage reuses only the leading options. It drops the last two entries and appends
        // its own page range, output file and PDF path.
        pageCommand = new String[] {
                "gs",
                "-q",
                "-dQUIET",
                "-dBATCH",
                "-dNOPROMPT",
                "-dNOPAUSE",
                "-dDisableFAPI",
                "-sDEVICE=jpeg",
                "-dJPEGQ=100",
                "-r" + pageResolution + "x" + pageResolution,
                "-dUseCropBox",
                "-dTextAlphaBits=4",
                "-dGraphicsAlphaBits=1",
                "-dNOINTERPOLATE",
                "-dNOPSICC",
                "-dMaxBitmap=536870912",
                "-sOutputFile=" + pageDir + "/%d.jpg",
                "$PDF" };
    }

    public synchronized Process getProcess() {
        return process;
    }

    public boolean isReady() {
        return ready;
    }

    public String getPagePath(int page) {
        return pageDir + "/" + page + ".jpg";
    }

    /**
     * Blocks the caller until the render thread has tried the page. A tile that is already marked
     * returns at once.
     */
    public void enqueue(PageTile page) {
        if (page.isErrored()) return;

        queue.add(page);
        awaitRendered(page);
    }

    private final synchronized void awaitRendered(PageTile page) {
        // notifyAll wakes nextRequest. The loop ends when renderPage calls markError on this tile,
        // which it does after every attempt whatever the exit code. wait releases the monitor so
        // that the synchronized renderPage can run.
        notifyAll();
		
        while (!page.isErrored()) {
            try {
                wait(200);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Runs gs for one page while holding this object's monitor and returns true when the exit code
     * is 0. A page file already on disk returns true at once, without starting gs. Example: page 7
     * yields -dFirstPage=7 -dLastPage=7 and pageDir/7.jpg.
     */
    public synchronized boolean renderPage(PageTile page) {
        int pageIndex = page.getPageIndex();
		
        String pagePath = getPagePath(pageIndex);

        // already rendered - ignore
        if (new File(pagePath).exists()) {
            return true;
        }
		
        // not yet rendered - render
        Vector cmd = new Vector();
        for (int i = 0; i < pageCommand.length - 2; i++) {
            cmd.add(pageCommand[i]);
        }
        cmd.add("-dFirstPage=" + (pageIndex));
        cmd.add("-dLastPage=" + (pageIndex));
			
        String pageName = "000" + pageIndex;
			
        cmd.add("-sOutputFile=" + getPagePath(pageIndex));
			
        cmd.add(pdfPath);
			
        Object[] cmdObjects = cmd.toArray();
        String[] cmdArgs = new String[cmdObjects.length];
        for (int i = 0; i < cmdObjects.length; i++) {
            cmdArgs[i] = (String)cmdObjects[i];
        }

        // Stays -1 if exec or waitFor throws, so the tile records a failure.
        int exitCode = -1;
			
        try {
            Process gs = Runtime.getRuntime().exec(cmdArgs);
            exitCode = gs.waitFor();
            gs.destroy();
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }
		
        page.markError(exitCode);
		
        notifyAll();
        return exitCode == 0;
    }


    /**
     * Get the next page closest to the current page
     */
    private final synchronized PageTile nextRequest() {
        // wait releases the monitor. A wake-up with nothing queued loops back, and cancel's
        // notifyAll makes it return null.
        while (queue.isEmpty()) {
            // poll for notifyAll() from main thread
            try {
                wait();
            } catch (InterruptedException ignore) {}
		
            if (stopped) {
                return null;
            }
        }
		
        // Ties keep the earliest queued page, since only a strictly smaller distance replaces it.
        // Example: viewer on page 5 and queue 9, 3, 6 give distances 4, 2, 1, so page 6 goes
        // first.
        PageTile nextPage = (PageTile)queue.firstElement();
        int i = 1;
        int delta = Math.abs(nextPage.getPageIndex() - viewer.getPageIndex());
        for (; i < queue.size(); i++) {
            PageTile page = (PageTile)queue.elementAt(i);
            int d = Math.abs(page.getPageIndex() - viewer.getPageIndex());
            if (d < delta) {
                nextPage = page;
                delta = d;
            }
        }
		
        queue.remove(nextPage);
        return nextPage;
    }


    @Override
    public void run() {
        ready = false;

        // -- set the command to be use for windows platforms -- //
        if (System.getProperty("os.name").startsWith("Windows")) {
            thumbCommand[0] = pageCommand[0] = "gswin32c";
            // Example: /C:/docs/a.pdf becomes C:\docs\a.pdf. The first character is dropped and
            // each slash is replaced.
            String pdfPath = this.pdfPath.substring(1);
            int slash = -1;
            while ((slash = pdfPath.indexOf("/")) != -1) {
                pdfPath = pdfPath.substring(0, slash) + "\\" + pdfPath.substring(slash + 1);
            }
            this.pdfPath = pdfPath;
        }

        // Render the thumbnails (set in constructor). A gs that cannot start leaves -1, as in
        // renderPage, so onLoadResult reports the failure.
        exitCode = -1;
        try {
            thumbCommand[thumbCommand.length - 1] = pdfPath;

            // process is published so that cancel can destroy it. The stopped checks cover a
            // cancel before or during waitFor; run then returns without calling onLoadResult or
            // setting ready.
            process = Runtime.getRuntime().exec(thumbCommand);

            if (stopped) {
                process.destroy();
                process = null;
                return;
            }

            exitCode = process.waitFor();
            if (stopped) {
                process = null;
                return;
            }

            process.destroy();
            process = null;

            if (stopped) return;

            pageCommand[pageCommand.length - 1] = pdfPath;
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
        }

        process = null;
		
        viewer.onLoadResult(exitCode);
        // ready is set only after the viewer has the thumbnail result. PageLoader polls it to
        // learn that the thumbnail pass is over.
        ready = true;

        while (!stopped) {
            PageTile page = nextRequest();

            if (stopped) {
                break;
            }

            renderPage(page);
            Thread.yield();
        }
    }

    /**
     * Destroying the process makes run's waitFor return, and notifyAll wakes a thread parked in
     * nextRequest.
     */
    public synchronized void cancel() {
        if (process != null) {
            process.destroy();
        }
        stopped = true;
        notifyAll();
    }

    /**
     * Creates each directory if needed (the parent must already exist) and deletes the files
     * directly inside it, so a new pass never finds old output.
     */
    public static void clearCache() {
        File thumbs = new File(thumbDir);
        if (!thumbs.exists()) {
            thumbs.mkdir();
        }
	
        File[] files = thumbs.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
	
        thumbs = new File(pageDir);
        if (!thumbs.exists()) {
            thumbs.mkdir();
        }

        files = thumbs.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }
}
