package com.brivorio.meson;

import static org.junit.Assert.*;
import static com.brivorio.meson.Players.*;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.junit.After;
import org.junit.Test;

import com.brivorio.meson.raster.MesonRaster;
import com.brivorio.meson.search.MesonSearch;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

/** the jobs of the Filter, Spline, Search, Capture, QR and Barcode gluons, in the player as it starts (run under xvfb-run) **/
public class GluonJobsTest
{
	private MesonApplet applet;
	private Blackboard bb;

	private void start(String script) throws Exception
	{
		applet = Players.start(script, false);
		bb = applet.blackboard;
		await(bb, "Data.Model.state", "_CLOSED");
	}

	@After
	public void close() throws Exception
	{
		Players.close(applet);
	}

	private MesonRaster raster(String name)
	{
		return (MesonRaster)bb.getGlobal(name + ".javaRaster", MesonRaster.class);
	}

	/** counts the display's pixels of colour whose pixel at -dx, -dy is red, or, when over is false, is the white background **/
	private int shadowPixels(int dx, int dy, int colour, boolean over)
	{
		synchronized (bb)
		{
			MesonRaster display = raster("Display.Primary");
			int n = 0;
			for (int y = 0; y < 200; y++)
			{
				for (int x = 0; x < 300; x++)
				{
					if (display.getPixel(x, y) == colour && display.getPixel(x - dx, y - dy) == (over ? 0xffff0000 : 0xffffffff)) n++;
				}
			}
			return n;
		}
	}

	@Test
	public void dropShadowShowsAtItsOffsetAndFollowsFilterUpdate() throws Exception
	{
		start("new Effect.shadow\nEffect.shadow.x = 8\nEffect.shadow.y = 6\nEffect.shadow.color = 4278190080\n"
			+ "new FilteredImage.t\nFilteredImage.t.effectPipeline = [\"Effect.shadow\", \"\"]\n"
			+ "FilteredImage.t.text = \" I  \"\nFilteredImage.t.fontSize = 80\nFilteredImage.t.color = 4294901760\n"
			+ "FilteredImage.t.x = 20\nFilteredImage.t.y = 20");
		waitFor(() -> shadowPixels(8, 6, 0xff000000, true) > 50);
		assertEquals(0, shadowPixels(8, 6, 0xff000000, false));
		bb.load("t", "Effect.shadow.x = -10\nEffect.shadow.color = 4278190335\nFilteredImage.t.filterDirty = true\n"
			+ "Filter.update(FilteredImage.t.javaFilter)");
		waitFor(() -> shadowPixels(-10, 6, 0xff0000ff, true) > 50);
		assertEquals(0, shadowPixels(-10, 6, 0xff0000ff, false));
		assertEquals(0, shadowPixels(8, 6, 0xff000000, true));
	}

	@Test
	public void splineMeasuresByArcLengthAndTexturesItsImage() throws Exception
	{
		start("new Spline.s\nSpline.s.controlPoints = [[0, 0], [30, 40], [30, 100]]\nSpline.s.update()\n"
			+ "T.length = Spline.getLength(Spline.s.javaSpline)\nT.x = Spline.getX(^spline=Spline.s.javaSpline, ^p=0.5)\n"
			+ "T.y = Spline.getY(^spline=Spline.s.javaSpline, ^p=0.5)\n"
			+ "new Image.tex\nImage.tex.text = \"\u2588\"\nImage.tex.color = 4294901760\nRaster.reload(Image.tex.javaRaster)\n"
			+ "new SplineRenderer.r\nSplineRenderer.r.texture = \"Image.tex\"\n"
			+ "new SplineImage.band\nSplineImage.band.spline = \"Spline.s\"\nSplineImage.band.splineRenderer = \"SplineRenderer.r\"\n"
			+ "SplineImage.band.update()");
		assertEquals(110.0, (Double)bb.getGlobal("T.length", Double.class), 1e-6);
		assertEquals(30.0, (Double)bb.getGlobal("T.x", Double.class), 1e-6);
		assertEquals(45.0, (Double)bb.getGlobal("T.y", Double.class), 1e-6);
		int ax = ((Double)bb.getGlobal("SplineImage.band.anchorX", Double.class)).intValue();
		int ay = ((Double)bb.getGlobal("SplineImage.band.anchorY", Double.class)).intValue();
		int p = raster("SplineImage.band").getPixel(30 + ax, 70 + ay);
		assertTrue(Integer.toHexString(p), (p >>> 24) > 250 && (p >> 16 & 0xff) > 250 && (p >> 8 & 0xff) < 5);
		assertEquals(0, raster("SplineImage.band").getPixel(0, 70 + ay));
	}

