package com.brivorio.meson;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.scene.MesonScene;

import unnamed.MeshStreams;

/** the 3D scene's jobs, started the way MesonApplet.main starts the player (AWT: run under xvfb-run) **/
public class SceneJobsTest
{
	private MesonApplet applet;
	private Blackboard bb;
	/** the program of the room's jar **/
	private String room = ROOM;

	/** a cube as script arrays: 8 corners, 4 UV pairs, 12 faces of material 1 **/
	static final String CUBE = "[-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1], [0, 0, 1, 0, 1, 1, 0, 1], "
		+ "[0, 2, 1, 0, 2, 1, 1, 0, 3, 2, 0, 3, 2, 1, 5, 7, 4, 0, 2, 1, 2, 5, 6, 7, 0, 3, 2, 2, 4, 3, 0, 0, 2, 1, 4, 4, 7, 3, 0, 3, 2, 4, "
		+ "1, 6, 5, 0, 2, 1, 8, 1, 2, 6, 0, 3, 2, 8, 3, 6, 2, 0, 2, 1, 16, 3, 7, 6, 0, 3, 2, 16, 4, 1, 5, 0, 2, 1, 32, 4, 0, 1, 0, 3, 2, 32], [0, 12]";

	/**
	 * The room of the jobs: a box decoded from cube.bin in the jar, textured, and a red lid of half
	 * its size on top of it, made from script arrays; a root script whose key turns the box 40
	 * degrees by its sequence; scene Scene.s at 100, 75 shows it through View.v.
	 */
	static final String ROOM = "new View.v\nView.v.desiredTheta = 30\nView.v.desiredPhi = -25\nView.v.desiredDist = 8\nView.v.desiredY = 0.5\nView.v.snap()\n"
		+ "new MaterialRT.paint\n" + init("MaterialRT.paint", "name", "\"paint\"") + init("MaterialRT.paint", "mapping", "1")
		+ init("MaterialRT.paint", "layerCount", "1") + init("MaterialRT.paint", "textureName", "\"tex.jwl.jpg\"")
		+ init("MaterialRT.paint", "ambient", "0.5") + "MaterialTextureMapping.room_paint.texture = \"Image.tex\"\nnew Image.tex\n"
		+ "new MaterialRT.red\n" + init("MaterialRT.red", "name", "\"red\"") + init("MaterialRT.red", "color", "14688288")
		+ init("MaterialRT.red", "ambient", "0.5") + "new LightRT.sun\n" + init("LightRT.sun", "setOrientation", "40, 210")
		+ "new LightRT.fill\n" + init("LightRT.fill", "directional", "false") + init("LightRT.fill", "intensity", "0.5")
		+ "new ObjectRT.box\n" + init("ObjectRT.box", "init", "\"box\", \"\", 0, 0, 0, 0, 0, 0, 0, 0, 0, 1")
		+ init("ObjectRT.box", "initMeshBinary", "\"cube.bin\"")
		+ "new ObjectRT.lid\n" + init("ObjectRT.lid", "init", "\"lid\", \"ObjectRT.box\", 0, 1.5, 0, 0, 0, 0, 0, 0, 0, 1")
		+ init("ObjectRT.lid", "setScale", "0.5") + init("ObjectRT.lid", "initMesh", CUBE + ", 1, true")
		+ init("ObjectRT.box", "initChildren", "[\"ObjectRT.lid\"]")
		+ "new SceneRT.room\n" + init("SceneRT.room", "initObjects", "[\"ObjectRT.box\"], [\"MaterialRT.paint\", \"MaterialRT.red\"]")
		+ init("SceneRT.room", "initLights", "[\"LightRT.sun\", \"LightRT.fill\"]")
		+ "new SequenceRT.turn\n" + init("SequenceRT.turn", "init", "\"turn\", \"SceneRT.room\", [\"ObjectRT.box\"], [0, 1], [\"front\", \"turned\"], "
			+ "[4, 4], \"\", \"\", \"\", [0, 40], [0, 0], [0, 0], \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\"")
		+ "new ScriptRT.root\n" + init("ScriptRT.root", "init", "\"root\", \"SceneRT.room\", \"\", \"\", \"\", \"\", [0], [0], [\"SequenceRT.turn\"], "
			+ "[1], \"\", \"\", \"\", \"\"")
		+ init("SceneRT.room", "initScripts", "[\"ScriptRT.root\"], \"ScriptRT.root\"")
		+ "new Scene.s\nScene.s.width = 600\nScene.s.height = 450\nScene.s.x = 100\nScene.s.y = 75\nScene.s.view = \"View.v\"\n"
		+ "Scene.s.dataSource = Meson.currentDataObject\nScene.s.runtime = \"SceneRT.room\"\n";

