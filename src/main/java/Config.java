/** Layout and game constants shared by the screens. */
public interface Config {
	/** Width of a soft button's hit box. */
	int MAX_TEXT_WIDTH = 40;
	/** Width of a port menu row's hit box. */
	int MENU_WIDTH = 120;
	/** Tick thresholds of the level intro: info box, panel end, target shown, pan out, pan back. */
	int[] INTRO_STEPS = { 10, 40, 55, 85, 115 };
	/** Money it takes to open a level row whose status is -1. */
	int[] unlockPrices = { 0, 100, 150, 200, 250, 300, 300, 350, 350, 400, 400, 450, 450, 500, 500 };
}
