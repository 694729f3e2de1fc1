import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveSlotTest {
	/** The record slot 1 uses: 1 + save byte 2, which is 0 here (slot 0 is never loaded). */
	private static final int SLOT1_RECORD = 1;

	@BeforeClass
	public static void host() {
		IdleMIDlet.start();
	}

	@Test
	public void slotSurvivesARestart() {
		GameCanvas.resetSlot(1);
		GameCanvas.setConfigInt(77, 1234);
		GameCanvas.saveSlot(1);
		GameCanvas.setConfigInt(77, 0);
		assertTrue(GameCanvas.loadSlot(1));
		assertEquals(1234, GameCanvas.getConfigInt(77));
	}

	@Test
	public void shortOrMissingRecordIsNotLoaded() throws Exception {
		// 82 of the 83 ints: the last readInt runs out of data.
		GameUtil.saveRecord(SLOT1_RECORD, new byte[82 * 4]);
		assertFalse("a record that runs short", GameCanvas.loadSlot(1));

		RecordStore.deleteRecordStore("rms" + SLOT1_RECORD);
		assertNull(GameUtil.loadRecord(SLOT1_RECORD));
		assertFalse("no record", GameCanvas.loadSlot(1));
	}
}
