import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2 on one game: the logos, the loading screen and the title, then its menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_logosThenLoadingThenTitle() {
		Game.start();
		final Map<Integer, Object> logos = new HashMap<Integer, Object>();
		final Map<Integer, Object> colours = new HashMap<Integer, Object>();
		List<String> seen = Game.trace(0, () -> {
			if ((Boolean) Game.field(GameCanvas.instance, "loading")) {
				return "loading";
			}
			Object s = Game.screen();
			if (s == null || GameCanvas.phase < 0) {
				return null;
			}
			if (s instanceof SplashScreen) {
				logos.put(GameCanvas.phase, Game.field(s, "logoImage"));
				colours.put(GameCanvas.phase, Game.field(s, "logoColor"));
			}
			return s.getClass().getName() + " " + GameCanvas.phase;
		}, () -> Game.screen() instanceof PlayScreen && GameCanvas.phase == 1 && GameCanvas.transition == 0, 60);
		// One logo a phase for logo.pak's two, the loading bar, then the ship sails in (0), stops (5)
		// and "press any key" blinks (1).
		assertEquals(Arrays.asList("SplashScreen 0", "SplashScreen 1", "loading", "PlayScreen 0", "PlayScreen 5",
				"PlayScreen 1"), seen);
		assertEquals(2, logos.size());
		assertNotNull(logos.get(0));
		assertNotNull(logos.get(1));
		assertNotSame(logos.get(0), logos.get(1));
		// The background behind each logo: red, green and blue bytes of logo.pak's colour table.
		assertEquals(Integer.valueOf(0xFF002040), colours.get(0));
		assertEquals(Integer.valueOf(0xFF1090C0), colours.get(1));
		assertEquals(100, GameUtil.loadProgress);
	}

	@Test
	public void b_aKeyOpensTheTitleMenu() {
		List<String> seen = Game.trace(Game.NUM5, () -> "phase " + GameCanvas.phase,
				() -> GameCanvas.phase == 2 && GameCanvas.transition == 0, 10);
		assertEquals(Arrays.asList("phase 1", "phase 7", "phase 2"), seen);
		assertTrue(Game.screen() instanceof PlayScreen);
		assertNotNull(GameCanvas.paths);
		assertNotNull(GameCanvas.paths[0]);
		assertEquals(0, GameCanvas.menuState);
	}
}
