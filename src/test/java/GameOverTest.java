import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 6: out of hp or out of time -> game over with its own banner -> a key restarts the level. */
public class GameOverTest {
	private static final int TIME_UP = 0xFF12AB34, WRECKED = 0xFF34AB12; // txtImg entries 4 and 5
	private static GameScreen gs;

	@Test
	public void wreckOrTimeOutThenAKeyRestarts() {
		gs = Game.sail(2, 0);
		Game.passIntro();
		// out of hp: two points left, the ship sails east from its start into the rock border
		gs.player.extra[0] = 2;
		markBanners();
		GameCanvas.instance.keyPressed(Game.UP);
		Game.waitUntil("game over", () -> GameCanvas.phase == 4, 30);
		GameCanvas.instance.keyReleased(Game.UP);
		assertEquals(0, gs.player.extra[0]);
		assertTrue(gs.timeLeft > 0);
		Image shot = Game.snapshot();
		assertTrue("the wreck banner", shows(shot, WRECKED));
		assertFalse(shows(shot, TIME_UP));
		restart();

		// out of time
		Game.passIntro();
		markBanners();
		gs.timeLeft = 20;
		Game.waitUntil("game over", () -> GameCanvas.phase == 4, 10);
		shot = Game.snapshot();
		assertTrue("the time-up banner", shows(shot, TIME_UP));
		assertFalse(shows(shot, WRECKED));
		restart();
	}

	/** A key restarts the level on the same screen (phase 10): intro again, a new ship, hp and time reset. */
	private static void restart() {
		final Sprite old = gs.player;
		for (int i = 0; i < 40 && GameCanvas.phase == 4; i++) {
			Game.press(Game.FIRE);
			Game.frames(5);
		}
		Game.waitUntil("the intro again", () -> GameCanvas.phase == 7 && gs.player != old, 10);
		assertSame(gs, Game.screen());
		assertEquals(10, gs.player.extra[0]);
		assertEquals(5 * 60 << 4, gs.timeLeft);
	}

	/** Gives the two game-over banners (uiImages 4 and 5) colours of their own. */
	private static void markBanners() {
		SpriteSet ui = (SpriteSet) Game.field(gs, "uiImages");
		int[] colour = { TIME_UP, WRECKED };
		for (int i = 0; i < 2; i++) {
			Image im = Image.createImage(20, 10);
			Graphics g = im.getGraphics();
			g.setColor(colour[i]);
			g.fillRect(0, 0, 20, 10);
			ui.images[4 + i] = im;
		}
	}

	private static boolean shows(Image shot, int colour) {
		int w = shot.getWidth(), h = shot.getHeight();
		int[] px = new int[w * h];
		shot.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			if (px[i] == colour) {
				return true;
			}
		}
		return false;
	}
}
