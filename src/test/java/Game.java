import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Assert;

/**
 * Runs the real game, GameMIDlet and its loop, inside MicroEmulator's headless host, and plays it
 * through the Canvas key callbacks the host calls. Each test class gets its own JVM (see pom.xml).
 */
final class Game {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int NUM5 = Canvas.KEY_NUM5, POUND = Canvas.KEY_POUND, STAR = Canvas.KEY_STAR;

	private static boolean started;

	/** Starts GameMIDlet in the host once per JVM and waits for its canvas. */
	static synchronized void start() {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
					"--appclassloader", "system", "GameMIDlet" });
		}
		waitUntil("the canvas", new Cond() { public boolean ok() { return GameCanvas.instance != null; } }, 20);
	}

	interface Cond {
		boolean ok();
	}

	/** Waits up to the given seconds of game time; frames run faster than on a phone. */
	static void waitUntil(String what, Cond cond, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			GameCanvas.frameDelay = 10;
			sleep(5);
		}
	}

	static void frames(int n) {
		final int end = GameUtil.frameCount + n;
		waitUntil(n + " frames", new Cond() { public boolean ok() { return GameUtil.frameCount >= end; } }, 30);
	}

	/** A key held for a few frames, as a finger presses it. */
	static void press(int key) {
		hold(key, 3);
		frames(2);
	}

	static void hold(int key, int n) {
		GameCanvas.instance.keyPressed(key);
		frames(n);
		GameCanvas.instance.keyReleased(key);
	}

	static Object screen() {
		try {
			Field f = GameCanvas.class.getDeclaredField("screen");
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for a screen of the class and phase given (phase -1: any). */
	static Object waitFor(final Class type, final int phase, int seconds) {
		waitUntil(type.getName() + " phase " + phase, new Cond() {
			public boolean ok() {
				return type.isInstance(screen()) && (phase < 0 || GameCanvas.phase == phase) && GameCanvas.transition == 0;
			}
		}, seconds);
		return screen();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts a level the way the port does, once the game is past the title: config 78 (and hp 10,
	 * unlock flags 0, the chip flags given) saved in slot 1, then screen 6. Returns it in the intro.
	 */
	static GameScreen sail(int level, int chipFlags) {
		start();
		waitUntil("the title", new Cond() {
			public boolean ok() {
				Object s = screen();
				return (s instanceof PlayScreen && GameCanvas.phase >= 1 || s instanceof GameScreen) && GameCanvas.transition == 0;
			}
		}, 60);
		final Object old = screen();
		GameCanvas.setConfigInt(78, level);
		GameCanvas.setConfigInt(75, 10);
		GameCanvas.setConfigInt(79, 0);
		GameCanvas.setConfigInt(81, chipFlags);
		GameCanvas.saveSlot(1);
		GameCanvas.switchScreen(6);
		waitUntil("level " + level, new Cond() {
			public boolean ok() { return screen() != old && screen() instanceof GameScreen && GameCanvas.phase == 7; }
		}, 30);
		return (GameScreen) screen();
	}

	/** Confirms the level's intro box until play starts (phase 0). */
	static void passIntro() {
		for (int i = 0; i < 60 && GameCanvas.phase == 7; i++) {
			press(FIRE);
			frames(8);
		}
		waitFor(GameScreen.class, 0, 10);
	}

	/** What the screen draws, rendered into an image while the loop sleeps between two frames. */
	static Image snapshot() {
		GameCanvas.frameDelay = 300;
		int f = GameUtil.frameCount;
		while (GameUtil.frameCount == f) {
			sleep(1);
		}
		Image img = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		((Updatable) screen()).render(img.getGraphics());
		GameCanvas.frameDelay = 10;
		return img;
	}

	/** A tap of the touch screen at x, y: the pointer goes down for two frames and up again. */
	static void tap(int x, int y) {
		GameCanvas.instance.pointerPressed(x, y);
		frames(2);
		GameCanvas.instance.pointerReleased(x, y);
		frames(2);
	}

	/**
	 * Presses key (0: none) as press does, then waits for cond, noting each change of what
	 * (null: nothing to note) on the way: for phases too short to catch after press returns.
	 */
	static List<String> trace(final int key, final Supplier<String> what, final Cond cond, int seconds) {
		final List<String> seen = new ArrayList<String>();
		final int release = GameUtil.frameCount + 3;
		final boolean[] down = { key != 0 };
		if (key != 0) {
			GameCanvas.instance.keyPressed(key);
		}
		try {
			waitUntil("the end of a sequence", () -> {
				if (down[0] && GameUtil.frameCount >= release) {
					GameCanvas.instance.keyReleased(key);
					down[0] = false;
				}
				String now = what.get();
				if (now != null && (seen.isEmpty() || !now.equals(seen.get(seen.size() - 1)))) {
					seen.add(now);
				}
				return !down[0] && cond.ok();
			}, seconds);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " after " + seen);
		}
		return seen;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
