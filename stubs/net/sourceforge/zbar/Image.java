// Stand-in for the ZBar barcode library (net.sourceforge.zbar, native code): an image to scan. Only the "Y800"
// format (8-bit gray, one byte a pixel, row by row) is read: the luminance plane that starts a camera frame.
package net.sourceforge.zbar;

public final class Image {

	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		if (!"Y800".equals(format)) {
			throw new IllegalArgumentException("only Y800 images are read: " + format);
		}
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
