/*
 * Feeds frames, given as int pixel arrays, into a named pipe that an ffmpeg child process reads,
 * encodes and sends as MPEG-TS over UDP to the destination. pushFrame builds the pipe, the process
 * and the pipe writer on the first frame and again whenever the frame size changes, tearing the
 * old ones down through stop first. stop sets a flag that makes later frames be dropped, and two
 * StreamPump threads copy the child's output to this process's standard output.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MpegTsVideoStream {
	/**
	 * When true, a fresh numbered pipe is made with mkfifo, ffmpeg is started and the pipe is
	 * deleted on stop; when false a fixed pipe path is used and no process is started here.
	 */
	private static boolean debug = true;

	private int videoWidth, videoHeight;
	private int initWidth;
	private int bitrate;
	private String destination;
	private Process ffmpegProcess;
	private String pipePath;
	private int gopSize;
	private boolean stopped;
	private Yv12Stream encoder;
	private boolean firstFrame = true;
	private StreamPump stdoutPump;
	private StreamPump stderrPump;

	private int frameCount;

	public MpegTsVideoStream(String destination, int initWidth, int bitrate, int gopSize) {
		this.destination = destination;
		this.initWidth = initWidth;
		this.bitrate = bitrate;
		this.gopSize = gopSize;
		System.out.println("MesonGL_MPEGTS_VideoStream started");
	}

	/**
	 * The pumps test their flag only between reads, so destroying the process first lets their
	 * blocking reads reach end of stream and the threads exit. Pipe and writer are cleaned up only
	 * when a process existed.
	 */
	public void stop() {
		stopped = true;
		try {
			if (ffmpegProcess != null) {
				ffmpegProcess.destroy();

				stdoutPump.requestStop();
				stderrPump.requestStop();

				if (pipePath != null)
					removePipe();

				if (encoder != null)
					encoder.stop();
			}
		} catch (Exception e) {
			System.err.println("Error while stopping video streaming");
			e.printStackTrace(System.err);
		}
	}

	public void pushFrame(int rgbimg[], int bufferWidth, int bufferHeight) {
		if (stopped) {
			return;
		}

		frameCount++;

		try {
			// firstFrame is cleared after setup; a later size change rebuilds the pipe and the
			// process for the new size.
			if ((firstFrame && ffmpegProcess == null) || (bufferWidth != videoWidth || bufferHeight != videoHeight)) {
				// stop() sets stopped, so it is cleared right after to let this frame and later
				// ones through.
				stop();
				stopped = false;
				createPipe();
				videoWidth = bufferWidth;
				videoHeight = bufferHeight;

				if (debug) {
					startProcess();
				}

				encoder = new Yv12Stream(pipePath, false);
				firstFrame = false;
			}
		} catch (Exception ex) {
			System.err.println("Error while creating FFMPEG process");
			ex.printStackTrace(System.err);
			System.err.println("Video streaming has been stopped");
			stop();
		}

		// A failed setup runs stop() in the catch, so the frame is dropped here instead of being
		// written.
		if (stopped) {
			return;
		}

		encoder.write(rgbimg, bufferWidth, bufferHeight);
	}

	private final void createPipe() throws Exception {
		if (debug) {
			System.out.println("Current dir = " + new File(".").getAbsolutePath());
			// Picks the first /tmp/yv12pipeN.yuv name not on disk: if N = 0 and 1 exist, the pipe
			// gets N = 2.
			int i = 0;
			do {
				pipePath = "/tmp/yv12pipe" + i + ".yuv";
				i++;
			} while (new File(pipePath).exists());
			String cmd[] = { "/usr/bin/mkfifo", pipePath };
			// the pipe must exist before ffmpeg and the writer open it
			Runtime.getRuntime().exec(cmd).waitFor();
		} else {
			pipePath = "/tmp/yv12pipe.yuv";
		}

		if (new File(pipePath).exists()) {
			System.out.println("Named pipe " + pipePath + " exists");
		} else {
			System.out.println("Named pipe " + pipePath + " doesn't exists");
		}
	}

	private final void removePipe() throws Exception {
		if (debug) {
			String cmd[] = { "rm", pipePath };
			Runtime.getRuntime().exec(cmd);
		}
	}

	/**
	 * Raw frames carry no header, so -s gives ffmpeg the input size; -re reads at native frame
	 * rate, -b and -g set bitrate and keyframe interval, and -bf 0 with low_delay turn off
	 * B-frames.
	 */
	private final void startProcess() throws Exception {
		String cmd[] = { "/usr/bin/ffmpeg", 
			"-s", videoWidth + "x" + videoHeight,
			"-re",
			"-i", pipePath,
			"-b", "" + bitrate,
			"-g", gopSize + "",
			"-bf", "0", 
			"-flags", "low_delay",
			"-f", "mpegts", "udp://" + destination };

		System.out.print("Start command:");
		for (int i = 0; i < cmd.length; i++)
			System.out.print(" " + cmd[i]);
		System.out.println();

		ffmpegProcess = Runtime.getRuntime().exec(cmd);
		if (ffmpegProcess == null) {
			System.err.println("Error while creating FFMPEG process");
			System.err.println("Video streaming has been stopped");
			stopped = true;
		} else {
			System.out.println("FFMPEG process created");

			// Both child output streams are drained so the child does not stall on a full output
			// buffer.
			stdoutPump = new StreamPump(ffmpegProcess.getInputStream());
			stdoutPump.start();
			stderrPump = new StreamPump(ffmpegProcess.getErrorStream());
			stderrPump.start();
		}
	}

	// Copies the process output to this process's stdout
	class StreamPump extends Thread {
		private InputStream input;
		private boolean stopRequested = false;

		public StreamPump(InputStream input) {
			this.input = input;
		}

		public void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			// The loop ends on a stop request or end of stream; a read error is printed and
			// reading goes on.
			while (!stopRequested) {
				try {
					int outByte = input.read();
					if (outByte == -1)
						break;
					System.out.write(outByte);
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
				}
			}
		}
	}
}
