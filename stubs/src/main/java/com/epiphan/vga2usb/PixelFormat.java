// Stand-in for the Epiphan VGA2USB/KVM2USB SDK (a capture device and its native library): pixel formats.
package com.epiphan.vga2usb;

public enum PixelFormat
{
	/** three bytes a pixel: red, green, blue **/
	RGB24
}