	static String init(String object, String init, String args)
	{
		return "Scene.initRuntime(^object = \"" + object + "\", ^init = \"" + init + "\", ^args = [" + args + "])\n";
	}

	/** a 64x64 texture: blue top left and bottom right, yellow elsewhere **/
	static byte[] texture() throws Exception
	{
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++) picture.setRGB(i % 64, i / 64, (i % 64 < 32) == (i / 64 < 32) ? 0x2060c0 : 0xf0d040);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(picture, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** starts the player, unaccelerated (the software path) or on GL, on script, with a jar Data.Room of the room; on no script, on the room's jar **/
	private void start(String script, boolean gl, byte[] mesh) throws Exception
	{
		File content = MesonAppletTest.jar(new String[] {"texture.props", "cube.bin", "0.tex.jwl.jpg", "prog.txt"},
			new byte[][] {{}, mesh, texture(), room.getBytes()});
		applet = script == null ? Players.start("", gl, content.getPath()) : Players.start("new Data.Room\nData.Room.url = \"" + content.toURI() + "\"\n" + script, gl);
		bb = applet.blackboard;
	}

	/** the room drawn and still **/
	private void startRoom(String script) throws Exception
	{
		start(script, false, MeshStreams.cube(0xAD));
		await(bb, "Scene.s.stable", "true");
	}

	@After
	public void close() throws Exception
	{
		Players.close(applet);
		applet = null;
	}

	/** the scene's pixel at x, y once it has drawn again **/
	private int pixel(int x, int y) throws Exception
	{
		bb.setGlobal("Scene.s.stable", "false");
		bb.setGlobal("Scene.s.dirty", "true");
		await(bb, "Scene.s.stable", "true");
		return pixelNow(x, y);
	}

	private int pixelNow(int x, int y)
	{
		synchronized (bb)
		{
			return ((MesonRaster)bb.getGlobal("Scene.s.javaRaster", MesonRaster.class)).getPixel(x, y);
		}
	}

	private Object global(String key)
	{
		return bb.getGlobal(key, null);
	}

	private static int threads(String name)
	{
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) n += t.isAlive() && t.getName().startsWith(name) ? 1 : 0;
		return n;
	}

	private static boolean blue(int argb)
	{
		return (argb >>> 24) == 255 && (argb & 0xff) > (argb >> 16 & 0xff) + 60;
	}

	/** the scene tick draws the lit, textured box; illustration fills white; hiding all, or no runtime, clears the frame **/
	@Test
	public void sceneTickDrawsAndSettingsChangeTheFrame() throws Exception
	{
		startRoom("");
		int lit = pixel(260, 265);
		assertTrue(Integer.toHexString(lit), blue(lit));
		bb.load("t", "Scene.s.illustrationMode = true\nScene.s.illustrationFillColor = 4294967295\nScene.s.illustrationThickness = 0.01");
		assertTrue(Integer.toHexString(lit = pixel(260, 265)), (lit & 0xf0f0f0f0) == 0xf0f0f0f0);
		bb.load("t", "Scene.s.illustrationMode = false\nScene.s.antialias = true\nScene.s.hideObjects = [\"lid\"]");
		assertTrue(blue(pixel(260, 265)));
		assertEquals(0, pixel(300, 120));
		bb.load("t", "Scene.s.hideObjects = [\"lid\", \"box\"]");
		assertEquals(0, pixel(260, 265));
		bb.load("t", "Scene.s.hideObjects = []");
		assertTrue(blue(pixel(260, 265)));
		bb.load("t", "Scene.s.runtime = \"\"");
		for (int i = 0; i < 100 && pixelNow(260, 265) != 0; i++) Thread.sleep(20);
		assertEquals(0, pixelNow(260, 265));
	}

	/** .antialias set on the still scene blends its edges over the idle ticks: their pixels take many levels of cover **/
	@Test
	public void antialiasBlendsTheEdges() throws Exception
	{
		startRoom("");
		bb.load("t", "Scene.s.antialias = true");
		waitFor(() -> covers() > 4, "blended edges");
	}

