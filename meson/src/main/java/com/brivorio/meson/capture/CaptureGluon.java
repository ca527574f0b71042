/*
 * Registers the Capture.send function with the Blackboard and, when it runs, sends a named image
 * to a server as a PNG. builtIn reads the image name, background colour, URL and post list from
 * locals and passes them to sendImage. sendImage takes pixels from the image's raster, composited
 * onto the background colour when the raster has no output buffer, then encodes a PNG. It posts
 * that PNG with the post fields as multipart/form-data and returns the response body or an "ERROR:
 * " string.
 */
package com.brivorio.meson.capture;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import unnamed.PngEncoder;

public final class CaptureGluon implements Gluon
{
	public Blackboard blackboard;

	public void init (Blackboard blackboard) throws MesonException {
		this.blackboard = blackboard;

		blackboard.registerFunctionHandlers
			(new String[]
			 { "Capture.send" },
			 this);
	}

	public void reinit (Blackboard blackboard) { }
	public void destroy (Blackboard blackboard) { }
	public void restoring (Blackboard blackboard) { }

	public Object builtIn (Blackboard blackboard, String name) throws Exception {
		if (name == "Capture.send") {
			String image = (String) blackboard.getLocal("image", String.class);
			Integer background = (Integer) blackboard.getLocal
				("background", Integer.class);
			String url = (String) blackboard.getLocal("url", String.class);
			FastVector post = (FastVector) blackboard.getLocal
				("post", FastVector.class);

			return (sendImage(image, background.intValue(), url, post));
		} else {
			return "";
		}
	}

	private final String sendImage
		(String image, int background, String url, FastVector post)
	{
		MesonRaster raster = (MesonRaster) blackboard.getGlobal
			(image + ".javaRaster", MesonRaster.class);
		if (raster == null) { return ("ERROR: Unknown Image: " + image); }

		Dimension dim = new Dimension();
		raster.getSize(dim);
		int width = dim.width;
		int height = dim.height;

		// The unsigned shift leaves the background's alpha byte in the range 0 to 255.
		int ba = background >>> 24;
		int[] pixels = raster.getOutputBuffer();
		if (pixels != null) {
			// Forcing ba to 255 makes the encoder below write the output buffer without
			// transparency.
			ba= 255;
		} else {
			pixels = new int[dim.width * dim.height];

			// Handle alpha computations "manually" to create
			// a pre-composited PNG file.
			// NOTE: Still performs computations assuming creating
			// a PNG with alpha.

			int i_ba = 255 - ba;
			// Background channels are premultiplied by their alpha, e.g. ba 128 and red 200 give
			// 128*200/255 = 100.
			int ba_r = (ba *((background >> 16) & 255))/255;
			int ba_g = (ba *((background >> 8) & 255))/255;
			int ba_b = (ba *((background) & 255))/255;

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = x +(y * width);
					int px = raster.getPixel(x, y);
					// ia is the pixel's transparency, 255 minus its alpha.
					int ia = 255 -(px >>> 24);

					// The combined alpha scaled by 255 is 1 - (1 - pixel alpha)(1 - background
					// alpha). An opaque pixel gives 65025, and a clear pixel over a clear
					// background gives 0.
					int ia_adj = 65025 - (ia * i_ba);
					// Each colour numerator is the pixel channel at full weight plus the
					// premultiplied background channel weighted by the pixel's transparency.
					int ia_r = (255 *((px >> 16) & 255)) +(ia * ba_r);
					int ia_g = (255 *((px >> 8) & 255)) +(ia * ba_g);
					int ia_b = (255 *(px & 255)) +(ia * ba_b);

					if (ia_adj < 255) {
						// Not aligned with desired background alpha
						// Just make transparent

						pixels[i] = 0;
						continue;
					}

					// This scales the combined alpha back to 0 to 255.
					ia_adj = ia_adj/255;

					// For an opaque pixel, ia_adj is 255 and ia_r is 255*r, so red becomes
					// 255*255*r/65025 = r.
					pixels[i] =
						(ia_adj << 24) |
						((ia_adj * ia_r / 65025) << 16) |
						((ia_adj * ia_g / 65025) << 8) |
						(ia_adj * ia_b / 65025);
				}
			}
		}

		// The PNG carries an alpha channel only when ba is not 255.
		PngEncoder pe = new PngEncoder(pixels, width, height, ba != 255, 0, 9);
		byte[] png = pe.encode();

		URLConnection conn = null;
		DataOutputStream os = null;
		BufferedReader in = null;
		try {
			// Boundary Marker
			String boundary = "--------------------" + Long.toString(System.currentTimeMillis(), 16);

			// Open the connection, relative to the server from which we were downloaded
			URL serverURL = new URL((String) blackboard.getGlobal
				("Meson.documentBase", String.class));
			// The target URL is resolved relative to Meson.documentBase.
			conn = (new URL(serverURL, url)).openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("Cache-Control", "no-cache");

			// Write the post data
			os = new DataOutputStream(conn.getOutputStream());

			// post holds name/value pairs followed by one last name for the image part. With five
			// entries, pairs (0,1) and (2,3) are sent and entry 4 names the image.
			for (int i = 0; i < post.size() - 1; i +=2) {
				os.writeBytes("--");
				os.writeBytes(boundary);
				os.writeBytes("\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"" + (String) post.get(i) + "\"" + "\r\n\r\n");
				os.writeBytes((String) post.get(i + 1));
				os.writeBytes("\r\n");
			}
	
			// Send our image.
			os.writeBytes("--");
			os.writeBytes(boundary);
			os.writeBytes("\r\n");
			os.writeBytes("Content-Disposition: form-data; name=\"" + (String) post.get(post.size() - 1) + "\"; filename=\"meson.png\"" + "\r\n");
			os.writeBytes("Content-Type: image/png\r\n\r\n");
			os.write(png);
			os.writeBytes("\r\n");

			// The body is closed before the response is read, so the request is complete.
			os.flush();
			os.close();

			// Read the response
			InputStream is = conn.getInputStream();
			in = new BufferedReader(new InputStreamReader(is, "ISO8859_1"));

			// Response lines are joined without separators, so line breaks are dropped.
			StringBuffer response = new StringBuffer();
			String tmp;
			while ((tmp = in.readLine()) != null) {
				response.append(tmp);
			}

			in.close();

			return (response.toString());
		}
		catch (Exception e) {
			// On any failure, an HTTP connection is disconnected and the error is returned as
			// text.
			if (conn instanceof HttpURLConnection) { ((HttpURLConnection) conn).disconnect(); }
			return ("ERROR: " + e.toString());
		}
		finally {
			// The streams are closed again here, and any exception from close is ignored.
			if (os != null) { try { os.close(); } catch (Exception e) { } }
			if (in != null) { try { in.close(); } catch (Exception e) { } }
		}
	}
}
