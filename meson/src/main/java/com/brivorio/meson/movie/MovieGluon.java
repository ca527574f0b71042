/*
 * Gives Meson scripts audio clips and KVC video through Movie.* functions registered on the
 * blackboard, whose definitions come from the movie.txt resource. Clips are MesonSound objects, or
 * a StreamingSoundServer when the applet routes sound to a server, and are kept in clips so
 * restoring and destroy can close them. Movie.decompress builds a KVCJarReader from a data
 * source's files, stores it under <name>.javaDecompressor, sizes <name>.javaRaster to the video
 * and loads the reader's script. Movie.update then copies the frame named by <name>.frame into
 * that raster and invokes <name>.repaint. Per-movie state lives in blackboard globals keyed by the
 * movie name.
 */
package com.brivorio.meson.movie;

import com.brivorio.compress.video.KVCJarReader;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.MesonByteBuffer;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.StreamingSoundServer;

public final class MovieGluon implements Gluon
	{	public static boolean isLinux = System.getProperty("os.name").startsWith("Linux");
		public Blackboard blackboard;
		/**
		 * Every clip made by Movie.createClip, until Movie.close removes it.
		 */
		public Vector clips = new Vector();

	public void init(Blackboard b) throws MesonException
		{	blackboard = b;

			b.registerFunctionHandlers(new String[] {
				"Movie.createClip", "Movie.getTime", "Movie.play", "Movie.pause", "Movie.seek",
        "Movie.setVolume", "Movie.close", "Movie.decompress", "Movie.update"
				}, this);

			// install the meson definitions file
			try {
					// A missing or unreadable movie.txt fails init with a MesonException.
					b.load("Movie Gluon", this.getClass().getResourceAsStream("movie.txt"));
				}
			catch (IOException e)
				{	throw new MesonException("Unable to load movie.txt");
				}
		}

	public void reinit(Blackboard b)
		{
		}

	/**
	 * Closes every clip but keeps them listed, unlike destroy, which also empties the list.
	 */
	public void restoring(Blackboard b)
		{	Enumeration e = clips.elements();
			while (e.hasMoreElements()) ((MesonSound) e.nextElement()).close();
		}

	public void destroy(Blackboard b)
		{	Enumeration e = clips.elements();
			while (e.hasMoreElements()) ((MesonSound) e.nextElement()).close();
			clips = new Vector();
		}

	/**
	 * Handler names are compared by reference; branches read arg for single-argument calls and
	 * named locals (clip, loop, time, level, movie, data) otherwise, and return an empty string
	 * except getTime and createClip.
	 */
	public Object builtIn(Blackboard b, String s) throws Exception
		{	if (s == "Movie.getTime")
				{	MesonSound clip = (MesonSound) b.getLocal("arg", MesonSound.class);
					// A missing clip reports time 0.
					if (clip == null) return new Double(0);
					return new Double(clip.getPosition());
				}
			else if (s == "Movie.play")
				{	MesonSound clip = (MesonSound) b.getLocal("clip", MesonSound.class);
					// Loops only when the loop local is the same String instance as the literal
					// "true".
					clip.setMuted("true" == (String) b.getLocal("loop", String.class));
					return "";
				}
			else if (s == "Movie.pause")
				{	MesonSound clip = (MesonSound) b.getLocal("arg", MesonSound.class);
					clip.pause();
					return "";
				}
			else if (s == "Movie.seek")
				{	MesonSound clip = (MesonSound) b.getLocal("clip", MesonSound.class);
					clip.seek(((Double) b.getLocal("time", Double.class)).doubleValue());
					return "";
				}
			else if (s == "Movie.setVolume")
				{	MesonSound clip = (MesonSound) b.getLocal("clip", MesonSound.class);
					clip.setVolume(((Double) b.getLocal("level", Double.class)).doubleValue());
					return "";
				}
			else if (s == "Movie.close")
				{	MesonSound clip = (MesonSound) b.getLocal("arg", MesonSound.class);
					// The clip leaves the list, so restoring and destroy no longer touch it.
					clip.close();
					clips.removeElement(clip);
					return "";
				}
			else if (s == "Movie.decompress")
				{	decompress((String) b.getLocal("movie", String.class), (String) b.getLocal("data", String.class));
					return "";
				}
			else if (s == "Movie.update")
				{	updateFrame((String) b.getLocal("arg", String.class));
					return "";
				}
			else if (s == "Movie.createClip")
				{	byte[] data = (byte[]) b.getLocal("arg", Blackboard.BYTE_ARRAY_CLASS);
					MesonSound clip;
					// The server path applies only when useSoundServer is on and forceLocalSound
					// off; registerSoundServer also publishes the clip as MesonApplet.soundServer.
					if (MesonApplet.useSoundServer && !MesonApplet.forceLocalSound)
						{	clip = new StreamingSoundServer(data);
							if (MesonApplet.registerSoundServer) MesonApplet.soundServer = clip;
						}
					else clip = new MesonSound(data);
					clips.addElement(clip);
					return clip;
				}
			else return "";
		}

	/**
	 * Copies the wanted frame into the movie's raster, or asks the reader for it, then requests a
	 * repaint; returns without drawing when no reader exists, the frame is already current, or
	 * raster and video sizes differ.
	 */
	private final void updateFrame(String name) throws IOException
		{	KVCJarReader video = (KVCJarReader) blackboard.getGlobal(name + ".javaDecompressor", KVCJarReader.class);
			if (video == null) return;
			MesonRaster canvas = (MesonRaster) blackboard.getGlobal(name + ".javaRaster", MesonRaster.class);
			canvas.setReportNotSolid(true);
			int in = video.getCurrentFrame();										// index of current frame being read
			int out = ((Double) blackboard.getGlobal(name + ".frame", Double.class)).intValue();	// index of frame we want to display
			int lastFrame = ((Double) blackboard.getGlobal(name + ".lastFrame", Double.class)).intValue();
			// Requests past the end clamp to the last frame: frame 120 with lastFrame 99 shows 99.
			if (out > lastFrame) out = lastFrame;
			// Skips when in equals out on every other system, and on Linux only with
			// skipRepeatedFrames set.
			if (in == out && (!isLinux || MesonApplet.skipRepeatedFrames)) return;					// unless on Linux we are already there
			
			if (canvas.getWidth() != video.getWidth() || canvas.getHeight() != video.getHeight())
				{	return;
				}
			// Without GPU or streaming the frame is decoded straight into the raster's pixel array
			// and the alpha flag follows the video; otherwise requestFrame hands the work to the
			// reader.
			if (!video.getGpuMode() && !video.getStreaming())
				{	int[] canON = canvas.getPixels();
					if (canON == null) return;
					video.getVideoFrame(out, canON);
					if (video.getHasAlpha()) canvas.setPixelAlphaFlag();
					else canvas.clearPixelAlphaFlag();
				}
			else
				{	video.requestFrame(out);
				}

			// Repaint is invoked on both paths.
			blackboard.invoke(name + ".repaint", "");
		}

	/**
	 * Returns a global that is already a MesonByteBuffer as is, and wraps a plain byte array
	 * otherwise.
	 */
	private final MesonByteBuffer loadBuffer(String varName)
		{	Object data = blackboard.getGlobal(varName, null);
			if (data instanceof MesonByteBuffer) return (MesonByteBuffer) data;
			else return MesonByteBuffer.wrap((byte[]) data);
		}

	/**
	 * name is the movie whose globals are written; source is the data source whose file list and
	 * file contents are read.
	 */
	private final void decompress(String name, String source)
		{	FastVector list = (FastVector) blackboard.getGlobal(source + ".fileList", FastVector.class);
			ByteArrayInputStream txtBytes = null;
			MesonByteBuffer ogg = null, video = null, frames = null;
			// Files are picked by extension; a later file with the same extension replaces an
			// earlier one, and a kind that is absent stays null.
			for (int i = 0; i < list.size(); ++i)
				{	String fn = (String) list.get(i);
					if (fn.endsWith(".txt"))
						txtBytes = new ByteArrayInputStream((byte[]) blackboard.getGlobal(source + "." + fn, Blackboard.BYTE_ARRAY_CLASS));
					else if (fn.endsWith(".ogg"))
						ogg = loadBuffer(source + "." + fn);
					else if (fn.endsWith(".kvc"))
						video = loadBuffer(source + "." + fn);
					else if (fn.endsWith(".frm"))
						frames = loadBuffer(source + "." + fn);
				}
			try
				{	final KVCJarReader video1 = new KVCJarReader(txtBytes, ogg, video, false, frames,
						blackboard.getGlobal(name + ".enableCUDA", String.class) == "true", MesonApplet.skipRepeatedFrames);
					String script = video1.getProcessedText();
					blackboard.setGlobal(name + ".javaDecompressor", video1);
					// the movie's Image gets a canvas of the video's size, which updateFrame fills
					((MesonRaster) blackboard.getGlobal(name + ".javaRaster", MesonRaster.class)).setupCanvas(video1.getWidth(), video1.getHeight());
					// isCUDA ends as "true" when the reader is in GPU mode or streaming, the same
					// cases in which updateFrame uses requestFrame.
					blackboard.setGlobal(name + ".isCUDA", video1.getGpuMode() ? "true" : "false");
					if (video1.getStreaming()) blackboard.setGlobal(name + ".isCUDA", "true");
					// The current data source and object are switched to source while the script
					// loads and restored in the finally block, even if load throws.
					Object oldSource = blackboard.getGlobal("Meson.currentDataSource", null);
					Object oldObject = blackboard.getGlobal("Meson.currentDataObject", null);
					blackboard.invoke("Meson.setCurrentDataSource", source);
					blackboard.invoke("Meson.setCurrentDataObject", source);
					try
						{	blackboard.load(name, script);
						}
					finally
						{	blackboard.invoke("Meson.setCurrentDataSource", oldSource);
							blackboard.invoke("Meson.setCurrentDataObject", oldObject);
						}
					// Read after the script has loaded, so a hasStopFrames value set by the script
					// is seen.
					video1.setAllowRewind(blackboard.getGlobal(name + ".hasStopFrames", String.class) == "true");
					final String dataSource = (String) blackboard.getGlobal(name + ".dataSource", String.class);
					final Blackboard board = blackboard;
					// initialize runs on its own thread so decompress returns without waiting;
					// dataSource and board are captured as finals for it.
					new Thread(new Runnable()
						{	public void run()
                {	try { video1.initialize();
                    // When the video has playable audio, its bytes become <dataSource>.audio.au
                    // and fileAdded is invoked with that name, after clearAudio is called on the
                    // reader.
                    if (video1.canPlayAudio())
                      {	final byte[] audio = video1.getAudioBytes();
                        video1.clearAudio();
                        board.setGlobal(dataSource + ".audio.au", audio);
                        board.invoke(dataSource + ".fileAdded", "audio.au");
                      }
                  }
                catch (Exception e) { e.printStackTrace(); }
                }
						}).start();
				}
			catch (IOException e)
				{	e.printStackTrace();
				}
		}
	}