	@Test
	public void searchGivesHintsAndHitsInScoreOrderAndShowsItsDialog() throws Exception
	{
		start("new Search.s\nSearch.s.wordList = [[\"apple\", \"k.apple\"], [\"apricot\", \"k.apricot\"], [\"banana\", \"k.banana\", \"k.apple\"]]\n"
			+ "Search.setText(^search=Search.s.javaSearch, ^text=\"banana ap\")\nSearch.rerun(Search.s.javaSearch)");
		assertEquals("[apple, apricot]", bb.getGlobal("Search.s.hintList", FastVector.class).toString());
		assertEquals("[k.apple, k.banana, k.apricot]", bb.getGlobal("Search.s.hits", FastVector.class).toString());
		assertSame("3", bb.getGlobal("Search.s.totalCount", String.class));
		// a word list of a single item is searched too
		bb.load("t", "Search.s.wordList = [[\"apple\", \"k.apple\"]]\nSearch.setText(^search=Search.s.javaSearch, ^text=\"apple\")\n"
			+ "Search.rerun(Search.s.javaSearch)");
		assertEquals("[k.apple]", bb.getGlobal("Search.s.hits", FastVector.class).toString());
		bb.load("t", "Search.s.wordList = [[\"cherry\", \"k.cherry\"], [\"plum\", \"k.plum\"]]\nSearch.show(^search=Search.s.javaSearch, ^width=300, ^height=150)");
		MesonSearch search = (MesonSearch)bb.getGlobal("Search.s.javaSearch", MesonSearch.class);
		try
		{
			waitFor(() -> search.frame.isShowing());
			java.awt.EventQueue.invokeAndWait(() -> search.textField.setText("cherry"));
			waitFor(() -> "cherry".equals(search.text));
			search.searchButton.dispatchEvent(new ActionEvent(search.searchButton, ActionEvent.ACTION_PERFORMED, ""));
			waitFor(() -> "[k.cherry]".equals(bb.getGlobal("Search.s.hits", FastVector.class).toString()));
		}
		finally
		{
			search.frame.dispose();
		}
	}

