import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: numbers and bits, arrays, text, drawing, packs and record stores.
 */
public final class GameUtil {

	/** Loading-bar target, 0..100. */
	public  static  int         loadProgress;
	/** Game-loop iterations, bumped once per frame by GameCanvas. */
	public  static  int         frameCount;
	public  static  int         fontHeight;
	public  static  Font        font;
	public  static  MIDlet      midlet;
	/** Entries of the open pack, null when none is open. */
	public  static  byte[][]    packData;

	/** Preloaded packs: name -> byte[][] (kind 0) or byte[] (kind 1). */
	private static  Hashtable   cache   = new Hashtable();
	private static  Random      rnd     = new Random();

	static {
		setFontSize(Font.SIZE_SMALL);
	}

	// ====================================================================
	// Numbers, flags, geometry
	// ====================================================================

	/** Uniform in min..max, both ends included. */
	public static int random(int min, int max) {
		return max <= min ? min : min + rnd.nextInt(max - min + 1);
	}

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** True when any bit of mask is set. */
	public static boolean hasFlag(int value, int mask) {
		return (value & mask) != 0;
	}

	public static int setFlag(int value, boolean on, int mask) {
		return on ? value | mask : value & ~mask;
	}

	public static int setBits(int value, int bits, int mask, int shift) {
		return (value & ~mask) | ((bits << shift) & mask);
	}

	/** Division rounding toward minus infinity. */
	public static int divide(int a, int b) {
		int q = a / b;
		if (a % b != 0 && ((a < 0) != (b < 0))) {
			q--;
		}
		return q;
	}

