import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Job 3 on one game: the title menu's carousel, its texts, the volume list, back and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	@BeforeClass
	public static void toTheMenu() {
		Game.start();
		Game.waitFor(PlayScreen.class, 1, 60);
		Game.press(Game.NUM5);
		Game.waitFor(PlayScreen.class, 2, 10);
	}

	/** The code of the carousel item under the cursor (the cursor shows nowhere else). */
	private static int item() {
		byte path = (Byte) Game.field(GameCanvas.instance, "curPath");
		byte index = (Byte) Game.field(GameCanvas.instance, "curIndex");
		return GameCanvas.paths[path][index];
	}

	private static void select(int code) {
		for (int i = 0; i < 6 && item() != code; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(code, item());
	}

	private static void menuState(final int state) {
		Game.waitUntil("menu state " + state, () -> GameCanvas.menuState == state && GameCanvas.transition == 0, 10);
		assertEquals(2, GameCanvas.phase);
	}

	/** The volume level saved in slot 0's record: its byte 0, after 13 ints. */
	private static int savedVolume() {
		return ByteBuffer.wrap(GameUtil.loadRecord(0)).get(13 * 4);
	}

	@Test
	public void a_helpShowsItsTextAndBackReturnsToTheCarousel() {
		// A fresh save has no finished game, so no continue (4) in front.
		assertArrayEquals(new byte[] { 3, 7, 5, 6, 2 }, GameCanvas.paths[0]);
		select(5);
		Game.press(Game.FIRE);
		menuState(1);
		assertNotNull(Game.field(GameCanvas.instance, "bubble"));
		Game.press(Game.RIGHT_SOFT);
		menuState(0);
		assertEquals(5, item());
	}

	@Test
	public void b_aboutShowsTheTextOfLogoPak() {
		select(6);
		Game.press(Game.FIRE);
		menuState(2);
		String about = GameUtil.decodeText(GameUtil.readPackEntry("/logo.pak", 2));
		assertTrue(about.length() > 0);
		assertEquals(about, GameCanvas.password);
		Game.press(Game.RIGHT_SOFT);
		menuState(0);
	}

	@Test
	public void c_soundCyclesTheVolumeAndSavesItOnBack() {
		select(7);
		Game.press(Game.FIRE);
		// The volume list: its item is 8 + the level, 2 on a fresh save.
		assertEquals(10, item());
		Game.press(Game.FIRE);
		assertEquals(11, item());
		assertEquals(2, savedVolume());
		Game.press(Game.FIRE);
		assertEquals(8, item());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, savedVolume());
		// Back in the root, on the item that opened the list, and still in the menu.
		assertEquals(7, item());
		Game.frames(5);
		assertEquals(2, GameCanvas.phase);
	}

	@Test
	public void d_backFromTheRootReturnsToPressAnyKey() {
		List<String> seen = Game.trace(Game.RIGHT_SOFT, () -> "phase " + GameCanvas.phase,
				() -> GameCanvas.phase == 1 && GameCanvas.transition == 0, 10);
		assertEquals(Arrays.asList("phase 2", "phase 7", "phase 1"), seen);
		Game.press(Game.NUM5);
		Game.waitFor(PlayScreen.class, 2, 10);
	}

	@Test
	public void e_exitEndsTheLoopAndTheMIDlet() {
		select(2);
		Game.press(Game.FIRE);
		Game.waitUntil("the loop to end", () -> GameCanvas.quit, 10);
		int frame = GameUtil.frameCount;
		Game.sleep(300);
		assertEquals(frame, GameUtil.frameCount);
		// and the host is told the MIDlet is done: it leaves the game for its launcher.
		Game.waitUntil("the MIDlet to be destroyed", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 10);
	}
}
