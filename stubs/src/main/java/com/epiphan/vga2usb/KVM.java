// Stand-in for the Epiphan VGA2USB/KVM2USB SDK (a capture device and its native library): the
// keyboard and mouse of the captured machine. Each key and mouse move it is sent is printed on
// standard output, as "KVM key ENTER down" or "KVM mouse 5 -3 left".
package com.epiphan.vga2usb;

import java.awt.event.KeyEvent;
import java.io.IOException;

public class KVM
{
	/** a key: its Java key code, name and PS/2 scan code (set 2); the stand-in shows the name **/
	public static class Key
	{
		final String text;

		public Key(int vk, String text, int scancode)
		{
			this.text = text;
		}

		/** an extended key, whose scan code follows the prefix E0 **/
		public static class E0 extends Key
		{
			public E0(int vk, String text, int scancode)
			{
				super(vk, text, scancode);
			}
		}
	}

	public static final Key KEY_ENTER = new Key(KeyEvent.VK_ENTER, "ENTER", 0x5a);
	public static final Key KEY_LEFT = new Key.E0(KeyEvent.VK_LEFT, "LEFT", 0x6b);
	public static final Key KEY_RIGHT = new Key.E0(KeyEvent.VK_RIGHT, "RIGHT", 0x74);
	public static final Key KEY_UP = new Key.E0(KeyEvent.VK_UP, "UP", 0x75);
	public static final Key KEY_DOWN = new Key.E0(KeyEvent.VK_DOWN, "DOWN", 0x72);
	public static final Key KEY_TAB = new Key(KeyEvent.VK_TAB, "TAB", 0x0d);
	public static final Key KEY_DELETE = new Key.E0(KeyEvent.VK_DELETE, "DELETE", 0x71);
	public static final Key KEY_BACK_SPACE = new Key(KeyEvent.VK_BACK_SPACE, "BACK_SPACE", 0x66);
	public static final Key KEY_INSERT = new Key.E0(KeyEvent.VK_INSERT, "INSERT", 0x70);
	public static final Key KEY_HOME = new Key.E0(KeyEvent.VK_HOME, "HOME", 0x6c);
	public static final Key KEY_END = new Key.E0(KeyEvent.VK_END, "END", 0x69);
	public static final Key KEY_PAGE_UP = new Key.E0(KeyEvent.VK_PAGE_UP, "PAGE_UP", 0x7d);
	public static final Key KEY_PAGE_DOWN = new Key.E0(KeyEvent.VK_PAGE_DOWN, "PAGE_DOWN", 0x7a);
	public static final Key KEY_ESCAPE = new Key(KeyEvent.VK_ESCAPE, "ESCAPE", 0x76);
	public static final Key KEY_CONTROL = new Key(KeyEvent.VK_CONTROL, "CONTROL", 0x14);
	public static final Key KEY_ALT = new Key(KeyEvent.VK_ALT, "ALT", 0x11);
	public static final Key KEY_SHIFT = new Key(KeyEvent.VK_SHIFT, "SHIFT", 0x12);

	public KVM(Grabber grabber)
	{
	}

	public void sendKeyEvent(Key key, boolean pressed) throws IOException
	{
		System.out.println("KVM key " + key.text + (pressed ? " down" : " up"));
	}

	/** a key by its Java key code; nothing for a code that names no key **/
	public void sendKeyEvent(int vk, boolean pressed) throws IOException
	{
		String text = KeyEvent.getKeyText(vk);
		if (text.startsWith("Unknown")) return;
		System.out.println("KVM key " + text + (pressed ? " down" : " up"));
	}

	/** a relative move, with the buttons held **/
	public void sendMouseEvent(int dx, int dy, boolean left, boolean right) throws IOException
	{
		System.out.println("KVM mouse " + dx + " " + dy + (left ? " left" : "") + (right ? " right" : ""));
	}
}
