/*
 * Drives one saved game from the title's continue entry into the level list, then checks buying a
 * row, refused purchases, backing out and opening the port. The tests share the list screen, the
 * static selection and the money, so NAME_ASCENDING keeps them in letter order and each test
 * starts where the one before left off.
 */
import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4 on one game: continue, the level list of a finished game, buying and choosing rows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelListTest {
	private static PlayScreen list;

	/**
	 * A finished game saved while the logos show, before the title loads slot 1: row 1 open, rows 2
	 * and 3 for sale (100 and 150), the rest closed, 120 money.
	 */
	@BeforeClass
	public static void aFinishedGame() {
		Game.start();
		// Entries 15 to 17 hold rows 1 to 3, where 0 marks a row as open and -1 marks it as for
		// sale.
		GameCanvas.resetSlot(1);
		GameCanvas.setConfigInt(76, 500);
		GameCanvas.setConfigInt(77, 120);
		GameCanvas.setConfigInt(15, 0);
		GameCanvas.setConfigInt(16, -1);
		GameCanvas.setConfigInt(17, -1);
		GameCanvas.saveSlot(1);
		assertTrue("the title was built before the save", Game.screen() == null || Game.screen() instanceof SplashScreen);
		Game.waitFor(PlayScreen.class, 1, 60);
		Game.press(Game.NUM5);
		Game.waitFor(PlayScreen.class, 2, 10);
	}

	private static int saved(int index) {
		// Reads an entry of slot 1 straight from the record, four bytes each and big-endian as
		// ByteBuffer reads by default, so entry 77 starts at byte 308.
		return ByteBuffer.wrap(GameUtil.loadRecord(1)).getInt(4 * index);
	}

	@Test
	public void a_continueOpensTheListOfFifteenRows() {
		assertArrayEquals(new byte[] { 4, 3, 7, 5, 6, 2 }, GameCanvas.paths[0]);
		Game.press(Game.FIRE);
		list = (PlayScreen) Game.waitFor(PlayScreen.class, 3, 10);
		assertEquals(15, list.records.length);
		assertEquals(0, list.records[0][1]);
		assertEquals(-1, list.records[1][1]);
		assertEquals(-2, list.records[14][1]);
		assertEquals(0, PlayScreen.selected);
	}

	@Test
	public void b_aRowForSaleIsBoughtWithMoney() {
		Game.press(Game.DOWN);
		assertEquals(1, PlayScreen.selected);
		Game.press(Game.FIRE);
		assertEquals(0, GameCanvas.getConfigInt(16));
		// With 120 money and a price of 100, the balance drops to 20, which the next test depends
		// on.
		assertEquals(120 - Config.unlockPrices[1], GameCanvas.getConfigInt(77));
		assertEquals(0, saved(16));
		assertEquals(120 - Config.unlockPrices[1], saved(77));
		assertEquals(0, list.records[1][1]);
		assertEquals(3, GameCanvas.phase);
	}

	@Test
	public void c_tooLittleMoneyOrAClosedRowChangesNothing() {
		// Row 3 costs 150 but only 20 is left, so in memory and in the record, both the row and
		// the money stay unchanged.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(-1, GameCanvas.getConfigInt(17));
		assertEquals(20, GameCanvas.getConfigInt(77));
		assertEquals(-1, saved(17));
		assertEquals(20, saved(77));
		assertEquals(-1, list.records[2][1]);
		// Row 4 is closed, so fire keeps the list on screen and entry 78 at 1.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.frames(5);
		assertSame(list, Game.screen());
		assertEquals(3, GameCanvas.phase);
		assertEquals(1, saved(78));
	}

	@Test
	public void d_backReturnsToTheTitleMenu() {
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(PlayScreen.class, 2, 10);
		assertEquals(0, GameCanvas.menuState);
		Game.press(Game.FIRE);
		Game.waitFor(PlayScreen.class, 3, 10);
	}

	@Test
	public void e_anOpenRowOpensThePortAtItsChapter() {
		// Selection stays at row 3 from the earlier tests, so two ups reach row 2, which was
		// bought earlier.
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(1, PlayScreen.selected);
		Game.press(Game.FIRE);
		PlayScreen2 port = (PlayScreen2) Game.waitFor(PlayScreen2.class, -1, 30);
		assertEquals(2, saved(78));
		assertEquals(2, port.chapter);
	}
}
