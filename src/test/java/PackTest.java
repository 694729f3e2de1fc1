/*
 * Checks that resource packs, kept as directories of numbered entry files under
 * src/main/resources, load as one byte array per file. openPack makes a pack current in
 * GameUtil.packData, and readString and loadImage read entries of that current pack. readPackEntry
 * reads one entry of another pack, and a failed open leaves packData as it was.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest {
	private static final File RES = new File("src/main/resources");

	@BeforeClass
	public static void host() {
		IdleMIDlet.start();
	}

	@Test
	public void packEntriesTextAndImages() throws Exception {
		byte[][] txt = GameUtil.openPack("/txt.pak");
		assertSame(txt, GameUtil.packData);
		assertEquals(new File(RES, "txt.pak").list().length, txt.length);
		String[] lines = GameUtil.split(GameUtil.readString(5), '\n');
		assertEquals("按任意键开始", lines[0]);
		assertEquals("$", lines[16]);

		// Every image of img.pak comes out at the size its PNG header (IHDR at byte 16) gives.
		byte[][] img = GameUtil.openPack("/img.pak");
		assertEquals(new File(RES, "img.pak").list().length, img.length);
		for (int i = 0; i < img.length; i++) {
			Image im = GameUtil.loadImage(i);
			assertEquals("width of img.pak/" + i, GameUtil.readInt(img[i], 16), im.getWidth());
			assertEquals("height of img.pak/" + i, GameUtil.readInt(img[i], 20), im.getHeight());
		}
	}

	@Test
	public void entryOfAnotherPackAndMissingPack() throws Exception {
		byte[][] open = GameUtil.openPack("/img.pak");
		byte[] e = GameUtil.readPackEntry("/txt.pak", 5);
		assertArrayEquals(Files.readAllBytes(new File(RES, "txt.pak/5").toPath()), e);
		assertSame("readPackEntry leaves the open pack", open, GameUtil.packData);
		try {
			GameUtil.openPack("/missing.pak");
			fail("a missing pack must throw");
		} catch (RuntimeException expected) {
		}
		// The missing pack threw before replacing packData, so img.pak stays the current pack.
		assertSame(open, GameUtil.packData);
	}
}