	/** Point in the half-open rectangle rx, ry, rw, rh. */
	public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
	}

	/** Point within the inclusive corners. */
	public static boolean inBounds(int x, int y, int minX, int minY, int maxX, int maxY) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	/** Places size in the span pos..pos + ref by the HCENTER (1) and RIGHT (8) anchor bits. */
	public static int alignX(int size, int pos, int ref, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return pos + ((ref - size) >> 1);
		}
		return (anchor & Graphics.RIGHT) != 0 ? pos + ref - size : pos;
	}

	/** Places size in the span pos..pos + ref by the VCENTER (2) and BOTTOM (32) anchor bits. */
	public static int alignY(int size, int pos, int ref, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return pos + ((ref - size) >> 1);
		}
		return (anchor & Graphics.BOTTOM) != 0 ? pos + ref - size : pos;
	}

	public static short readShort(byte[] b, int off) {
		return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
	}

	public static int readInt(byte[] b, int off) {
		return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	// ====================================================================
	// Arrays: count > 0 inserts empty slots at pos, count < 0 removes -count slots at pos
	// ====================================================================

	static void move(Object src, int len, Object out, int pos, int count) {
		System.arraycopy(src, 0, out, 0, pos);
		if (count > 0) {
			System.arraycopy(src, pos, out, pos + count, len - pos);
		} else {
			System.arraycopy(src, pos - count, out, pos, len + count - pos);
		}
	}

	public static String[] resizeArray(String[] src, int pos, int count) {
		String[] out = new String[src.length + count];
		move(src, src.length, out, pos, count);
		return out;
	}

	public static int[][] resizeArray(int[][] src, int pos, int count) {
		int[][] out = new int[src.length + count][];
		move(src, src.length, out, pos, count);
		return out;
	}

	public static short[][] resizeArray(short[][] src, int pos, int count) {
		short[][] out = new short[src.length + count][];
		move(src, src.length, out, pos, count);
		return out;
	}

	public static byte[] resizeArray(byte[] src, int pos, int count) {
		byte[] out = new byte[src.length + count];
		move(src, src.length, out, pos, count);
		return out;
	}

	public static byte[][] resizeArray(byte[][] src, int pos, int count) {
		byte[][] out = new byte[src.length + count][];
		move(src, src.length, out, pos, count);
		return out;
	}

	// ====================================================================
	// Text
	// ====================================================================

	/** size is a MIDP font size: 8 small, 0 medium, 16 large. */
	public static void setFontSize(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		fontHeight = font.getHeight();
	}

	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Draws s with its top-left at x, y. Bit (dy + 1) * 3 + (dx + 1) of outline draws s in backColor
	 * at x + dx, y + dy first: 495 is a full border, 256 a drop shadow, 0 none.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int color, int backColor, int outline) {
		g.setFont(font);
		g.setColor(backColor);
		for (int i = 0; i < 9; i++) {
			if ((outline & (1 << i)) != 0) {
				g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextInBox(Graphics g, String s, int color, int backColor, int x, int y, int w, int h, int outline, int anchor) {
		drawText(g, s, alignX(stringWidth(s), x, w, anchor), alignY(fontHeight, y, h, anchor), color, backColor, outline);
	}

	/** n separators give n + 1 pieces; empty pieces are kept. */
	public static String[] split(String s, char sep) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(sep, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + 1;
		}
		parts.addElement(s.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/** UTF-8 to String without a leading BOM and without '\r'. */
	public static String decodeText(byte[] utf8) {
		String s;
		try {
			s = new String(utf8, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = s.startsWith("\uFEFF") ? 1 : 0; i < s.length(); i++) {
			if (s.charAt(i) != '\r') {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	// ====================================================================
	// Primitive drawing, colours 0xAARRGGBB
	// ====================================================================

	/** Alpha 0 draws nothing, 255 a plain fill, anything else blends a translucent tile. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		int a = argb >>> 24;
		if (a == 0 || w <= 0 || h <= 0) {
			return;
		}
		if (a == 255) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
			return;
		}
		// A tile of up to 16 rows, repeated down the clipped area.
		int th = Math.min(h, 16);
		int[] rgb = new int[w * th];
		for (int i = rgb.length - 1; i >= 0; i--) {
			rgb[i] = argb;
		}
		Image tile = Image.createRGBImage(rgb, w, th, true);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += th) {
			g.drawImage(tile, x, ty, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Outline covering exactly w x h pixels; thickness grows inward. */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int thickness, int color) {
		g.setColor(color);
		for (int i = 0; i < thickness; i++) {
			g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, int color) {
		g.setColor(color);
		g.drawArc(x, y, w, h, start, arc);
	}

	public static void drawTriangle(Graphics g, int[] xs, int[] ys, int color) {
		g.setColor(color);
		g.drawLine(xs[0], ys[0], xs[1], ys[1]);
		g.drawLine(xs[1], ys[1], xs[2], ys[2]);
		g.drawLine(xs[2], ys[2], xs[0], ys[0]);
	}

	public static void fillTriangle(Graphics g, int[] xs, int[] ys, int color) {
		g.setColor(color);
		g.fillTriangle(xs[0], ys[0], xs[1], ys[1], xs[2], ys[2]);
	}

	/** Open line through the points. */
	public static void drawPolyline(Graphics g, int[] xs, int[] ys, int color) {
		g.setColor(color);
		for (int i = 1; i < xs.length; i++) {
			g.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
	}

	/** Triangle fan from point 0, so convex polygons only. */
	public static void fillPolygon(Graphics g, int[] xs, int[] ys, int color) {
		g.setColor(color);
		for (int i = 2; i < xs.length; i++) {
			g.fillTriangle(xs[0], ys[0], xs[i - 1], ys[i - 1], xs[i], ys[i]);
		}
	}

	/**
	 * Jagged line of the given number of segments; each inner vertex is moved by up to jitterX
	 * pixels in x and jitterY in y. The alpha of color is ignored.
	 */
	public static void drawBolt(Graphics g, int x1, int y1, int x2, int y2, int segments, int jitterX, int jitterY, int color) {
		g.setColor(color);
		int px = x1;
		int py = y1;
		for (int i = 1; i <= segments; i++) {
			int nx = x2;
			int ny = y2;
			if (i < segments) {
				nx = x1 + (x2 - x1) * i / segments + random(-jitterX, jitterX);
				ny = y1 + (y2 - y1) * i / segments + random(-jitterY, jitterY);
			}
			g.drawLine(px, py, nx, ny);
			px = nx;
			py = ny;
		}
	}

	/** Draws the part sx, sy, sw, sh of img with its top-left at dx, dy; nothing for an empty part. */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
		if (sw > 0 && sh > 0) {
			g.drawRegion(img, sx, sy, sw, sh, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A mutable image. */
	public static Image createImage(int w, int h) {
		return Image.createImage(w, h);
	}

	// ====================================================================
	// Images (transform = game.Sprite TRANS_* 0..7, anchor = Graphics bits)
	// ====================================================================

	/** Top-left of the transformed image at x, y. */
	public static void drawImageFlip(Graphics g, Image img, int x, int y, int transform) {
		if (transform == 0) {
			g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Aligns the transformed image in the box x, y, w, h (w = h = 0: at the point). */
	public static void drawImageInBox(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
		int iw = transform < 4 ? img.getWidth() : img.getHeight();
		int ih = transform < 4 ? img.getHeight() : img.getWidth();
		drawImageFlip(g, img, alignX(iw, x, w, anchor), alignY(ih, y, h, anchor), transform);
	}

	/** Char c of s draws set.images[c - base], gap pixels apart; the row is aligned in the box. */
	public static void drawDigitsInBox(Graphics g, SpriteSet set, char base, int gap, String s, int x, int y, int w, int h, int anchor) {
		int bw = -gap;
		int bh = 0;
		for (int i = 0; i < s.length(); i++) {
			Image img = set.images[s.charAt(i) - base];
			bw += img.getWidth() + gap;
			bh = Math.max(bh, img.getHeight());
		}
		int dx = alignX(bw, x, w, anchor);
		int dy = alignY(bh, y, h, anchor);
		for (int i = 0; i < s.length(); i++) {
			Image img = set.images[s.charAt(i) - base];
			g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT);
			dx += img.getWidth() + gap;
		}
	}

	/** PNG entry index of the open pack. */
	public static Image loadImage(int index) {
		return Image.createImage(packData[index], 0, packData[index].length);
	}

	// ====================================================================
	// Packs: folder NAME holds the entry files NAME/0, NAME/1, ...; kind 1 is one raw file
	// ====================================================================

	/** Whole resource, or null when it is missing. */
	private static byte[] read(String path) {
		InputStream in = GameUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	/** Entries 0, 1, 2 ... up to the first missing one. */
	private static byte[][] readPack(String name) {
		Vector entries = new Vector();
		byte[] b;
		while ((b = read(name + "/" + entries.size())) != null) {
			entries.addElement(b);
		}
		if (entries.size() == 0) {
			throw new RuntimeException(name);
		}
		byte[][] out = new byte[entries.size()][];
		entries.copyInto(out);
		return out;
	}

	/** Preloads a pack (kind 0) or raw file (kind 1) into the cache; moves loadProgress to to when to > from. */
	public static void loadPack(String name, int kind, int from, int to) {
		if (!cache.containsKey(name)) {
			cache.put(name, kind == 1 ? (Object) read(name) : (Object) readPack(name));
		}
		if (to > from) {
			loadProgress = to;
		}
	}

	/** Makes the named pack the open one, from the cache or read now (not cached). */
	public static byte[][] openPack(String name) {
		Object cached = cache.get(name);
		packData = cached != null ? (byte[][]) cached : readPack(name);
		return packData;
	}

	public static void closePack() {
		packData = null;
	}

	public static void unloadPack(String name) {
		cache.remove(name);
	}

	public static void clearCache() {
		cache.clear();
		packData = null;
	}

	public static byte[] readBytes(int i) {
		return packData[i];
	}

	public static String readString(int i) {
		return decodeText(packData[i]);
	}

	/** Entry i of a named pack; packData is left as it is. */
	public static byte[] readPackEntry(String name, int i) {
		Object cached = cache.get(name);
		return cached != null ? ((byte[][]) cached)[i] : read(name + "/" + i);
	}

	/** A raw (kind 1) resource, cached or read now. */
	public static byte[] loadResource(String name) {
		Object cached = cache.get(name);
		return cached != null ? (byte[]) cached : read(name);
	}

	// ====================================================================
	// Records: store "rms" + id holds the data in record 1
	// ====================================================================

	/** The saved bytes, or null when there are none or they cannot be read. */
	public static byte[] loadRecord(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("rms" + id, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(int id, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("rms" + id, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
