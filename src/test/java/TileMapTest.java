import static org.junit.Assert.*;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {
	private static TileMap map;
	private static short[][] entries;

	@BeforeClass
	public static void load() {
		IdleMIDlet.start();
		map = new TileMap();
		// Level 15: the largest map, with entries near its right and bottom edges.
		entries = map.loadMap(15, 0, 0);
	}

	/** Entries whose cell lies in the window of range r around cell (cx, cy). */
	private static Map<short[], Integer> window(int cx, int cy, int r) {
		Map<short[], Integer> m = new IdentityHashMap<short[], Integer>();
		for (short[] e : entries) {
			if (Math.abs(e[1] - cx) <= r && Math.abs(e[2] - cy) <= r) {
				m.put(e, 1);
			}
		}
		return m;
	}

	private static void check(String where, Map<short[], Integer> expected, short[][] got) {
		Map<short[], Integer> seen = new IdentityHashMap<short[], Integer>();
		for (short[] e : got) {
			assertNull(where + ": entry returned twice", seen.put(e, 1));
		}
		assertEquals(where, expected, seen);
	}

	@Test
	public void queriesReturnEachEnteringEntryOnce() {
		final int r = 3;
		int gw = map.gridWidth, gh = map.gridHeight, w = map.gridCountX, h = map.gridCountY;
		assertTrue(entries.length >= 8);
		map.initGrid(entries, (r << 1) + 1, (r << 1) + 1);
		// The program passes pixel centres; the window is counted in cells around the centre's cell.
		check("queryArea", window(0, 0, r), map.queryArea(gw >> 1, gh >> 1, r, r));
		// Every cell row by row (left, right and down moves, every edge window), then a seeded walk
		// of king moves and jumps, ending in the bottom-right corner, where the window reaches past
		// the map.
		Random rnd = new Random(1);
		int walk = w * h + 4000;
		int px = 0, py = 0;
		for (int k = 1; k <= walk; k++) {
			int x, y;
			if (k < w * h) {
				y = k / w;
				x = y % 2 == 0 ? k % w : w - 1 - k % w;
			} else if (k < walk) {
				int d = k % 50 == 0 ? 12 : 1;
				x = Math.max(0, Math.min(w - 1, px + d * (rnd.nextInt(3) - 1)));
				y = Math.max(0, Math.min(h - 1, py + d * (rnd.nextInt(3) - 1)));
			} else {
				x = w - 1;
				y = h - 1;
			}
			Map<short[], Integer> entering = window(x, y, r);
			entering.keySet().removeAll(window(px, py, r).keySet());
			check("move " + px + "," + py + " to " + x + "," + y, entering, map.queryMoved(x * gw + (gw >> 1), y * gh + (gh >> 1)));
			px = x;
			py = y;
		}
		assertEquals("no move, nothing new", 0, map.queryMoved(px * gw + 1, py * gh + 1).length);
	}

	private static boolean rock(int cx, int cy) {
		return (map.tileTypes[0].flags[map.getTileBits(cx, cy)] & 3) != 0;
	}

	@Test
	public void shipStopsAgainstRock() {
		int g = map.gridWidth, w = map.gridCountX, h = map.gridCountY, mx = w / 2, my = h / 2;
		// {start cell x, y, velX, velY, rock cell x, y, result}: the rock border on each side, and
		// a diagonal into the left border that slides along it.
		int[][] cases = {
				{ 1, my, -640, 0, 0, my, 2 },
				{ w - 2, my, 640, 0, w - 1, my, 4 },
				{ mx, 1, 0, -640, mx, 0, 64 },
				{ mx, h - 2, 0, 640, mx, h - 1, 1 },
				{ 1, my, -640, 320, 0, my, 2 },
		};
		for (int[] c : cases) {
			String what = "from " + c[0] + "," + c[1] + " by " + c[2] + "," + c[3];
			assertTrue(rock(c[4], c[5]));
			assertFalse(rock(c[0], c[1]));
			Sprite ship = map.spriteTable[0].copy();
			ship.setPosition(c[0] * g + g / 2, c[1] * g + g / 2);
			int y0 = ship.y;
			ship.velX = c[2];
			ship.velY = c[3];
			assertEquals(what, c[6], map.moveSpriteKeep(ship, new int[0], false, false, false));
			Shape s = ship.shape;
			assertFalse(what + ": overlaps the rock", Sprite.intersectsRect(ship, 0, c[4] * g, c[5] * g, g, g));
			// Stopped against the wall, not short of it, and the blocked axis has no speed left.
			if (c[2] != 0) {
				assertEquals(what, c[2] < 0 ? g * (c[4] + 1) : g * c[4], ship.x + (c[2] < 0 ? s.getLeft(0) : s.getRight(0)));
				assertEquals(what, 0, ship.velX);
			}
			if (c[3] != 0 && c[2] == 0) {
				assertEquals(what, c[3] < 0 ? g * (c[5] + 1) : g * c[5], ship.y + (c[3] < 0 ? s.getTop(0) : s.getBottom(0)));
				assertEquals(what, 0, ship.velY);
			}
			if (c[2] != 0 && c[3] != 0) {
				assertEquals(what + ": slides along the wall", y0 + (c[3] >> 6), ship.y);
			}
		}
	}

	@Test
	public void templateAnimatesAndPaints() {
		// Template 7, the rescue sparkle: one finite animation of 8 frames alternating images 0 and 1.
		Sprite s = map.spriteTable[7].copy();
		for (int i = 0; i < 7; i++) {
			assertFalse("frame " + i + " is not the last", s.advanceFrame());
		}
		assertTrue(s.advanceFrame());
		s.animate();
		assertFalse("animate wrapped to the first frame", s.advanceFrame());
		s.setAnimation(0);

		// Painted through the map's renderer, as the game draws its sprites.
		int g = map.gridWidth;
		s.setPosition(3 * g + 5, 3 * g + 7);
		map.addSprite(s.group, s);
		MapRenderer view = map.createRenderer();
		view.setSize(64, 64);
		view.centerOn(s.x, s.y);
		Image screen = Image.createImage(64, 64);
		for (int f = 0; f < 2; f++) {
			map.paint(screen.getGraphics());
			int[] px = new int[1];
			screen.getRGB(px, 0, 1, view.toScreenX(s.x), view.toScreenY(s.y), 1, 1);
			int[] want = new int[1];
			s.animation.images[f].getRGB(want, 0, 1, 1, 1, 1, 1);
			assertEquals("frame " + f, Integer.toHexString(want[0] & 0xFFFFFF), Integer.toHexString(px[0] & 0xFFFFFF));
			s.advanceFrame();
		}
		map.removeSprite(s.group, s);
	}
}
