import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 7 and 8: the in-game menu, map mode, chip and ticker toggles, pause and resume. */
public class InGameTest {
	private static GameScreen gs;

	private static void play(int chipFlags) {
		gs = Game.sail(2, chipFlags);
		Game.passIntro();
	}

	@Test
	public void leftSoftKeyMenuResumesRestartsOrLeaves() {
		play(0);
		Game.press(Game.LEFT_SOFT);
		assertNotNull(GameCanvas.paths);
		assertArrayEquals(new byte[] { 0, 16, 7, 5, 6, 1 }, GameCanvas.paths[2]);
		int t = gs.timeLeft;
		Game.frames(10);
		assertEquals("the menu stops the clock", t, gs.timeLeft);
		Game.press(Game.FIRE); // resume (0)
		assertNull(GameCanvas.paths);
		assertEquals(0, GameCanvas.phase);
		Game.frames(5);
		assertTrue(gs.timeLeft < t);

		final Sprite ship = gs.player;
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE); // restart (16): phase 10 builds the level again on this screen
		Game.waitUntil("the intro again", () -> GameCanvas.phase == 7 && gs.player != ship, 10);
		assertSame(gs, Game.screen());
		assertNull(GameCanvas.paths);
		assertEquals(5 * 60 << 4, gs.timeLeft);

		play(0);
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE); // to title (1)
		Game.waitFor(PlayScreen.class, 2, 30);
	}

	@Test
	public void backKeyMapModeScrollsTheView() {
		play(0);
		final int x = gs.viewport.scrollX;
		Game.press(Game.RIGHT_SOFT);
		assertTrue("map mode", (Boolean) Game.field(gs, "mapMode"));
		int t = gs.timeLeft;
		Game.hold(Game.RIGHT, 20);
		assertTrue("the view scrolls", gs.viewport.scrollX > x + 40);
		assertEquals("the clock stops in map mode", t, gs.timeLeft);
		Game.press(Game.RIGHT_SOFT);
		assertFalse("back to play", (Boolean) Game.field(gs, "mapMode"));
		assertEquals(0, GameCanvas.phase);
		Game.waitUntil("the view back on the ship", () -> gs.viewport.scrollX == x, 10);
	}

	@Test
	public void starTogglesTheChipAndPoundTheTicker() {
		play(4); // the chip is owned: bit 4 of the chip flags
		toggle(Game.STAR, 'S');
		assertTrue(GameUtil.hasFlag(GameScreen.chipFlags, 2048));
		toggle(Game.STAR, 'T');
		assertFalse(GameUtil.hasFlag(GameScreen.chipFlags, 2048));
		toggle(Game.POUND, 'U');
		assertTrue(GameUtil.hasFlag(GameScreen.unlockFlags, 4096));
		toggle(Game.POUND, 'V');
		assertFalse(GameUtil.hasFlag(GameScreen.unlockFlags, 4096));
		// Owning the chip doubles the thrust of 2: from rest the ship passes speed 90 in about 10
		// frames, where it takes about 30 without the chip.
		Game.waitUntil("no dialogue, the ship at rest", () -> !gs.messageBox.active && gs.player.speed == 0, 30);
		int f0 = GameUtil.frameCount;
		GameCanvas.instance.keyPressed(Game.UP);
		Game.waitUntil("speed 90", () -> gs.player.speed >= 90, 10);
		int frames = GameUtil.frameCount - f0;
		GameCanvas.instance.keyReleased(Game.UP);
		assertTrue(frames + " frames", frames < 20);
	}

	@Test
	public void hiddenCanvasPausesUntilBack() {
		play(0);
		GameCanvas.instance.hideNotify();
		Game.frames(1);
		assertTrue(GameCanvas.paused);
		int t = gs.timeLeft;
		Game.frames(20);
		assertEquals("paused, the game stands still", t, gs.timeLeft);
		assertTrue("the paused text", blue(Game.snapshot()));
		GameCanvas.instance.showNotify();
		Game.press(Game.RIGHT_SOFT);
		assertFalse(GameCanvas.paused);
		assertEquals(0, GameCanvas.phase);
		Game.frames(5);
		assertTrue(gs.timeLeft < t);
	}

	private static void toggle(int key, char said) {
		Game.waitUntil("no dialogue", () -> !gs.messageBox.active, 30);
		Game.press(key);
		assertEquals("^" + said, Game.field(gs.messageBox, "prefix"));
	}

	/** The paused text (GameCanvas.texts[8]) has a pure blue shadow; nothing else in a level is that blue. */
	private static boolean blue(Image shot) {
		int w = shot.getWidth(), h = shot.getHeight();
		int[] px = new int[w * h];
		shot.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			if (px[i] == 0xFF0000FF) {
				return true;
			}
		}
		return false;
	}
}
