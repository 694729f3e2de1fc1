import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map object. Positions are pixels (x, y) and fine units of 1/64 pixel (fineX, fineY), with
 * x == fineX >> 6. Templates come from load; game objects are their copies.
 */
public final class Sprite {
	public short x, y;
	public int fineX, fineY;
	public int velX, velY;
	public SpriteSet animation;
	public Shape shape;
	public byte state, action, group, type, depth;
	public boolean visible = true;
	public short col, row;
	public byte scriptIndex;
	public Sprite link;
	public short angle, speed, drift, spin, direction;
	public int timer;
	public int[] extra = new int[17];
	public byte listIndex;
	// top-left of the drawn frame relative to (x, y)
	public short offsetX, offsetY;
	// per animation: three bytes a frame, image index, dx, dy
	private byte[][] frames;
	private int frame, transform;
	// scratch rectangle for setFrame
	private static final int[] rect = new int[4];

	public static Sprite load(byte[] def, short[] bankOffsets) {
		Sprite s = new Sprite();
		s.group = def[0];
		s.type = def[1];
		s.depth = def[2];
		s.shape = new Shape();
		int n = def[3] & 0xFF;
		int k = 4;
		for (int i = 0; i < n; i++, k += 8) {
			s.shape.addEntry(GameUtil.readInt(def, k), new byte[] { def[k + 4], def[k + 5], def[k + 6], def[k + 7] });
		}
		s.animation = new SpriteSet();
		n = def[k++] & 0xFF;
		for (int i = 0; i < n; i++, k += 3) {
			for (int j = 0; j < (def[k + 2] & 0xFF); j++) {
				s.animation.add(GameUtil.loadImage(bankOffsets[def[k] & 0xFF] + (def[k + 1] & 0xFF) + j));
			}
		}
		s.frames = new byte[def[k++] & 0xFF][];
		for (int i = 0; i < s.frames.length; i++) {
			n = (def[k++] & 0xFF) * 3;
			System.arraycopy(def, k, s.frames[i] = new byte[n], 0, n);
			k += n;
		}
		s.setFrame(0, 0, 0);
		return s;
	}

	/**
	 * Shares images, shape and frames with this sprite; everything else starts fresh.
	 */
	public final Sprite copy() {
		Sprite s = new Sprite();
		s.animation = animation;
		s.shape = shape;
		s.frames = frames;
		s.group = group;
		s.type = type;
		s.depth = depth;
		s.setFrame(0, 0, 0);
		return s;
	}

	public final void setPosition(int px, int py) {
		x = (short)px;
		y = (short)py;
		fineX = px << 6;
		fineY = py << 6;
	}

	public final void setFinePosition(int fx, int fy) {
		fineX = fx;
		fineY = fy;
		x = (short)(fx >> 6);
		y = (short)(fy >> 6);
	}

	public final void moveBy(int dfx, int dfy) {
		setFinePosition(fineX + dfx, fineY + dfy);
	}

	public final void advance() {
		moveBy(velX, velY);
	}

	public final void reset(int px, int py) {
		setPosition(px, py);
		velX = 0;
		velY = 0;
		setAction(state, 0);
	}

	/**
	 * Animation, frame (clamped to the animation) and MIDP transform 0..7.
	 */
	public final void setFrame(int anim, int f, int t) {
		action = (byte)anim;
		transform = t;
		frame = Math.max(0, Math.min(f, frameTotal() - 1));
		int[] r = rect;
		r[0] = 0;
		r[1] = 0;
		if (frameTotal() > 0) {
			int k = frame * 3;
			Image img = animation.images[frames[action][k] & 0xFF];
			r[0] = frames[action][k + 1];
			r[1] = frames[action][k + 2];
			r[2] = img.getWidth();
			r[3] = img.getHeight();
			Shape.turn(r, 0, t);
		}
		offsetX = (short)r[0];
		offsetY = (short)r[1];
	}

	public final void setAction(int anim, int f) {
		setFrame(anim, f, transform);
	}

	public final void setAnimation(int n) {
		state = (byte)n;
		setAction(n, 0);
	}

	public final void setOrientation(int t) {
		setFrame(action, frame, t);
	}

	// One frame a call, wrapping to the first.
	public final void animate() {
		setFrame(action, frame + 1 < frameTotal() ? frame + 1 : 0, transform);
	}

	// One frame a call; true once the last frame was already showing.
	public final boolean advanceFrame() {
		if (frame < frameTotal() - 1) {
			setFrame(action, frame + 1, transform);
			return false;
		}
		return true;
	}

	public final void paint(Graphics g, int ox, int oy) {
		if (visible && frameTotal() > 0) {
			GameUtil.drawImageFlip(g, image(), ox + x + offsetX, oy + y + offsetY, transform);
		}
	}

	public final int getWidth() {
		if (frameTotal() == 0) {
			return 0;
		}
		return transform < 4 ? image().getWidth() : image().getHeight();
	}

	public final int getHeight() {
		if (frameTotal() == 0) {
			return 0;
		}
		return transform < 4 ? image().getHeight() : image().getWidth();
	}

	private int frameTotal() {
		return action < frames.length ? frames[action].length / 3 : 0;
	}

	private Image image() {
		return animation.images[frames[action][frame * 3] & 0xFF];
	}

	// Box fa of a overlaps box fb of b; boxes are half-open, so touching is no hit.
	public static boolean collides(Sprite a, int fa, Sprite b, int fb, boolean flag) {
		return collidesShape(a, fa, b.shape, fb, b.x, b.y, flag);
	}

	// Box f of s overlaps box `box` of sh placed at (px, py).
	public static boolean collidesShape(Sprite s, int f, Shape sh, int box, int px, int py, boolean flag) {
		return intersectsRect(s, f, px + sh.getLeft(box), py + sh.getTop(box), sh.getWidth(box), sh.getHeight(box));
	}

	public static boolean intersectsRect(Sprite s, int f, int rx, int ry, int rw, int rh) {
		int l = s.x + s.shape.getLeft(f);
		int t = s.y + s.shape.getTop(f);
		int w = s.shape.getWidth(f);
		int h = s.shape.getHeight(f);
		return w > 0 && h > 0 && rw > 0 && rh > 0 && l < rx + rw && rx < l + w && t < ry + rh && ry < t + h;
	}

	/**
	 * New array: delta > 0 inserts delta empty slots at `at`, delta < 0 removes -delta
	 * elements from `at`.
	 */
	public static Sprite[] resizeArray(Sprite[] a, int at, int delta) {
		Sprite[] r = new Sprite[a.length + delta];
		GameUtil.move(a, a.length, r, at, delta);
		return r;
	}
}
