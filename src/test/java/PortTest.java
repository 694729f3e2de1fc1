import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 5 on one game: the port of a new game, its shop, list, heal, the bonus sequence, set sail.
 * The port's menus move once per frame a key is held, so buttons are picked by tapping them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PortTest {
	private static PlayScreen2 port;

	private static int saved(int index) {
		return ByteBuffer.wrap(GameUtil.loadRecord(1)).getInt(4 * index);
	}

	/** Waits for a new port and traces its states (and dialogue) up to the four buttons. */
	private static List<String> openPort() {
		Game.waitUntil("the port", () -> Game.screen() instanceof PlayScreen2 && Game.screen() != port, 30);
		port = (PlayScreen2) Game.screen();
		return Game.trace(0, () -> port.state == 0 ? null
				: "state " + port.state + (port.dialog.active ? " " + Game.field(port.dialog, "prefix") : ""),
				PortTest::buttons, 30);
	}

	private static boolean buttons() {
		return port.state == 2 && !port.dialog.active && port.timer > 8;
	}

	private static void state(final int state) {
		Game.waitUntil("port state " + state, () -> port.state == state && !port.dialog.active, 30);
	}

	private static void tap(int id) {
		Widget[] widgets = GameCanvas.widgets;
		for (int i = 0; i < widgets.length; i++) {
			if (widgets[i].anchor == id) {
				Game.tap(widgets[i].screenX + widgets[i].width / 2, widgets[i].screenY + widgets[i].height / 2);
				return;
			}
		}
		fail("no button " + id + " in state " + port.state);
	}

	/** Picks one of the four buttons and confirms it. */
	private static void choose(int id) {
		tap(id);
		Game.press(Game.FIRE);
	}

	@Test
	public void a_newGameOpensThePortWithItsChapterDialogue() {
		Game.start();
		Game.waitFor(PlayScreen.class, 1, 60);
		Game.press(Game.NUM5);
		Game.waitFor(PlayScreen.class, 2, 10);
		// A saved game that new game must wipe.
		GameCanvas.setConfigInt(77, 999);
		GameCanvas.setConfigInt(78, 5);
		GameCanvas.saveSlot(1);
		List<String> seen = Game.trace(Game.FIRE, () -> Game.screen() instanceof PlayScreen ? "phase " + GameCanvas.phase : null,
				() -> Game.screen() instanceof PlayScreen2, 30);
		assertEquals(Arrays.asList("phase 2", "phase 6"), seen);
		// Slide-in, chapter 1's dialogue (block ':'), then the buttons.
		assertEquals(Arrays.asList("state 1", "state 1 ^:", "state 2"), openPort());
		assertEquals(1, port.chapter);
		assertEquals(0, port.money);
		assertEquals(10, port.playerHp);
		boolean[] shown = new boolean[21];
		for (int i = 0; i < GameCanvas.widgets.length; i++) {
			shown[GameCanvas.widgets[i].anchor] = true;
		}
		assertTrue(shown[17] && shown[18] && shown[19] && shown[20]);
	}

	@Test
	public void b_theItemShopSellsAnUnlockedItemForItsCost() {
		port.unlockedFlags |= 1 << 1;
		port.money = 500;
		choose(18);
		state(5);
		assertEquals(0, port.category);
		tap(15);
		assertEquals(6, port.state);
		tap(13);
		assertEquals(300, port.money);
		assertTrue((port.ownedFlags & 1 << 1) != 0);
		assertEquals("^3", Game.field(port.dialog, "prefix"));
		assertEquals(GameCanvas.texts[16] + 200, port.dialog.text);
		state(5);
		// Less money than the cost: confirming sells nothing, and back returns to the list.
		port.ownedFlags &= ~(1 << 1);
		port.money = 150;
		tap(15);
		tap(13);
		Game.frames(5);
		assertEquals(6, port.state);
		assertEquals(150, port.money);
		assertEquals(0, port.ownedFlags & 1 << 1);
		assertFalse(port.dialog.active);
		tap(14);
		state(5);
		port.money = 300;
		Game.press(Game.RIGHT_SOFT);
		Game.waitUntil("the buttons", PortTest::buttons, 10);
	}

	@Test
	public void c_viewingAnItemCountsAView() {
		port.unlockedFlags |= 1 << 6;
		choose(19);
		state(5);
		assertEquals(1, port.category);
		tap(16);
		assertEquals(6, port.state);
		tap(13);
		assertEquals(1, port.viewCount);
		assertEquals("^4", Game.field(port.dialog, "prefix"));
		assertEquals(300, port.money);
		state(5);
		// The fifth view and later: its own dialogue, then the list again (state 5).
		port.viewCount = 4;
		port.ownedFlags &= ~(1 << 6); // a treasure not seen yet
		tap(16);
		tap(13);
		assertEquals("^8", Game.field(port.dialog, "prefix"));
		state(5);
		Game.press(Game.RIGHT_SOFT);
		Game.waitUntil("the buttons", PortTest::buttons, 10);
	}

	@Test
	public void d_healCostsTenMoneyAPointBelowTenHp() {
		port.playerHp = 7;
		port.money = 100;
		choose(20);
		assertEquals(3, port.state);
		Game.waitUntil("the buttons", PortTest::buttons, 20);
		assertEquals(10, port.playerHp);
		assertEquals(70, port.money);
		// At 10 hp the port only says so.
		Game.press(Game.FIRE);
		assertEquals("^2", Game.field(port.dialog, "prefix"));
		assertTrue(port.dialog.active);
		Game.waitUntil("the buttons", PortTest::buttons, 20);
		assertEquals(70, port.money);
		// Less money than the repair costs: nothing happens.
		port.playerHp = 2;
		choose(20);
		Game.frames(10);
		assertEquals(2, port.state);
		assertFalse(port.dialog.active);
		assertEquals(2, port.playerHp);
		assertEquals(70, port.money);
		port.playerHp = 10;
	}

	@Test
	public void e_theBonusRunsOnceWhenUnlockedAndNotOwned() {
		// A saved game with the bonus unlocked, continued from row 1; back leaves the port for the menu.
		GameCanvas.setConfigInt(79, 1024);
		GameCanvas.setConfigInt(81, 0);
		GameCanvas.setConfigInt(76, 1);
		GameCanvas.setConfigInt(15, 0);
		GameCanvas.saveSlot(1);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(PlayScreen.class, 2, 20);
		assertEquals(4, GameCanvas.paths[0][0]);
		Game.press(Game.FIRE);
		Game.waitFor(PlayScreen.class, 3, 10);
		Game.press(Game.FIRE);
		Game.waitUntil("the port", () -> Game.screen() instanceof PlayScreen2 && Game.screen() != port, 30);
		port = (PlayScreen2) Game.screen();
		List<String> seen = Game.trace(0, () -> port.state == 0 ? null : "state " + port.state,
				() -> port.state == 12 && port.timer > 1, 20);
		assertEquals(Arrays.asList("state 10", "state 12"), seen);
		// The gift's text waits for a key; then the slides, the ship, the last word, the title.
		seen = Game.trace(Game.FIRE, () -> "state " + port.state, () -> Game.screen() instanceof PlayScreen, 60);
		assertEquals(Arrays.asList("state 12", "state 11", "state 14", "state 15", "state 16"), seen);
		assertEquals(1024, saved(81) & 1024);
		Game.waitFor(PlayScreen.class, 1, 30);
	}

	@Test
	public void f_setSailSavesAndLeavesForTheSea() {
		Game.press(Game.NUM5);
		Game.waitFor(PlayScreen.class, 2, 10);
		Game.press(Game.FIRE);
		Game.waitFor(PlayScreen.class, 3, 10);
		Game.press(Game.FIRE);
		// The bonus is owned now: the port opens as usual.
		assertEquals(Arrays.asList("state 1", "state 1 ^:", "state 2"), openPort());
		port.money = -42; // a negative balance
		choose(17);
		Game.waitUntil("the sea", () -> Game.screen() instanceof GameScreen, 30);
		assertEquals(-42, saved(77));
		// The HUD draws the negative money as a row of ';', the twelfth digit image.
		Game.waitFor(GameScreen.class, 7, 30);
		GameScreen.pendingEvents |= 64;
		Game.snapshot();
	}
}