	/** the distinct alphas of the scene's partly covered pixels **/
	private int covers()
	{
		java.util.Set<Integer> alphas = new java.util.HashSet<Integer>();
		synchronized (bb)
		{
			for (int argb : ((MesonRaster)bb.getGlobal("Scene.s.javaRaster", MesonRaster.class)).getPixels()) if ((argb >>> 24) % 255 != 0) alphas.add(argb >>> 24);
		}
		return alphas.size();
	}

	/** the root script's key and sequence turn the box as the scene takes the runtime; destroy ends the render threads **/
	@Test
	public void runtimeModelPlacesTheBoxAndDestroyEndsTheScene() throws Exception
	{
		startRoom("");
		assertEquals(40f, ((ObjectRuntime)global("ObjectRT.box.javaObject")).rotX, 0);
		assertSame("turned", global("SceneState.s.turn"));
		assertEquals(1.0, bb.getGlobal("SceneState.s.turn_p", Double.class));
		assertTrue(threads("Render Core") > 0 || Runtime.getRuntime().availableProcessors() == 1);
		close();
		for (int i = 0; i < 100 && threads("Render Core") > 0; i++) Thread.sleep(20);
		assertEquals(0, threads("Render Core"));
	}

	@Test
	public void meshStreamDecodesToTheCube() throws Exception
	{
		unnamed.MeshDecoder decoder = new unnamed.MeshDecoder(MeshStreams.cube(0xAD));
		decoder.decode();
		assertArrayEquals(MeshStreams.CUBE_POSITIONS, decoder.getPositions(), 0);
		assertArrayEquals(MeshStreams.CUBE_UVS, decoder.getUvs(), 0);
		assertArrayEquals(MeshStreams.CUBE_FACES, decoder.getFaceIndices());
		assertArrayEquals(new int[] {12}, decoder.getGroupLengths());
	}

	/** a corrupt mesh, or mesh data the data source does not hold, fails the scene's tick with a MesonException **/
	@Test
	public void corruptOrMissingMeshFailsTheTick() throws Exception
	{
		start("", false, MeshStreams.cube(0xAC));
		await(bb, "Scene.s.loaded", "false");
		MesonScene scene = (MesonScene)global("Scene.s.javaScene");
		ThrowingRunnable tick = () -> { synchronized (bb) { scene.update(); } };
		assertEquals("Decoding cube.bin", assertThrows(MesonException.class, tick).getMessage());
		bb.load("t", init("ObjectRT.box", "initMeshBinary", "\"none.bin\""));
		assertEquals("Unable to find binary data Data.Room.none.bin", assertThrows(MesonException.class, tick).getMessage());
	}

