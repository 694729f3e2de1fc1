import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 6: a level at sea, from the port's "set sail" to the saved record and the level list. */
public class LevelTest {
	private static GameScreen gs;

	@Test
	public void levelOneFromANewGame() {
		Game.start();
		Game.waitUntil("the title or the level list", () -> Game.screen() instanceof PlayScreen
				&& (GameCanvas.phase == 1 || GameCanvas.phase == 3) && GameCanvas.transition == 0, 60);
		Game.press(GameCanvas.phase == 1 ? Game.NUM5 : Game.RIGHT_SOFT);
		Game.waitFor(PlayScreen.class, 2, 10);
		if (GameCanvas.paths[0][0] == 4) {
			Game.press(Game.RIGHT); // "continue" comes first once a score is saved
		}
		Game.press(Game.NUM5); // new game
		final PlayScreen2 port = (PlayScreen2) Game.waitFor(PlayScreen2.class, -1, 30);
		Game.waitUntil("the port's buttons", () -> port.state == 2 && port.timer > 8, 30);
		Game.press(Game.FIRE); // 17, set sail
		gs = (GameScreen) Game.waitFor(GameScreen.class, 7, 30);
		assertEquals(1, GameCanvas.getConfigInt(78));

		// intro: the box waits for a key, then the camera pans to the goal (east) and back
		Game.frames(60);
		assertEquals(7, GameCanvas.phase);
		int x0 = gs.viewport.scrollX, far = x0;
		for (int i = 0; i < 60 && GameCanvas.phase == 7; i++) {
			Game.press(Game.FIRE);
			Game.frames(8);
			far = Math.max(far, gs.viewport.scrollX);
		}
		assertTrue("the camera pans to the goal", far > x0 + 100);
		assertEquals(8, dialog('K'));
		assertEquals(8, dialog('L'));
		Game.waitFor(GameScreen.class, 0, 10);

		// steering: 6 turns the heading right (the angle grows), 4 turns it left; the ship moves
		Sprite ship = gs.player;
		int a0 = ship.angle, fx = ship.fineX, fy = ship.fineY, t0 = gs.timeLeft;
		steer(Game.RIGHT, 30);
		assertTrue("6 turns right", turn(a0, ship.angle) > 0);
		assertTrue("the ship moves", ship.fineX != fx || ship.fineY != fy);
		steer(Game.LEFT, 25); // the rudder swings over
		int a1 = ship.angle;
		steer(Game.LEFT, 20);
		assertTrue("4 turns left", turn(a1, ship.angle) < 0);
		assertTrue("the time limit counts down", gs.timeLeft < t0);

		// stars from the tutorial's islander and crate (a player's star event), then dialogues M, N
		for (int n = 1; n <= 2; n++) {
			final int stars = n;
			moveTo(gs.focusSprite.x, gs.focusSprite.y);
			Game.waitUntil("star " + n, () -> gs.player.extra[13] == stars, 30);
			assertEquals(8, dialog(n == 1 ? 'M' : 'N'));
		}
		Game.waitFor(GameScreen.class, 0, 10);

		// the goal box at low speed with enough stars finishes; a key on the results saves
		int time = finish();
		assertEquals(2, GameCanvas.getConfigInt(78));
		assertEquals(gs.player.extra[0], GameCanvas.getConfigInt(0));
		assertEquals(2, GameCanvas.getConfigInt(45));
		assertEquals(time, GameCanvas.getConfigInt(60));
		PlayScreen list = (PlayScreen) Game.waitFor(PlayScreen.class, 3, 30);
		Game.frames(20);
		assertEquals("the list shows the time the results showed",
				GameScreen.formatTime(Math.max(0, time >> 4)), timeCell(list));
	}

	@Test
	public void lastLevelSavesItsOwnRow() {
		gs = Game.sail(15, 0);
		GameCanvas.setConfigInt(60 + 13, 777);
		GameCanvas.setConfigInt(30 + 14, 333); // an earlier run's coins on this row
		int money = GameCanvas.getConfigInt(77);
		gs.player.extra[13] = 5; // the star count the HUD reads: level 15 needs 5
		Game.passIntro();
		int time = finish();
		assertEquals(time, GameCanvas.getConfigInt(60 + 14));
		assertEquals(gs.player.extra[0], GameCanvas.getConfigInt(0 + 14));
		assertEquals("the coins won in this run", gs.player.extra[16] - money, GameCanvas.getConfigInt(30 + 14));
		assertEquals(777, GameCanvas.getConfigInt(60 + 13));
		assertEquals(15, GameCanvas.getConfigInt(78));
	}