	@Test
	public void captureSendsThePictureAsPngWithItsFields() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final byte[][] body = new byte[1][];
		server.createContext("/up", exchange -> {
			body[0] = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("stored\nok".getBytes());
			exchange.close();
		});
		server.start();
		try
		{
			start("new Image.c\nImage.c.width = 20\nImage.c.height = 10\nRaster.reload(Image.c.javaRaster)\n"
				+ "T.reply = Capture.send(^image=\"Image.c\", ^background=4294967295, ^url=\"http://localhost:" + server.getAddress().getPort()
				+ "/up\", ^post=[\"event\", \"fair\", \"picture\"])");
			assertSame("storedok", bb.getGlobal("T.reply", String.class));
			String text = new String(body[0], "ISO-8859-1");
			assertTrue(text, text.contains("name=\"event\"\r\n\r\nfair\r\n"));
			int png = text.indexOf("name=\"picture\"; filename=\"meson.png\"\r\nContent-Type: image/png\r\n\r\n");
			assertTrue(png > 0);
			java.awt.image.BufferedImage picture = ImageIO.read(new ByteArrayInputStream(body[0], text.indexOf("\r\n\r\n", png) + 4, body[0].length));
			assertEquals(20, picture.getWidth());
			assertEquals(10, picture.getHeight());
			assertEquals(0xffffffff, picture.getRGB(5, 5));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void qrImageOverWhiteDecodesToItsText() throws Exception
	{
		start("new QRImage.q\nQRImage.q.width = 200\nQRImage.q.height = 180\nQRImage.q.qr = \"meson://qr test\"\n"
			+ "QRImage.q.x = 50\nQRImage.q.y = 40\nQRImage.q.update()");
		int ticks = Blackboard.tickerCount;
		waitFor(() -> Blackboard.tickerCount > ticks + 1);
		int[] pixels = new int[200 * 180];
		synchronized (bb)
		{
			for (int i = 0; i < pixels.length; i++) pixels[i] = raster("Display.Primary").getPixel(50 + i % 200, 40 + i / 200);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 180, pixels)));
		assertEquals("meson://qr test", new QRCodeReader().decode(bitmap).getText());
	}

	/** a print service that keeps what each job sends **/
	private static PrintService printer(final String name, final List<byte[]> jobs)
	{
		final InvocationHandler job = (proxy, method, args) -> {
			if (method.getName().equals("print")) jobs.add((byte[])((Doc)args[0]).getPrintData());
			return null;
		};
		return (PrintService)Proxy.newProxyInstance(GluonJobsTest.class.getClassLoader(), new Class[] {PrintService.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getName": return name;
			case "equals": return proxy == args[0];
			case "hashCode": return 7;
			case "createPrintJob": return Proxy.newProxyInstance(GluonJobsTest.class.getClassLoader(), new Class[] {DocPrintJob.class}, job);
			default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@Test
	public void barcodePrintSendsPictureBarcodeBeepAndCut() throws Exception
	{
		List<byte[]> jobs = new ArrayList<byte[]>();
		PrintServiceLookup.registerService(printer("Test Receipt", jobs));
		start("Display.Primary.printerName = \"Test Receipt\"\nDisplay.Primary.barcodeValue = \"12345\"\n"
			+ "Display.Primary.barcodeEncoding = _CODE39\nDisplay.Primary.barcodeNumberPlacement = _BELOW\n"
			+ "Display.Primary.soundBuzzer = true\nDisplay.Primary.cutMode = _FULL\nT.printed = Barcode.print(\"Display.Primary\")");
		assertSame("true", bb.getGlobal("T.printed", String.class));
		String[] sent = new String[jobs.size()];
		for (int i = 0; i < sent.length; i++) sent[i] = new String(jobs.get(i), 0, Math.min(9, jobs.get(i).length), "ISO-8859-1");
		assertArrayEquals(new String[] {"\u001b!\u0001", "\u001dv0\u0000\u0064\u0000\u0058\u0002\u0000", "\u001dH\u0002", "\u001dkE\u000512345",
			"\u001bB\u0001\u0002", "\u001dVA\u0000"}, sent);
		assertEquals(8 + 100 * 600, jobs.get(1).length);
	}

	@Test
	public void unknownImageOrPrinterIsReported() throws Exception
	{
		start("T.sent = Capture.send(^image=\"Image.none\", ^background=0, ^url=\"x\", ^post=[\"f\"])\n"
			+ "new Image.i\nImage.i.printerName = \"No Such Printer\"\nT.printed = Barcode.print(\"Image.i\")");
		assertSame("ERROR: Unknown Image: Image.none", bb.getGlobal("T.sent", String.class));
		assertSame("false", bb.getGlobal("T.printed", String.class));
	}

	/** an empty pipeline entry passes the picture through; a texture turned 90 degrees with a vertical shear maps by its rotated matrix **/
	@Test
	public void emptyPipelineEntryAndRotatedShearedTexture() throws Exception
	{
		start("new FilteredImage.plain\nFilteredImage.plain.text = \"Ag\"\nnew Image.same\nImage.same.text = \"Ag\"\n"
			+ "new Image.tex\nImage.tex.width = 64\nImage.tex.height = 64\nRaster.reload(Image.tex.javaRaster)");
		synchronized (bb)
		{
			int[] texels = raster("Image.tex").getPixels();
			for (int i = 0; i < texels.length; i++) texels[i] = 0xff000000 | (i % 64 * 4) << 16 | (i / 64 * 4) << 8;
			bb.load("t", "new FilteredImage.f\nFilteredImage.f.width = 40\nFilteredImage.f.height = 30\nFilteredImage.f.texture = \"Image.tex\"\n"
				+ "FilteredImage.f.textureAngle = 90\nFilteredImage.f.textureShearV = 0.5\nFilteredImage.f.textureAnchorU = 0.5\n"
				+ "FilteredImage.f.textureAnchorV = 0.5\nFilteredImage.f.textureAnchorX = 20\nFilteredImage.f.textureAnchorY = 15");
			java.util.Arrays.fill(raster("FilteredImage.f").setupCanvas(40, 30), 0xffffffff);
		}
		waitFor(() -> raster("FilteredImage.f").getPixel(20, 15) != 0xffffffff && raster("FilteredImage.plain").getPixels() != null);
		assertArrayEquals(raster("Image.same").getPixels(), raster("FilteredImage.plain").getPixels());
		// the texture's 64 texels span 39 pixels across and 29 down; turned, x walks v and y walks -u
		double across = 64 / 39.0, down = 64 / 29.0;
		assertTexel(32, 32, raster("FilteredImage.f").getPixel(20, 15));
		assertTexel(32, 32 + 5 * down, raster("FilteredImage.f").getPixel(25, 15));
		assertTexel(32 - 5 * across, 32 - 5 * 0.5, raster("FilteredImage.f").getPixel(20, 20));
	}

	private static void assertTexel(double u, double v, int pixel)
	{
		assertEquals(Integer.toHexString(pixel), u * 4, pixel >> 16 & 0xff, 2);
		assertEquals(Integer.toHexString(pixel), v * 4, pixel >> 8 & 0xff, 2);
	}

	@Test
	public void splineImageWithoutTextureStaysBlank() throws Exception
	{
		start("new Spline.s\nSpline.s.controlPoints = [[0, 0], [50, 20]]\nSpline.s.update()\nnew SplineRenderer.bare\n"
			+ "new SplineImage.i\nSplineImage.i.spline = \"Spline.s\"\nSplineImage.i.splineRenderer = \"SplineRenderer.bare\"\n"
			+ "SplineImage.i.splineArrowEnd = 6\nSplineImage.i.splineArrowEndLength = 6\nSplineImage.i.update()\nT.done = true");
		assertSame("true", bb.getGlobal("T.done", String.class));
		int[] pixels = raster("SplineImage.i").getPixels();
		assertTrue(pixels.length > 50 * 20);
		for (int i = 0; i < pixels.length; i++) assertEquals(0, pixels[i]);
	}

	/** a Catmull-Rom spline of too few points stays unloaded (its queries give 0); a 1-pixel-wide texture, not bilinear, is drawn **/
	@Test(timeout = 30000)
	public void shortCatmullRomAndOnePixelTextureLeaveTheScriptGoing() throws Exception
	{
		// a drawing that never ends holds the blackboard: the timeout ends the test, and the player is closed only once the script is done
		MesonApplet player = Players.start("new Spline.c\nSpline.c.kind = _CATMULL_ROM\nSpline.c.controlPoints = [[0, 0], [30, 40], [30, 100]]\nSpline.c.update()\n"
			+ "T.x = Spline.getX(^spline=Spline.c.javaSpline, ^p=0.5)\n"
			+ "new Spline.s\nSpline.s.controlPoints = [[0, 0], [30, 40], [30, 100]]\nSpline.s.update()\n"
			+ "new Image.tex\nImage.tex.width = 1\nImage.tex.height = 8\nRaster.reload(Image.tex.javaRaster)\n"
			+ "new SplineRenderer.r\nSplineRenderer.r.texture = \"Image.tex\"\nSplineRenderer.r.bilinear = false\n"
			+ "new SplineImage.band\nSplineImage.band.spline = \"Spline.s\"\nSplineImage.band.splineRenderer = \"SplineRenderer.r\"\n"
			+ "SplineImage.band.update()\nT.done = true", false);
		await(player.blackboard, "T.done", "true");
		applet = player;
		assertEquals(0.0, (Double)applet.blackboard.getGlobal("T.x", Double.class), 0);
	}
}