	/**
	 * Scene.pick and Scene.measure on a mouse press (the lid, scaled 0.5, is hit in its own frame
	 * at z -1); a miss (off the frame) clears the locals; the other Scene functions
	 */
	@Test
	public void sceneFunctions() throws Exception
	{
		startRoom("Meson.tick.press = { if Display.Primary.press == \"true\" {\n"
			+ "T.hit = Scene.pick(^scene = \"Scene.s\", ^x = Scene.s.mouseX, ^y = Scene.s.mouseY); T.object = #object; T.material = #material; T.lz = #lz\n"
			+ "T.distance = Scene.measure(^scene = \"Scene.s\", ^x0 = Scene.s.mouseX, ^y0 = Scene.s.mouseY, ^x1 = Scene.s.mouseX + 40, ^y1 = Scene.s.mouseY)\n} }");
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 380, 230, 1, false));
		await(bb, "T.hit", "true");
		assertSame("lid", global("T.object"));
		assertSame("red", global("T.material"));
		assertEquals(-1, ((Double)global("T.lz")).doubleValue(), 0.01);
		assertEquals(0.4, ((Double)global("T.distance")).doubleValue(), 0.05);
		bb.load("t", "#object = \"old\"\n#material = \"old\"\nT.miss = Scene.pick(^scene = \"Scene.s\", ^x = -5, ^y = 5)\nT.object = #object\nT.material = #material");
		assertSame("false", global("T.miss"));
		assertSame("", global("T.object"));
		assertSame("", global("T.material"));

		// the next tick rebuilds the scene after append and copy, so the checks hold the blackboard
		synchronized (bb)
		{
			bb.load("t", "new Image.label\nImage.label.text = \"x\"\nnew MaterialRT.green\nnew ObjectRT.copy\nnew ObjectRT.lidCopy\n"
				+ "Scene.setMaterialTexture(^scene = \"Scene.s\", ^material = \"paint\", ^texture = \"Image.label\")\n"
				+ "Scene.setObjectWriteZAlpha(^scene = \"Scene.s\", ^object = \"lid\", ^write = true)\n"
				+ "T.green = Scene.append(^scene = Scene.s.javaScene, ^item = \"MaterialRT.green\")\n"
				+ "Scene.copy(^scene = Scene.s.javaScene, ^id = \"lid\", ^copy = ObjectRT.lidCopy.javaObject)\n"
				+ "Scene.copy(^scene = Scene.s.javaScene, ^id = \"box\", ^copy = ObjectRT.copy.javaObject)");
			SceneRuntime room = (SceneRuntime)global("SceneRT.room.javaObject");
			assertSame(global("Image.label.javaRaster"), room.getMaterials()[0].texture);
			assertTrue(((ObjectRuntime)global("ObjectRT.lid.javaObject")).depthWriting);
			assertEquals(2.0, global("T.green"));
			assertSame(global("MaterialRT.green.javaObject"), room.getMaterials()[2]);
			// a copy of the top-level box is a top-level object, a copy of the lid the box's child
			assertEquals(2, room.getObjects().length);
			assertSame(global("ObjectRT.copy.javaObject"), room.getObjects()[1]);
			assertEquals("box___1", room.getObjects()[1].name);
			assertEquals("lid___1", room.getObjects()[0].children[1].name);
		}
		java.io.IOException e = assertThrows(java.io.IOException.class,
			() -> bb.load("t", new ByteArrayInputStream("Scene.append(^scene = Scene.s.javaScene, ^item = \"LightRT.sun\")".getBytes())));
		assertTrue(e.getMessage(), e.getMessage().endsWith("Unable to append this kind of object LightRT.sun"));
	}

	/** a view of the runtime aims the View (at once with .smooth 0), unless it is locked; the View moves toward .desired* **/
	@Test
	public void cameraFollowsTheRuntimesViews() throws Exception
	{
		startRoom("new ViewRT.side\n" + "new ViewRT.top\n");
		bb.load("t", init("ViewRT.side", "init", "\"SceneRT.room\", 200, -40, 0.5, 0.5, 1.333, 45, 10, 0, 0.5, 0, -89, 89, 5, 120")
			+ init("ViewRT.side", "apply", ""));
		assertEquals(200.0, global("View.v.desiredTheta"));
		assertEquals(10.0, global("View.v.desiredDist"));
		assertEquals(5.0, global("View.v.minFOV"));
		for (int i = 0; i < 100 && ((Double)global("View.v.theta")).doubleValue() < 199; i++) Thread.sleep(20);
		assertEquals(200, ((Double)global("View.v.theta")).doubleValue(), 1);
		bb.load("t", "View.v.smooth = 0\n" + init("ViewRT.top", "init", "\"SceneRT.room\", 90, -80, 0.5, 0.5, 1.333, 45, 12, 0, 0, 0, -89, 89, 5, 120")
			+ init("ViewRT.top", "apply", ""));
		assertEquals(-80.0, global("View.v.phi"));
		// a script's key halfway between two views of FOV 120 keeps the FOV 120
		bb.load("t", "new ScriptRT.fly\n" + init("ScriptRT.fly", "init", "\"fly\", \"SceneRT.room\", \"\", \"\", \"\", \"\", [0, 2], [1, 1], \"\", \"\", \"\", \"\", "
			+ "[\"ViewRT.top\", \"ViewRT.top\"], \"\"") + init("ScriptRT.fly", "jumpCurrent", "1"));
		assertEquals(120.0, ((Double)global("View.v.maxFOV")).doubleValue(), 1e-3);
		bb.load("t", "View.v.locked = true\n" + init("ViewRT.side", "apply", ""));
		assertEquals(-80.0, global("View.v.desiredPhi"));
	}

	/** hot spots follow the box: the near one shows and hovers under the mouse, the far one is hidden by the box **/
	@Test
	public void hotSpotsFollowHideAndHover() throws Exception
	{
		startRoom("new HotSpotRT.near\nHotSpotRT.near.location = [SceneRT.room.javaObject, ObjectRT.box.javaObject, 0, 0, -1, 0.4]\n"
			+ "HotSpotRT.near.updateEveryFrame = true\nnew HotSpotRT.far\n"
			+ "HotSpotRT.far.location = [SceneRT.room.javaObject, ObjectRT.box.javaObject, 0, 0, 1, 0.4]\nHotSpotRT.far.updateEveryFrame = true");
		await(bb, "HotSpot.s_near.visible", "true");
		await(bb, "HotSpot.s_far.visible", "false");
		int x = ((Double)global("HotSpot.s_near.x")).intValue(), y = ((Double)global("HotSpot.s_near.y")).intValue();
		assertSame("Scene.s", global("HotSpot.s_near.parent"));
		assertSame("false", global("HotSpot.s_near.mouseHover"));
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 100 + x, 75 + y, 0, false));
		await(bb, "HotSpot.s_near.mouseHover", "true");
	}

	/** slip: the second UV set of a face is read from its own three slots **/
	@Test
	public void secondUvSetFromItsOwnSlots()
	{
		ObjectRuntime object = new ObjectRuntime();
		object.initMesh(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new float[] {0, 0, .1f, .1f, .2f, .2f, .5f, .5f, .6f, .6f, .7f, .7f},
			new int[] {0, 1, 2, 0, 1, 2, 3, 4, 5, 1}, new int[] {1}, 2, false);
		assertArrayEquals(new float[] {.5f, .5f, .6f, .6f, .7f, .7f}, object.uvs[1], 0);
	}

	/** a sequence's palette maps the material's colours, channel by channel **/
	@Test
	public void sequencePaletteMapsMaterialColours()
	{
		SceneRuntime scene = new SceneRuntime();
		com.brivorio.master.runtime.MaterialRuntime material = new com.brivorio.master.runtime.MaterialRuntime();
		int[] palette = new int[256];
		for (int i = 0; i < 256; i++) palette[i] = (255 - i) * 0x010101;
		com.brivorio.master.runtime.SequenceRuntime sequence = new com.brivorio.master.runtime.SequenceRuntime();
		sequence.init("seq", scene, new Object[] {null}, new float[] {0}, new String[] {"a"}, new int[] {16}, null, null, null, null, null,
			null, null, null, null, null, new com.brivorio.master.runtime.MaterialRuntime[][] {{material}}, new int[][] {palette},
			new float[] {Float.NaN}, null, null);
		sequence.setCurrentP(0);
		assertEquals(0xffcc9966, material.filterColor(0xff336699));
		// premultiplied, alpha 0x80: green and blue 0x40 stand for 0x7f, which maps to 0x80, and red 0 to 0xff
		assertEquals(0x80804040, material.colorFilter.mapIndex(0x80004040));
	}

	/** slip: a sequence's time (a Double) reads as a property **/
	@Test
	public void sequenceTimeReadsAsProperty()
	{
		SceneRuntime scene = new SceneRuntime();
		com.brivorio.master.runtime.SequenceRuntime sequence = new com.brivorio.master.runtime.SequenceRuntime();
		sequence.init("seq", scene, new Object[] {null}, new float[] {0, 2}, new String[] {"a", "b"}, new int[] {0, 0},
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		sequence.setCurrentP(1);
		assertEquals("1.0", scene.getProperty("seq_p"));
	}

	/**
	 * slip: each of the shadow sample texture's three layers holds its two grid cells, cell 2 * layer in red
	 * and green, the next in blue and alpha (a cell: a third of the disc's turn, the inner or outer half of its area)
	 */
	@Test
	public void shadowSamplesFillEveryLayer() throws Exception
	{
		unnamed.SampleTexture samples = new unnamed.SampleTexture(null, new int[2]);
		samples.fillData();
		java.lang.reflect.Field field = unnamed.SampleTexture.class.getDeclaredField("data");
		field.setAccessible(true);
		float[] data = (float[])field.get(samples);
		for (int i = 0; i < data.length; i += 2)
		{
			// a layer is 32 x 32 texels of 4 floats; cells are counted along the rows, the top row (1) first
			int cell = 2 * (i / 4096) + i / 2 % 2, row = 1 - cell / 3;
			double x = 2 * data[i] - 1, y = 2 * data[i + 1] - 1, area = x * x + y * y, middle = Math.PI * 2 * (cell % 3 + 0.5) / 3;
			assertTrue("sample " + i / 2, area > row / 2.0 - 1e-3 && area < (row + 1) / 2.0 + 1e-3);
			assertTrue("sample " + i / 2, x * Math.cos(middle) + y * Math.sin(middle) > (0.5 - 1e-3) * Math.sqrt(area));
		}
	}

	/** a GL frame of the running player as ARGB pixels **/
	private int[] capture() throws Exception
	{
		return Players.capture().getRGB(0, 0, 800, 600, null, 0, 800);
	}

	/**
	 * starts the room on GL over the background 0xff1e2a38 with the start's material shader (the
	 * repository's shaders/ linked into the working folder)
	 */
	private void startGL(String script) throws Exception
	{
		File shaders = new File("shaders");
		if (!shaders.exists()) Files.createSymbolicLink(shaders.toPath(), new File("../shaders").getAbsoluteFile().toPath());
		try
		{
			start("Display.Primary.background = 4280166968\n" + script, true, MeshStreams.cube(0xAD));
			await(bb, "Scene.s.loaded", "true");
			Thread.sleep(1000);
		}
		finally
		{
			if (Files.isSymbolicLink(shaders.toPath())) shaders.delete();
		}
		assertSame("Loaded shaders/MesonFragment.glsl", bb.getGlobal("Meson.shaderInfo", String.class));
		assertSame(applet, MesonScene.display);
	}

	/**
	 * On GL the scene is handed to MesonGLApplet (Displayable) and drawn there, lit per pixel by the
	 * material shader and textured: the sun from above lights the lid's top, its front is turned away.
	 * With geometry acceleration (SceneRenderable) DepthPeeler (llvmpipe is G80-class) peels the lid,
	 * now unlit, two-sided and half translucent, in two layers, each drawn once: over the background
	 * its front shows three quarters of its colour. Under forceBetaPass MeshBatcher draws it too.
	 */
	@Test
	public void glDrawsTheSceneHandedOver() throws Exception
	{
		room = ROOM.replace("40, 210", "40, 30");
		startGL("");
		int[] frame = capture();
		assertTrue(Integer.toHexString(frame[245 * 800 + 325]), blue(frame[245 * 800 + 325]));
		int top = frame[165 * 800 + 400], front = frame[230 * 800 + 400];
		assertTrue(Integer.toHexString(top) + " " + Integer.toHexString(front), (top >> 16 & 0xff) > 2 * (front >> 16 & 0xff));
		close();
		room += init("MaterialRT.red", "opacity", "0.5") + init("MaterialRT.red", "twoSided", "true") + init("MaterialRT.red", "shadingMode", "0");
		startGL("Meson.enableGeometryAcceleration = true");
		assertTrue(MesonScene.useAcceleration);
		int lid = capture()[200 * 800 + 400];
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(lid), (3 * (0xe02020 >> shift & 0xff) + (0x1e2a38 >> shift & 0xff)) / 4, lid >> shift & 0xff, 10);
		close();
		MesonScene.forceBetaPass = true;
		try
		{
			startGL("Meson.enableGeometryAcceleration = true");
			lid = capture()[200 * 800 + 400];
			assertTrue(Integer.toHexString(lid), (lid >> 16 & 0xff) > 100);
		}
		finally
		{
			MesonScene.forceBetaPass = false;
		}
	}

	/** on GL the still scene turns stable, and keeps its pixels when a text Image's text changes (the text gets a new texture) **/
	@Test
	public void glSceneTurnsStableAndOutlastsATextChange() throws Exception
	{
		startGL("new Image.title\nImage.title.text = \"title\"");
		await(bb, "Scene.s.stable", "true");
		bb.load("t", "Image.title.text = \"title changed\"");
		Thread.sleep(500);
		int box = capture()[245 * 800 + 325];
		assertTrue(Integer.toHexString(box), blue(box));
	}

	/** a presentation jar with the room, in headless presenter mode without a screen cast: the scene's first frame refreshes the projector **/
	@Test
	public void glPresentationJarRefreshesTheProjector() throws Exception
	{
		System.setProperty("meson.headlessPresenterMode", "true");
		try
		{
			start(null, true, MeshStreams.cube(0xAD));
			com.brivorio.meson.gl.MesonGLApplet gl = (com.brivorio.meson.gl.MesonGLApplet)applet;
			waitFor(() -> gl.getProjector() != null && gl.getProjector().isMainFrame(), "no refresh");
		}
		finally
		{
			System.clearProperty("meson.headlessPresenterMode");
			close();
			com.brivorio.meson.gl.MesonGLApplet.USE_PRIMARY_AS_SECONDARY_MONITOR = com.brivorio.meson.gl.MesonGLApplet.SECONDARY_MONITOR_ENABLED = false;
		}
	}

	/** the scene's glow, in a frame with a floor (its reflection on), lights the background around the scene in its colour **/
	@Test
	public void glowLightsTheBackgroundAroundTheScene() throws Exception
	{
		System.setProperty("meson.enableGlow", "true");
		System.setProperty("meson.enableFloorReflection", "true");
		try
		{
			startGL("Scene.s.glow = [0.8, 1, 0.8, 0.3, 0.5, 0.4, 0.5, 0.4]\nScene.s.floorReflectionColor = \"80a0a0a0\"");
			int[] frame = capture();
			int near = frame[420 * 800 + 250], far = frame[590 * 800 + 10];
			int red = (near >> 16 & 0xff) - 0x1e, green = (near >> 8 & 0xff) - 0x2a, blue = (near & 0xff) - 0x38;
			assertTrue(Integer.toHexString(near), red > 40 && green > red / 2 && green <= red && blue < red / 2);
			assertEquals(Integer.toHexString(far), 0x1e, far >> 16 & 0xff, 8);
		}
		finally
		{
			System.clearProperty("meson.enableGlow");
			System.clearProperty("meson.enableFloorReflection");
			if (applet != null) ((com.brivorio.meson.gl.MesonGLApplet)applet).setEnableGlow(false);
		}
	}

	/** slip: the glow blur takes each of its eight neighbours once **/
	@Test
	public void glowBlurSamplesEachNeighbourOnce() throws Exception
	{
		start("", true, MeshStreams.cube(0xAD));
		final com.brivorio.meson.gl.MesonGLApplet gl = (com.brivorio.meson.gl.MesonGLApplet)applet;
		for (int i = 0; i < 100 && gl.saveDrawable == null; i++) Thread.sleep(50);
		final unnamed.GlowEffect[] glow = new unnamed.GlowEffect[1];
		gl.saveDrawable.invoke(true, new javax.media.opengl.GLRunnable()
		{
			public boolean run(javax.media.opengl.GLAutoDrawable drawable)
			{
				glow[0] = new unnamed.GlowEffect(drawable, 64, 64);
				return true;
			}
		});
		java.util.Set<String> taps = new java.util.HashSet<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("screenCoord\\+vec2\\(([^)]*)\\)").matcher(glow[0].blurShaderSource);
		while (m.find()) assertTrue(m.group(1), taps.add(m.group(1)));
		assertEquals(8, taps.size());
	}

	/**
	 * On GL the material and floor shaders read what MesonGLApplet hands them: a fast shadow darkens
	 * the floor beside the box, where the shadow map puts it behind the box; the floor reflection is
	 * weakened by its colour's alpha and fades out with the height it mirrors.
	 */
	@Test
	public void glShadowAndReflectionFade() throws Exception
	{
		System.setProperty("meson.enableFloorReflection", "true");
		try
		{
			startGL("Scene.s.selfShadowFlags = 2");
			int shadow = capture()[420 * 800 + 260];
			close();
			startGL("Scene.s.floorReflectionColor = \"80a0a0a0\"\nScene.s.floorReflectionFadeOut = 0.5");
			int[] frame = capture();
			int floor = frame[420 * 800 + 260], box = frame[440 * 800 + 360], near = frame[480 * 800 + 360], far = frame[520 * 800 + 360];
			String pixels = Integer.toHexString(shadow) + " " + Integer.toHexString(floor) + " " + Integer.toHexString(near) + " " + Integer.toHexString(far);
			for (int shift = 0; shift < 24; shift += 8)
			{
				assertTrue(pixels, (shadow >> shift & 0xff) + 8 < (floor >> shift & 0xff));
				// in the box's yellow channels: the background, then the faded, the nearer and the box's own colour
				if ((box >> shift & 0xff) > (floor >> shift & 0xff) + 60)
					assertTrue(pixels, (floor >> shift & 0xff) + 20 < (far >> shift & 0xff) && (far >> shift & 0xff) + 10 < (near >> shift & 0xff)
						&& (near >> shift & 0xff) + 60 < (box >> shift & 0xff));
			}
		}
		finally
		{
			System.clearProperty("meson.enableFloorReflection");
		}
	}
}
