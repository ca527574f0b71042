package com.brivorio.meson.gl.remote;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.Players;
import com.brivorio.meson.gl.MesonGLApplet;

import unnamed.HttpTunnelThread;
import unnamed.RenderServer;
import unnamed.ScreenCastDecoder;
import unnamed.SoundStreamProxy;

/**
The remote jobs: players started as the README's start (java ... MesonApplet show.meson, from the
repository root) in child JVMs, with -Dmeson settings, talked to over sockets as a viewer does.
The show is still until a press moves its mark to the press's x; it loops a clip (tone.jar). The
HTTP player serves the tests a to e in turn (the viewer host's sound client shares the sound queue).
*/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteJobsTest
{
	static File DIR;
	static final String SHOW = "Display.Primary.background = 4280166968\n"
		+ "new Image.title\nImage.title.color = 4294967295\nImage.title.text = \"Remote view\"\nImage.title.fontSize = 40\nImage.title.x = 40\nImage.title.y = 30\n"
		+ "new Image.mark\nImage.mark.color = 4293968921\nImage.mark.text = \"MARK\"\nImage.mark.fontSize = 40\nImage.mark.x = 40\nImage.mark.y = 300\n"
		+ "Meson.tick.t = { if Display.Primary.press == true { Image.mark.x = Display.Primary.mouseX } }\n"
		+ "new Data.Snd\nData.Snd.url = Meson.currentDataSource + \"tone.jar\"\n"
		+ "Meson.tick.s = { if T.clip == \"\" { if Data.Snd.tone.au != \"\" { T.clip = Movie.createClip(Data.Snd.tone.au)\nMovie.play(^clip=T.clip, ^loop=true) } } }\n";
	static Player http;
	/** the session id the HTTP player gave at the first log-on **/
	static long session;

	@BeforeClass
	public static void start() throws Exception
	{
		DIR = tempDir();
		Files.write(new File(DIR, "show.meson").toPath(), SHOW.getBytes());
		ByteBuffer au = ByteBuffer.allocate(24 + 88200).putInt(0x2e736e64).putInt(24).putInt(88200).putInt(3).putInt(22050).putInt(2);
		while (au.hasRemaining()) au.putShort((short)(8000 * Math.sin(au.position() / 40.0)));
		ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(DIR, "tone.jar")));
		jar.putNextEntry(new ZipEntry("tone.au"));
		jar.write(au.array());
		jar.close();
		http = new Player("-Dmeson.useHttpServer=true", "-Dmeson.useSoundServer=true", "-Dmeson.clientCount=1");
		Http client = new Http(http.port);
		byte[] logOn = client.tunnel("A", 3, 0, new byte[0]);
		session = ByteBuffer.wrap(logOn).getLong();
		assertTrue(session != 0);
		client.close();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		http.close();
		delete(DIR);
	}

	/** J1, J2, J4, J5: the address printed; frames decode into the show (a still show gives Z frames); J8: their sound records reach the viewer's sound client **/
	@Test
	public void aViewerGetsTheShowThenZFramesWithSound() throws Exception
	{
		assertTrue(http.printed("IP Address .*:" + http.port));
		Http client = new Http(http.port);
		Viewer viewer = new Viewer();
		final SoundStreamProxy[] sound = new SoundStreamProxy[1];
		// the sound client's threads inherit this one's daemon state: none outlives the test
		Thread starter = new Thread() { public void run() { try { sound[0] = new SoundStreamProxy(); sound[0].init(); } catch (Exception e) { } } };
		starter.setDaemon(true);
		starter.start();
		starter.join();
		String first = viewer.frame(client.tunnel("A", 0, session, Http.screen(640, 480, -1)));
		assertEquals("I", first);
		String types = "";
		int soundFrames = 0;
		for (int i = 0; i < 12; i++)
		{
			types += viewer.frame(client.tunnel("A", 0, session, Http.screen(640, 480, 0)));
			if (!viewer.decoder.hasFlagBit128()) continue;
			sound[0].putAudioData(viewer.decoder.getExtraBytes());
			soundFrames++;
		}
		assertTrue(types, types.contains("Z"));
		assertTrue(differing(shown(http.capture()), viewer.picture) < 0.005);
		// the format, play and sample records were parsed (no sound device needed)
		assertTrue(soundFrames > 0);
		Thread.sleep(500);
		assertTrue(sound[0].getBps() > 0);
		client.close();
	}

	/** J6, J7: a press reaches the Display and shows the hand on the player; the change comes as a P or LP frame; rules: another client's press within 1 s is dropped, a second viewer's log-on gets 0 **/
	@Test
	public void bPressReachesTheShowAsAPFrameAndHoldsOthersOff() throws Exception
	{
		Http client = new Http(http.port);
		Viewer viewer = new Viewer();
		// right after an I frame (a still show gives one at the move to high quality), so the change comes before the next
		String types = viewer.frame(client.tunnel("B", 0, session, Http.screen(640, 480, -1)));
		for (int i = 0; i < 20 && !types.endsWith("ZI"); i++) types += viewer.frame(client.tunnel("B", 0, session, Http.screen(640, 480, 0)));
		assertTrue(types, types.endsWith("ZI"));
		Http touch = new Http(http.port), other = new Http(http.port);
		other.get("version?clientid=C");
		// (the encoder's strip cache takes two pictures whose rows sum alike for one: the mark moves by no multiple of 16 in the frame)
		assertEquals("GIF", new String(touch.get("touch?fx=0.5625&fy=0.5&pressed=1&smartZoom=0&clientid=B"), 0, 3));
		assertEquals("true", http.await("Display.Primary.press", "true"));
		// another client's press is dropped while this one holds the lock
		other.get("touch?fx=0.25&fy=0.5&pressed=1&smartZoom=0&clientid=C");
		Thread.sleep(300);
		assertEquals("450", http.global("Display.Primary.mouseX"));
		assertEquals("450", http.await("Image.mark.x", "450"));
		BufferedImage pressed = http.capture();
		String change = viewer.frame(client.tunnel("B", 0, session, Http.screen(640, 480, 0)));
		assertTrue(change, change.equals("P") || change.equals("LP"));
		// a second viewer is turned away while this one is served
		assertEquals(0, ByteBuffer.wrap(new Http(http.port).tunnel("D", 3, 4711, new byte[0])).getLong());
		touch.get("touch?fx=0.5625&fy=0.5&pressed=0&smartZoom=0&clientid=B");
		assertEquals("false", http.await("Display.Primary.press", "false"));
		// once the hand has faded, the frames add up to the player's picture; the hand showed near the press
		Thread.sleep(1500);
		for (int i = 0; i < 6; i++) viewer.frame(client.tunnel("B", 0, session, Http.screen(640, 480, 0)));
		BufferedImage after = http.capture();
		assertTrue(differing(shown(after), viewer.picture) < 0.005);
		assertTrue(differing(after.getSubimage(420, 280, 100, 100), pressed.getSubimage(420, 280, 100, 100)) > 0.05);
		touch.close();
		other.close();
		client.close();
	}

	/** rules: a retry resends a cached frame; an unknown one gets one 404 and the connection goes on; files outside web/ are refused; pages name http **/
	@Test
	public void cRetriesAndFiles() throws Exception
	{
		Http client = new Http(http.port);
		byte[] frame = client.tunnel("E", 0, session, Http.screen(400, 300, -1));
		int number = ByteBuffer.wrap(frame).getInt(32);
		assertArrayEquals(frame, client.get("tunnelRetry?frameNo=" + number + "&clientid=E"));
		client.get("tunnelRetry?frameNo=" + (number + 100) + "&clientid=E");
		assertEquals(404, client.code);
		assertEquals("1", new String(client.get("version")));
		assertTrue(new String(client.get("index.html")).contains("<param name=\"protocol\" value=\"http\">"));
		client.get("../README.md");
		assertEquals(404, client.code);
		client.close();
	}

	/** J6: a snapshot, a JPEG stream, the statistics page, a typed key **/
	@Test
	public void dSnapshotStreamStatsAndKeys() throws Exception
	{
		Http client = new Http(http.port);
		BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(client.get("jpeg?w=320&h=180&clientid=F")));
		assertEquals(180, jpeg.getHeight());
		assertTrue(new String(client.get("stat")).contains("<html>"));
		client.get("keytyped?char=97");
		assertEquals("a", http.await("Display.Primary.key", "a"));
		Socket stream = new Socket("localhost", http.port);
		stream.setSoTimeout(30000);
		stream.getOutputStream().write("GET /mjpeg?w=320&h=180&clientid=G HTTP/1.1\r\n\r\n".getBytes());
		DataInputStream in = new DataInputStream(stream.getInputStream());
		assertEquals("HTTP/1.1 200 OK", in.readLine());
		String line;
		while (!(line = in.readLine()).startsWith("Content-Length: ")) assertTrue(line, line.length() == 0 || line.contains(": ") || line.startsWith("--"));
		byte[] part = new byte[Integer.parseInt(line.substring(16))];
		in.readLine();
		in.readFully(part);
		assertEquals(180, ImageIO.read(new ByteArrayInputStream(part)).getHeight());
		stream.close();
		client.close();
	}

	/** the viewer host (appletviewer.AppletViewer) shows the show as the viewer applet draws it **/
	@Test
	public void eViewerHostDrawsFrames() throws Exception
	{
		final String[] args = { "http://localhost:" + http.port + "/", "code=" + MesonGLSocketClient.class.getName(), "protocol=http", "sessionid=" + session, "width=640", "height=480" };
		// the applet's threads inherit this one's daemon state
		Thread host = new Thread() { public void run() { try { appletviewer.AppletViewer.main(args); } catch (Exception e) { throw new RuntimeException(e); } } };
		host.setDaemon(true);
		host.start();
		host.join();
		Frame frame = null;
		for (Frame f : Frame.getFrames()) if (f.isDisplayable() && f.getTitle() != null && f.getComponentCount() > 0 && f.getComponent(0) instanceof MesonGLSocketClient) frame = f;
		BufferedImage expected = shown(http.capture());
		double differing = 1;
		for (int i = 0; i < 100 && differing > 0.02; i++)
		{
			Thread.sleep(200);
			differing = differing(expected, new Robot().createScreenCapture(new Rectangle(frame.getComponent(0).getLocationOnScreen(), frame.getComponent(0).getSize())));
		}
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		assertTrue("" + differing, differing < 0.02);
	}

	/** rule: a tunnel request answered with an error status is sent again; receive gets the frame the second answer brings **/
	@Test(timeout = 20000)
	public void fTunnelResendsARequestAnsweredWithAnError() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		Thread answers = new Thread(() -> {
			try
			{
				for (String status : new String[] { "503 Service Unavailable", "200 OK" })
				{
					Socket socket = server.accept();
					for (DataInputStream in = new DataInputStream(socket.getInputStream()); in.readLine().length() > 0; );
					byte[] body = status.startsWith("200") ? ByteBuffer.allocate(40).putInt(32, 1).array() : new byte[0];
					socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					socket.getOutputStream().write(body);
					socket.close();
				}
			}
			catch (IOException e)
			{
			}
		});
		answers.setDaemon(true);
		answers.start();
		HttpTunnelThread.clearStopped();
		HttpTunnelThread.TunnelState state = new HttpTunnelThread.TunnelState();
		state.host = "localhost";
		state.port = server.getLocalPort();
		DataInputStream frame = new HttpTunnelThread(state).receive(new byte[1], true);
		frame.skipBytes(32);
		assertEquals(1, frame.readInt());
		server.close();
	}

	/** J3 and its rules: over TCP in single-port mode, three connections made at once each reach their slot and log on, past silent ones; a frame decodes into the show; /pdf without a PDF is answered 404 **/
	@Test
	public void tcpOnOnePort() throws Exception
	{
		Player tcp = new Player("-Dmeson.singlePortMode=true");
		try
		{
			// a client that sends nothing, and one that names slot 0 and sends no more, hold the others off for no longer than a timeout
			Socket silent = new Socket("localhost", tcp.port), idle = new Socket("localhost", tcp.port);
			idle.getOutputStream().write(0);
			Thread.sleep(500);
			Socket[] sockets = new Socket[3];
			for (int i = 0; i < 3; i++)
			{
				sockets[i] = new Socket("localhost", tcp.port);
				sockets[i].setSoTimeout(20000);
				sockets[i].getOutputStream().write(i);
			}
			long id = 0;
			for (int i = 0; i < 3; i++)
			{
				new DataOutputStream(sockets[i].getOutputStream()).write(Http.command(3, id, new byte[0]));
				id = new DataInputStream(sockets[i].getInputStream()).readLong();
				assertTrue(id != 0);
			}
			new DataOutputStream(sockets[0].getOutputStream()).write(Http.command(0, id, Http.screen(640, 480, -1)));
			DataInputStream in = new DataInputStream(sockets[0].getInputStream());
			while (in.readLong() == MesonGLSocketClient.PING_MARKER);
			Viewer viewer = new Viewer();
			viewer.decoder.decodeFrame(in, false);
			viewer.decoder.paint(viewer.picture.getGraphics(), 0, 0, 1f);
			assertTrue(differing(shown(tcp.capture()), viewer.picture) < 0.005);
			for (int i = 0; i < 3; i++) sockets[i].close();
			// no PDF is open: /pdf gets its 404 on its own connection
			Socket pdf = new Socket("localhost", tcp.port);
			pdf.setSoTimeout(20000);
			pdf.getOutputStream().write("GET /pdf HTTP/1.1\r\n\r\n".getBytes());
			assertEquals("HTTP/1.1 404 Not Found", new DataInputStream(pdf.getInputStream()).readLine());
			pdf.close();
			silent.close();
			idle.close();
		}
		finally
		{
			tcp.close();
		}
	}

	/** J9, J10: headless, /video sends MPEG-TS packets over UDP; with no viewer the player ends with status 5 and writes stat **/
	@Test
	public void headlessCastsVideoThenEndsWithStatus5() throws Exception
	{
		long started = System.currentTimeMillis() / 1000 * 1000;
		Player headless = new Player("-Dmeson.useHttpServer=true", "-Dmeson.headless=true", "-Dmeson.headlessTimeout=4");
		DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(20000);
		new Http(headless.port).get("video?udp=127.0.0.1:" + udp.getLocalPort() + "&w=320&h=180");
		// a stream of 188-byte TS packets, each starting 0x47 (the datagrams cut it anywhere)
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		while (ts.size() < 8192)
		{
			udp.receive(packet);
			ts.write(packet.getData(), 0, packet.getLength());
		}
		udp.close();
		byte[] bytes = ts.toByteArray();
		int start = 0;
		while (start < 188 && bytes[start] != 0x47) start++;
		for (int i = start; i < bytes.length; i += 188) assertEquals(0x47, bytes[i]);
		assertEquals(5, headless.process.waitFor());
		// the player leaves the named pipe it fed ffmpeg through
		for (File pipe : new File("/tmp").listFiles()) if (pipe.getName().startsWith("yv12pipe") && pipe.lastModified() >= started) pipe.delete();
		String stat = new String(Files.readAllBytes(new File(headless.home, "stat").toPath()));
		assertTrue(stat, stat.contains("PROTOCOL=HTTP"));
		delete(headless.home);
	}

	/** rule: blocks of a 1000x600 frame (no multiple of 16) changing in its partial bottom row come as a P frame that decodes to them; a small screen's patch as an LP frame of one tile (in a child JVM: a RenderServer writes stat in user.home at the end) **/
	@Test
	public void partialBlocksOfA1000x600Frame() throws Exception
	{
		File home = tempDir();
		List command = java(home);
		command.add("partialBlocks");
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		delete(home);
	}

	static void partialBlocks() throws Exception
	{
		// a RenderServer as the encoder's source, without the server it starts (the streamer is set already)
		java.lang.reflect.Field streamer = RenderServer.class.getDeclaredField("streamer");
		streamer.setAccessible(true);
		streamer.set(null, java.lang.reflect.Proxy.newProxyInstance(RemoteJobsTest.class.getClassLoader(), new Class[] {unnamed.FrameSink.class}, (p, m, a) -> m.getReturnType() == long.class ? 0L : null));
		MesonApplet.useHttpServer = true;
		RenderServer source = new RenderServer(null, "", null, null, 1000, 600);
		int[] pixels = new int[1000 * 600];
		Arrays.fill(pixels, 0xff204060);
		Viewer viewer = new Viewer(1000, 600);
		// the first two frames of a size are I frames
		for (int i = 1; i <= 2; i++) assertEquals("I", viewer.frame(source.encoder.encode(pixels, 1000, 600, 1000, 600, i, i == 1, false, -1, -1, 0, 0, 0, null, null, null, null)));
		for (int x = 0; x < 16; x++)
			for (int y = 592; y < 600; y++) pixels[y * 1000 + x] = pixels[y * 1000 + 992 + x / 2] = 0xffffffff;
		assertEquals("P", viewer.frame(source.encoder.encode(pixels, 1000, 600, 1000, 600, 3, false, false, -1, -1, 0, 0, 0, null, null, null, null)));
		BufferedImage expected = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
		expected.setRGB(0, 0, 1000, 600, pixels, 0, 1000);
		assertTrue(differing(expected, viewer.picture) < 0.001);
		// a 128x96 screen with one changed patch comes as an LP frame of one tile, drawn in its place
		source = new RenderServer(null, "", null, null, 128, 96);
		pixels = new int[128 * 96];
		Arrays.fill(pixels, 0xff204060);
		viewer = new Viewer(128, 96);
		for (int i = 1; i <= 2; i++) assertEquals("I", viewer.frame(source.encoder.encode(pixels, 128, 96, 128, 96, i, i == 1, false, -1, -1, 0, 0, 0, null, null, null, null)));
		for (int x = 96; x < 112; x++)
			for (int y = 48; y < 64; y++) pixels[y * 128 + x] = 0xffffffff;
		assertEquals("LP", viewer.frame(source.encoder.encode(pixels, 128, 96, 128, 96, 3, false, false, -1, -1, 0, 0, 0, null, null, null, null)));
		expected = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
		expected.setRGB(0, 0, 128, 96, pixels, 0, 128);
		assertTrue(differing(expected, viewer.picture) < 0.001);
	}

	// ---------------------------------------------------------------- the player and its viewer

	/** the README's start in a child JVM from the repository root, on the show; a probe reads its globals and captures **/
	static class Player
	{
		final Process process;
		final int port;
		final File home = tempDir();
		final List lines = Collections.synchronizedList(new ArrayList());
		final PrintStream probe;

		Player(String... settings) throws Exception
		{
			ServerSocket free = new ServerSocket(0);
			port = free.getLocalPort();
			free.close();
			List command = java(home);
			command.addAll(1, Arrays.asList(settings));
			command.add(1, "-Dmeson.screencastPort=" + port);
			command.add(new File(DIR, "show.meson").getPath());
			process = new ProcessBuilder(command).directory(new File("").getAbsoluteFile().getParentFile()).redirectErrorStream(true).start();
			probe = new PrintStream(process.getOutputStream(), true);
			Thread reader = new Thread()
			{
				public void run()
				{
					try
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for (String line; (line = in.readLine()) != null; ) lines.add(line);
					}
					catch (IOException e)
					{
					}
				}
			};
			reader.setDaemon(true);
			reader.start();
			for (int i = 0; i < 600 && !printed("v-OSK .*" + port + ".*"); i++) Thread.sleep(100);
			Thread.sleep(1000);
		}

		boolean printed(String pattern)
		{
			synchronized (lines)
			{
				for (Object line : lines) if (((String)line).matches(pattern)) return true;
			}
			return false;
		}

		String global(String name) throws Exception
		{
			probe.println(name);
			for (int i = 0; i < 200; i++)
			{
				synchronized (lines)
				{
					for (Object line : lines) if (((String)line).startsWith("probe: " + name + "=")) { lines.remove(line); return ((String)line).substring(name.length() + 8); }
				}
				Thread.sleep(50);
			}
			throw new AssertionError("no answer for " + name);
		}

		/** the global once it reads as value (input is handled after its answer), or as it reads after 10 s **/
		String await(String name, String value) throws Exception
		{
			String read = global(name);
			for (int i = 0; i < 100 && !read.equals(value); i++, Thread.sleep(100)) read = global(name);
			return read;
		}

		/** the player's next frame as drawn on its window **/
		BufferedImage capture() throws Exception
		{
			File png = File.createTempFile("capture", ".png", home);
			png.delete();
			probe.println("capture " + png);
			return Players.read(png);
		}

		void close() throws Exception
		{
			process.destroy();
			process.waitFor();
			delete(home);
		}
	}

	/** this class in a child JVM (this one's options) with user.home there, from the repository root; arguments follow **/
	static List java(File home)
	{
		List command = new ArrayList(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), RemoteJobsTest.class.getName()));
		return command;
	}

	/** the child's main: the player's start, then each line read names a global to print, or asks for a capture; or the encoder's rule **/
	public static void main(String[] args) throws Exception
	{
		if (args[0].equals("partialBlocks"))
		{
			int status = 1;
			try
			{
				partialBlocks();
				status = 0;
			}
			finally
			{
				System.exit(status);
			}
		}
		MesonApplet.main(args);
		MesonApplet applet = Players.find();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			if (line.startsWith("capture ")) MesonGLApplet.initiateScreenCapture(line.substring(8));
			else System.out.println("probe: " + line + "=" + applet.blackboard.getGlobal(line, String.class));
		}
		System.exit(0);
	}

	/** a viewer's decoding: each frame painted over the last, as the viewer applet does (640x480: the frame's sides are rounded down to 16) **/
	static class Viewer
	{
		final ScreenCastDecoder decoder = new ScreenCastDecoder();
		final BufferedImage picture;

		Viewer()
		{
			this(640, 480);
		}

		Viewer(int width, int height)
		{
			picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}

		/** decodes a response to a screen request (session long, then the frame); gives its type **/
		String frame(byte[] response) throws IOException
		{
			assertEquals(2733, ByteBuffer.wrap(response).getShort(8));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
			in.readLong();
			assertTrue(decoder.decodeFrame(in, false) > 0);
			decoder.paint(picture.getGraphics(), 0, 0, 1f);
			return decoder.getCodecLabel();
		}
	}

	/** one keep-alive HTTP connection, as the viewer's tunnel makes **/
	static class Http
	{
		final Socket socket;
		final DataInputStream in;
		int code;

		Http(int port) throws IOException
		{
			socket = new Socket("localhost", port);
			socket.setSoTimeout(30000);
			in = new DataInputStream(socket.getInputStream());
		}

		byte[] get(String path) throws IOException
		{
			socket.getOutputStream().write(("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
			code = Integer.parseInt(in.readLine().split(" ")[1]);
			int length = 0;
			for (String header; (header = in.readLine()).length() > 0; )
			{
				assertTrue(header, header.contains(": "));
				if (header.startsWith("Content-Length: ")) length = Integer.parseInt(header.substring(16));
			}
			byte[] body = new byte[length];
			in.readFully(body);
			return body;
		}

		/** a binary command through /tunnel; the answer's bytes **/
		byte[] tunnel(String client, int type, long session, byte[] payload) throws IOException
		{
			return get("tunnel?data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(command(type, session, payload)), "UTF-8") + "&clientid=" + client);
		}

		static byte[] command(int type, long session, byte[] payload)
		{
			return ByteBuffer.allocate(10 + payload.length).putShort((short)type).putLong(session).put(payload).array();
		}

		/** a screen request of the primary display (frame -1: a new I frame) **/
		static byte[] screen(int width, int height, int frame)
		{
			return ByteBuffer.allocate(22).putShort((short)1).putShort((short)width).putShort((short)height).putInt(frame).putFloat(1).array();
		}

		void close() throws IOException
		{
			socket.close();
		}
	}

	/** the share of pixels where two pictures differ by more than 48 in a colour **/
	static double differing(BufferedImage a, BufferedImage b)
	{
		int count = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
			{
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				for (int s = 0; s < 24; s += 8) if (Math.abs((p >> s & 255) - (q >> s & 255)) > 48) { count++; break; }
			}
		return count / (double)(a.getWidth() * a.getHeight());
	}

	/** the player's picture as frames of 640x480 show it **/
	static BufferedImage shown(BufferedImage image)
	{
		return scaled(image, 640, 480);
	}

	static BufferedImage scaled(BufferedImage image, int width, int height)
	{
		BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		small.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null);
		return small;
	}

	static void delete(File file)
	{
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) delete(files[i]);
		file.delete();
	}

	static File tempDir()
	{
		try
		{
			return Files.createTempDirectory("remote").toFile();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
