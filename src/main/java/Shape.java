/**
 * A list of boxes, each with an int of flags. Boxes are x, y, width, height in pixels,
 * relative to the owner's position or the tile's top-left.
 */
public final class Shape {
	public int frameCount;
	public int[] flags = new int[0];
	// four ints per box: left, top, width, height
	private int[] boxes = new int[0];

	public final int getLeft(int i) {
		return boxes[i << 2];
	}

	public final int getTop(int i) {
		return boxes[(i << 2) + 1];
	}

	public final int getWidth(int i) {
		return boxes[(i << 2) + 2];
	}

	public final int getHeight(int i) {
		return boxes[(i << 2) + 3];
	}

	public final int getRight(int i) {
		return getLeft(i) + getWidth(i);
	}

	public final int getBottom(int i) {
		return getTop(i) + getHeight(i);
	}

	/**
	 * box holds x and y as signed bytes, width and height as unsigned bytes.
	 */
	public final void addEntry(int f, byte[] box) {
		int[] a = new int[frameCount + 1];
		System.arraycopy(flags, 0, a, 0, frameCount);
		a[frameCount] = f;
		flags = a;
		a = new int[boxes.length + 4];
		System.arraycopy(boxes, 0, a, 0, boxes.length);
		a[boxes.length] = box[0];
		a[boxes.length + 1] = box[1];
		a[boxes.length + 2] = box[2] & 0xFF;
		a[boxes.length + 3] = box[3] & 0xFF;
		boxes = a;
		frameCount++;
	}

	public final Shape copy() {
		Shape s = new Shape();
		s.frameCount = frameCount;
		s.flags = new int[flags.length];
		System.arraycopy(flags, 0, s.flags, 0, flags.length);
		s.boxes = new int[boxes.length];
		System.arraycopy(boxes, 0, s.boxes, 0, boxes.length);
		return s;
	}

	/**
	 * Turns every box by a MIDP transform about the pivot, given in fine units (1/64 pixel).
	 * Flags are kept.
	 */
	public final void configure(int transform, int pivotX, int pivotY, boolean unused) {
		for (int i = 0; i < boxes.length; i += 4) {
			boxes[i] = (boxes[i] << 6) - pivotX;
			boxes[i + 1] = (boxes[i + 1] << 6) - pivotY;
			boxes[i + 2] <<= 6;
			boxes[i + 3] <<= 6;
			turn(boxes, i, transform);
			boxes[i] = boxes[i] + pivotX >> 6;
			boxes[i + 1] = boxes[i + 1] + pivotY >> 6;
			boxes[i + 2] >>= 6;
			boxes[i + 3] >>= 6;
		}
	}

	/**
	 * Turns the rectangle r[i..i+3] (left, top, width, height, relative to a pivot) by a MIDP
	 * transform 0..7: 1 flips y, 2 flips x, 3 both; 4..7 swap the axes first, then 5 flips x,
	 * 6 flips y, 7 both.
	 */
	static void turn(int[] r, int i, int transform) {
		int fx = transform & 2;
		int fy = transform & 1;
		if (transform >= 4) {
			int v = r[i];
			r[i] = r[i + 1];
			r[i + 1] = v;
			v = r[i + 2];
			r[i + 2] = r[i + 3];
			r[i + 3] = v;
			fx = transform & 1;
			fy = transform & 2;
		}
		if (fx != 0) {
			r[i] = -r[i] - r[i + 2];
		}
		if (fy != 0) {
			r[i + 1] = -r[i + 1] - r[i + 3];
		}
	}
}
