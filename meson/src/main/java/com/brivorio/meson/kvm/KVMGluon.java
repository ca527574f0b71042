/*
 * Captures video from a VGA2USB/DVI2USB grabber into a Meson raster and sends keyboard and mouse
 * input through a KVM built on that grabber, exposed to scripts as KVM.* functions on the
 * blackboard. KVM.associate opens the grabber and KVM, takes the data source name from the arg
 * local and starts run on a new thread. run keeps grabbing RGB24 frames into the raster stored at
 * <dataSource>.javaRaster. The key and mouse handlers use the kvm field, so they return "false"
 * until associate or the capture loop has created it. The thread field is the stop signal: the
 * loop runs only while that field holds the running thread, so KVM.stop, destroy or a second
 * associate end it.
 */
package com.brivorio.meson.kvm;

import com.epiphan.vga2usb.Grabber;
import com.epiphan.vga2usb.KVM;
import com.epiphan.vga2usb.PixelFormat;
import com.epiphan.vga2usb.RawFrame;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.Gluon;
import com.brivorio.meson.MesonException;
import com.brivorio.meson.raster.MesonRaster;

import java.awt.event.KeyEvent;
import java.io.IOException;

public class KVMGluon implements Gluon, Runnable
	{	private Blackboard blackboard;
		/**
		 * Shared between builtIn and the capture thread; the thread recreates it, with a fresh
		 * kvm, whenever it finds it null.
		 */
		private Grabber grabber;
		private KVM kvm;
		/**
		 * Name prefix of the target raster global: frames go to <dataSource>.javaRaster.
		 */
		private String dataSource;
		/**
		 * Volatile because other threads clear or replace it to stop the capture loop, which
		 * rereads it on every pass.
		 */
		private volatile Thread thread;

	/**
	 * Registers six KVM.* names so the blackboard routes them to builtIn.
	 */
	public void init(Blackboard b) throws MesonException
		{	blackboard = b;
			b.registerFunctionHandlers(new String[] {
				"KVM.associate", "KVM.sendKey", "KVM.sendString", "KVM.sendMouse", "KVM.stop", "KVM.test"
				}, this);
		}

	public void reinit(Blackboard b)
		{
		}

	public void restoring(Blackboard b)
		{
		}

	public void destroy(Blackboard b)
		{	thread = null;
			grabber = null;
		}

	/**
	 * Dispatches on the handler name, compared by reference; every branch answers with the string
	 * "true" or "false", and an unknown name gets "false".
	 */
	public Object builtIn(Blackboard b, String s) throws Exception
		{	if (s == "KVM.test")
				{	try
						{	Grabber probe = new Grabber();
							// Probing uses its own grabber, leaving the one the capture thread
							// may be using untouched.
							boolean found = probe.detectVideoMode() != null;
							probe.close();
							if (!found) return "false";
							else return "true";
						}
					catch (IOException e)
						{	return "false";
						}
				}
			else if (s == "KVM.associate")
				{	try
						{	grabber = new Grabber();
							// If opening the device throws, associate returns "false" before
							// dataSource or thread change.
							kvm = new KVM(grabber);
						}
					catch (IOException e)
						{	System.err.println("VGA2USB/DVI2USB device not found");
							return "false";
						}
					dataSource = (String) b.getLocal("arg", String.class);
					// Replacing thread makes any earlier capture loop exit at its next check, so
					// only one loop fills the raster.
					thread = new Thread(this);
					thread.start();
					return "true";
				}
			else if (s == "KVM.sendKey")
				{	if (kvm == null) return "false";
					String k = (String) b.getLocal("arg", String.class);
					boolean unrecognized = true;
					// keyTable alternates name and key, hence the step of two; names match by
					// reference, not equals, and a matched key is pressed, held 16 ms, then
					// released.
					for (int i = 0; i < keyTable.length; i += 2)
						if (k == keyTable[i])
							{	kvm.sendKeyEvent((KVM.Key) keyTable[i + 1], true);
								sleep(16);
								kvm.sendKeyEvent((KVM.Key) keyTable[i + 1], false);
								unrecognized = false;
								break;
							}
					if (unrecognized)
						{	try
								{	int code = Integer.parseInt(k);
									kvm.sendKeyEvent(code, true);
									sleep(16);
									kvm.sendKeyEvent(code, false);
								}
							catch (NumberFormatException e)
								{	e.printStackTrace();
									return "false";
								}
						}
					return "true";
				}
			else if (s == "KVM.sendString")
				{	if (kvm == null) return "false";
					String string = (String) b.getLocal("arg", String.class);
					char[] chars = string.toCharArray();
					for (int i = 0; i < chars.length; ++i)
						{	// each character as the key that types it, an upper-case letter with Shift
							int code = KeyEvent.getExtendedKeyCodeForChar(chars[i]);
							boolean shift = Character.isUpperCase(chars[i]);
							// For "Ab": Shift down, A down and up, Shift up, a 32 ms pause, then B
							// down and up and another 32 ms; press and release go back to back.
							if (shift) kvm.sendKeyEvent(KVM.KEY_SHIFT, true);
							kvm.sendKeyEvent(code, true);
							kvm.sendKeyEvent(code, false);
							if (shift) kvm.sendKeyEvent(KVM.KEY_SHIFT, false);
							sleep(32);
						}
					return "true";
				}
			else if (s == "KVM.sendMouse")
				{	if (kvm == null) return "false";
					int x = 0, y = 0;
					boolean left = false, right = false;
					// arg holds x, y and optional left and right button flags; x and y go through
					// readNumber, so a missing one becomes 0, and a button counts as pressed only
					// for the exact string "true".
					FastVector args = (FastVector) b.getLocal("arg", FastVector.class);
					x = (int) readNumber(b, args, 0);
					y = (int) readNumber(b, args, 1);
					if (args.size() >= 3)
						{	String str = (String) args.get(2);
							if (str != null) left = str.equals("true");
						}
					if (args.size() >= 4)
						{	String str = (String) args.get(3);
							if (str != null) right = str.equals("true");
						}
					// y is sent negated, so an argument y of 5 reaches the KVM as -5.
					kvm.sendMouseEvent(x, -y, left, right);
					return "true";
				}
			else if (s == "KVM.stop")
				{	thread = null;
					return "true";
				}
			return "false";
		}

	/**
	 * Returns entry n as a double: 0.0 when n is outside the vector or the blackboard cannot
	 * evaluate it, and a direct Double cast when no blackboard is given.
	 */
	private final double readNumber(Blackboard b, FastVector args, int n)
		{	if (n < 0 || n >= args.size()) return 0.0;
			if (b == null) return ((Double) args.get(n)).doubleValue();
			try {
					return ((Double) b.evaluate(args.get(n), Double.class)).doubleValue();
				}
			catch (MesonException e)
				{	return 0.0;
				}
		}

	/**
	 * Sleeps n ms and swallows interruption, so key timing never throws.
	 */
	private final void sleep(long n)
		{	try
				{	Thread.sleep(n);
				}
			catch (Exception e)
				{
				}
		}

	/**
	 * Each pass either copies one frame into the raster or backs off 500 ms; any exception drops
	 * grabber and kvm so the next pass reopens them.
	 */
	public void run()
		{	while (Thread.currentThread() == thread)
				{	try
						{	if (grabber == null)
								{	grabber = new Grabber();
									kvm = new KVM(grabber);
								}
							MesonRaster canvas = (MesonRaster) blackboard
								.getGlobal(dataSource + ".javaRaster", MesonRaster.class);
							RawFrame frame = grabber.grabRawFrame(PixelFormat.RGB24, false);
							// Without a frame or a target raster the grabber is closed and
							// cleared, so the next pass reopens the device after the pause.
							if (frame != null && canvas != null)
								{	byte[] pixels = frame.getPixelBuffer();
									int[] canvasPixels = canvas.setupCanvas(frame.getWidth(), frame.getHeight(), false);
									
									// pack RGB24 bytes into opaque ARGB pixels
									int pos = 0;
									// Three bytes per canvas pixel in red, green, blue order:
									// bytes 0x12, 0x34, 0x56 become 0xff123456, so the pixel
									// buffer must hold at least three bytes for each canvas pixel.
									for (int i = 0; i < canvasPixels.length; ++i)
										canvasPixels[i] = 0xff000000 |
																			((pixels[pos++] & 0xff) << 16) |
																			((pixels[pos++] & 0xff) << 8) |
																			(pixels[pos++] & 0xff);
								}
							else
								{	grabber.close();
									grabber = null;
									Thread.sleep(500);
								}
						}
					catch (Exception e)
						{	grabber = null;
							kvm = null;
							try { Thread.sleep(500); } catch (InterruptedException e2) {}
						}
				}
		}

	public static final int VK_WINDOWS = 524;
	
	/**
	 * Pairs of lookup name and KVM.Key, read by KVM.sendKey at even and odd indices; the last two
	 * entries build E0 keys from VK_WINDOWS with different names and codes.
	 */
	public static Object[] keyTable = {
					"_ENTER", KVM.KEY_ENTER,
					"_LEFT", KVM.KEY_LEFT,
					"_RIGHT", KVM.KEY_RIGHT,
					"_UP", KVM.KEY_UP,
					"_DOWN", KVM.KEY_DOWN,
					"_TAB", KVM.KEY_TAB,
					"_DELETE", KVM.KEY_DELETE,
					"_BACK", KVM.KEY_BACK_SPACE,
					"_INSERT", KVM.KEY_INSERT,
					"_HOME", KVM.KEY_HOME,
					"_END", KVM.KEY_END,
					"_PAGE_UP", KVM.KEY_PAGE_UP,
					"_PAGE_DOWN", KVM.KEY_PAGE_DOWN,
					"_ESCAPE", KVM.KEY_ESCAPE,
					"_CONTROL", KVM.KEY_CONTROL,
					"_ALT", KVM.KEY_ALT,
					"_SHIFT", KVM.KEY_SHIFT,
					"_WINDOWS", new KVM.Key.E0(VK_WINDOWS, "WINDOWS", 0x1f),
					"_APPS", new KVM.Key.E0(VK_WINDOWS, "APPS", 0x2f)
				};
	}