	@Test
	public void anEnemyHurtsTheShipAndExplodes() {
		gs = Game.sail(5, 0);
		gs.player.extra[13] = 2; // level 5's stars, to finish afterwards
		Game.passIntro();
		int hp = gs.player.extra[0];
		final Sprite[][] lists = gs.world.spriteLists;
		moveTo(19 * 16 + 8, 13 * 16 + 8); // the enemy of template 1 tools/levels.py puts at (19, 13)
		Game.waitUntil("the enemy to explode", () -> lists[5].length == 1 && lists[5][0].state == 1, 30);
		assertEquals("template 1 costs 2 hp", hp - 2, gs.player.extra[0]);
		Game.waitUntil("the enemy to go", () -> lists[5].length == 0, 10);
		finish();
	}

	/** Puts the ship in the goal, waits for the results and accepts them; returns the time shown. */
	private static int finish() {
		Sprite goal = (Sprite) Game.field(gs, "targetSprite");
		assertEquals("the goal is open", 1, goal.state);
		moveTo(goal.x, goal.y);
		Game.waitFor(GameScreen.class, 6, 10);
		int time = gs.timeLeft;
		Game.waitUntil("the results to wait for a key", () -> ((Integer) Game.field(gs, "subState")) == 4, 30);
		Game.press(Game.FIRE);
		Game.waitUntil("the level list", () -> Game.screen() instanceof PlayScreen && GameCanvas.phase == 3, 30);
		return time;
	}

	/** Waits for the dialogue to start and end; returns the phase it ran in. */
	private static int dialog(final char c) {
		Game.waitUntil("dialogue " + c, () -> gs.messageBox.active
				&& ("^" + c).equals(Game.field(gs.messageBox, "prefix")), 30);
		int phase = GameCanvas.phase;
		Game.waitUntil("dialogue " + c + " to end", () -> !gs.messageBox.active, 30);
		return phase;
	}

	private static void steer(int key, int frames) {
		GameCanvas.instance.keyPressed(Game.UP);
		Game.hold(key, frames);
		GameCanvas.instance.keyReleased(Game.UP);
	}

	/** Heading change from a to b, in 1/64 degree, -180..180 degrees. */
	private static int turn(int a, int b) {
		return (b - a + 34560) % 23040 - 11520;
	}

	/** Waits for the ship to stop, then sets it down at (x, y). */
	private static void moveTo(int x, int y) {
		final Sprite s = gs.player;
		Game.waitUntil("the ship to stop", () -> s.speed == 0 && s.spin == 0 && s.drift == 0, 30);
		for (int i = 0; i < 3 && (s.x != x || s.y != y); i++) {
			s.setFinePosition(x << 6, y << 6);
			Game.frames(2);
		}
	}

	/** Row 1's time cell in the list, read back from distinct colours given to its digit images. */
	private static String timeCell(PlayScreen list) {
		int[] colour = new int[12];
		for (int i = 0; i < 12; i++) {
			colour[i] = 0xFF001357 | (0x20 + i * 16) << 16;
			Image im = Image.createImage(3, 7);
			Graphics g = im.getGraphics();
			g.setColor(colour[i]);
			g.fillRect(0, 0, 3, 7);
			list.digitPack.images[i] = im; // '0'..'9', ':', ';'
		}
		Image shot = Game.snapshot();
		int w = shot.getWidth(), h = shot.getHeight();
		int[] px = new int[w * h];
		shot.getRGB(px, 0, w, 0, 0, w, h);
		String found = null;
		for (int y = 0; y < h; y++) {
			StringBuffer line = new StringBuffer();
			for (int x = 0, last = -1; x < w; x++) {
				int c = -1;
				for (int i = 0; i < 12; i++) {
					c = px[y * w + x] == colour[i] ? i : c;
				}
				if (c >= 0 && c != last) {
					line.append((char) ('0' + c));
				}
				last = c;
			}
			String s = line.toString();
			if (s.indexOf(':') >= 0 && s.indexOf(';') < 0) { // a played row's time, not ";;:;;"
				assertTrue(found == null || found.equals(s));
				found = s;
			}
		}
		return found;
	}
}
