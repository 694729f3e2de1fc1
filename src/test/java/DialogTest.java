import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bubbles read keys through GameCanvas.isPressed, which reads GameCanvas.pressedNow. The idle
 * host has no canvas and no loop to latch key events, so a frame with a key sets pressedNow
 * directly before the step and clears it after, as the loop's latch would.
 */
public class DialogTest {
	private static final int FIRE = 0x40000, NUM2 = 0x4;

	@BeforeClass
	public static void host() {
		IdleMIDlet.start();
	}

	private static char dialogFrame(DialogPlayer d, int key) {
		GameCanvas.pressedNow = key;
		char c = d.advance();
		GameCanvas.pressedNow = 0;
		return c;
	}

	private static boolean bubbleFrame(SpeechBubble b, int key) {
		GameCanvas.pressedNow = key;
		boolean done = b.update();
		GameCanvas.pressedNow = 0;
		return done;
	}

	private static int line(DialogPlayer d) {
		return ((Integer) Game.field(d, "lineIndex")).intValue();
	}

	@Test
	public void blockRunsLineByLineToItsEndCode() {
		DialogPlayer d = new DialogPlayer();
		// Block ^K1, the tutorial's first: two lines, end code '1'.
		d.start('K');
		for (int line = 0; line < 2; line++) {
			for (int f = 0; f < 10; f++) {
				assertEquals('0', dialogFrame(d, 0));
				assertEquals("line " + line + " waits for the key", line, line(d));
			}
			assertEquals('0', dialogFrame(d, FIRE));
		}
		// The last line is confirmed: three frames flush, the fourth ends the block.
		for (int f = 0; f < 3; f++) {
			assertEquals('0', dialogFrame(d, 0));
			assertTrue(d.active);
		}
		assertEquals('1', dialogFrame(d, 0));
		assertFalse(d.active);
		assertEquals('0', dialogFrame(d, 0));

		// A choice replaces the end code ('0' for ^I0); lifetime 3 ends the line with no key.
		d.startWithChoice('I', "", 3, '8');
		char c = '0';
		for (int f = 0; f < 20 && c == '0'; f++) {
			c = dialogFrame(d, 0);
		}
		assertEquals('8', c);
	}

	@Test
	public void bubbleKinds() {
		// kind 2 shows the whole text and finishes on a confirm key only.
		SpeechBubble b = new SpeechBubble(2, 200, 60, -1, 0xFF000000, 0, 0);
		b.setText("第一行|第二行");
		for (int f = 0; f < 100; f++) {
			assertFalse(bubbleFrame(b, 0));
		}
		assertFalse("not a confirm key", bubbleFrame(b, NUM2));
		assertTrue(bubbleFrame(b, FIRE));
		assertTrue(bubbleFrame(b, 0));

		// kind 1, one row high: two pages, each shown for lifetime ticks.
		final int life = 5;
		b = new SpeechBubble(1, 200, GameUtil.fontHeight, -1, 0xFF000000, 0, life);
		b.setText("第一页|第二页");
		for (int f = 1; f < 2 * life; f++) {
			assertFalse("tick " + f, bubbleFrame(b, 0));
			assertEquals(f < life ? 0 : 1, b.firstLine);
		}
		assertTrue(bubbleFrame(b, 0));
	}
}
