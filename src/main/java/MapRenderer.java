import javax.microedition.lcdui.Graphics;

/**
 * Draws a TileMap into a viewport: tiles, background pieces, then the queued sprites by
 * ascending depth.
 */
public final class MapRenderer {
	// viewport top-left on screen and its size
	public int screenX, screenY, width, height;
	// map pixel at the viewport's top-left, kept inside the map
	public int scrollX, scrollY;
	// scroll as of the previous paint
	public int lastScrollX, lastScrollY;
	// owned by the caller
	public int[] shake;
	private TileMap map;
	private Sprite[] queue = new Sprite[0];
	private int queued;
	// how far a background piece can reach from its anchor cell, in pixels
	private int reach;

	public MapRenderer(TileMap map) {
		this.map = map;
		if (map.spriteInfo != null) {
			for (int n = 0; n < map.spriteInfo.length; n++) {
				byte[] info = map.spriteInfo[n];
				reach = Math.max(reach, Math.max(map.spriteIds.getWidth(n), map.spriteIds.getHeight(n) + info[4]));
				reach = Math.max(reach, Math.max(info[2] * map.gridWidth, info[3] * map.gridHeight));
			}
		}
	}

	public final void setPosition(int sx, int sy) {
		screenX = sx;
		screenY = sy;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
		scrollTo(scrollX, scrollY);
	}

	public final void scrollTo(int x, int y) {
		scrollX = Math.max(0, Math.min(x, map.pixelWidth - width));
		scrollY = Math.max(0, Math.min(y, map.pixelHeight - height));
	}

	public final void centerOn(int x, int y) {
		scrollTo(x - (width >> 1), y - (height >> 1));
	}

	public final int centerX() {
		return scrollX + (width >> 1);
	}

	public final int centerY() {
		return scrollY + (height >> 1);
	}

	// Moves the centre px and py percent of the way to (x, y), at least one pixel.
	public final void follow(int x, int y, int px, int py) {
		scrollTo(scrollX + step(x - centerX(), px), scrollY + step(y - centerY(), py));
	}

	private static int step(int d, int percent) {
		int s = d * percent / 100;
		if (s == 0 && d != 0) {
			return d > 0 ? 1 : -1;
		}
		return s;
	}

	public final int toScreenX(int mx) {
		return mx - scrollX + screenX;
	}

	public final int toScreenY(int my) {
		return my - scrollY + screenY;
	}

	public final void begin() {
		queued = 0;
	}

	// Inserted after every queued sprite of the same or lower depth.
	public final void addSprite(Sprite s) {
		if (queued == queue.length) {
			queue = Sprite.resizeArray(queue, queued, 16);
		}
		int i = queued++;
		while (i > 0 && queue[i - 1].depth > s.depth) {
			queue[i] = queue[i - 1];
			i--;
		}
		queue[i] = s;
	}

	public final void paint(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(screenX, screenY, width, height);
		int gw = map.gridWidth;
		int gh = map.gridHeight;
		int ox = screenX - scrollX;
		int oy = screenY - scrollY;
		int c1 = Math.min((scrollX + width - 1) / gw, map.gridCountX - 1);
		int r1 = Math.min((scrollY + height - 1) / gh, map.gridCountY - 1);
		for (int cy = scrollY / gh; cy <= r1; cy++) {
			for (int cx = scrollX / gw; cx <= c1; cx++) {
				GameUtil.drawImageFlip(g, map.spriteSet.images[map.getTileIndex(cx, cy)], ox + cx * gw, oy + cy * gh, map.getLayerIndex(cx, cy));
			}
		}
		if (map.spriteInfo != null) {
			// pieces reach right and down from their anchor cell and their images rise upward
			c1 = Math.min((scrollX + width + reach) / gw, map.gridCountX - 1);
			r1 = Math.min((scrollY + height + reach) / gh, map.gridCountY - 1);
			for (int cy = Math.max(0, (scrollY - reach) / gh); cy <= r1; cy++) {
				for (int cx = Math.max(0, (scrollX - reach) / gw); cx <= c1; cx++) {
					if (map.isFlagged(cx, cy)) {
						int n = map.getBankIndex(cx, cy);
						byte[] info = map.spriteInfo[n];
						int x = cx * gw + ((info[2] * gw - map.spriteIds.getWidth(n)) >> 1);
						int y = (cy + info[3]) * gh - map.spriteIds.getHeight(n) - info[4];
						GameUtil.drawImageFlip(g, map.spriteIds.images[n], ox + x, oy + y, map.getStatusBits(cx, cy));
					}
				}
			}
		}
		for (int i = 0; i < queued; i++) {
			queue[i].paint(g, ox, oy);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		lastScrollX = scrollX;
		lastScrollY = scrollY;
	}

	// Everything is redrawn on each paint, so nothing needs marking.
	public final void invalidate(int cx1, int cy1, int cx2, int cy2) {
	}

	public final void release() {
		queue = new Sprite[0];
		queued = 0;
	}
}
