/*
 * Forwards each drawing call unchanged to the MIDP Graphics held in graphics, so the rest of the
 * program draws through one shared handle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {
	/**
	 * Must be assigned before any method here runs, since every method dereferences it directly.
	 */
	public Graphics graphics;

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * Draws the image stored in the holder, using the Graphics anchor constants for x and y.
	 */
	public final void drawImage(ImageHolder holder, int x, int y, int anchor) {
		graphics.drawImage(holder.image, x, y, anchor);
	}

	Painter() {}
}
