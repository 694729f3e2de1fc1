/*
 * Keeps images in an array that grows by one slot on each add, and looks them up by index to
 * report their size or to draw them through GameUtil.drawImageInBox.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A growable list of images.
 */
public class SpriteSet {
	public Image[] images = new Image[0];

	public SpriteSet() {
	}

	public final void add(Image img) {
		// Each add copies the whole array into a new array one slot longer, so n adds make n
		// copies.
		Image[] a = new Image[images.length + 1];
		System.arraycopy(images, 0, a, 0, images.length);
		a[images.length] = img;
		images = a;
	}

	public final int getWidth(int i) {
		return images[i].getWidth();
	}

	public final int getHeight(int i) {
		return images[i].getHeight();
	}

	public final void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		GameUtil.drawImageInBox(g, images[i], x, y, w, h, transform, anchor);
	}
}
