/*
 * Drives the whole program from one canvas. update() runs a fixed-rate loop on the calling thread:
 * it latches input, builds a queued screen once a fade-out has covered the view, then calls the
 * current screen's update and render. The host's event callbacks feed key and pointer bits into
 * shared static masks. Persistent data lives in two slots of int, short, byte and string arrays,
 * written to records in a fixed order. On the first run, resource packs load while a second thread
 * animates a progress bar, and a small menu system walks byte-coded paths, turning confirmed
 * entries into commands or submenus.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The GameCanvas class is the core mechanism to provide most of the functions in this game.
 */
public final class GameCanvas extends FullCanvas implements Updatable, Runnable, Config {

	/**
	 * Visible play area, capped at 240 by 320 in sizeChanged. offsetX and offsetY centre it inside
	 * the largest size reported so far (maxWidth, maxHeight), and all drawing is clipped to it.
	 */
	public  static  int         viewWidth       = 240;
	public  static  int         viewHeight      = 320;
	public  static  int         offsetX;
	public  static  int         offsetY;
	public  static  int         maxWidth;
	public  static  int         maxHeight;

	/**
	 * Target milliseconds per frame; 66 gives about fifteen frames per second. The main loop
	 * resets it to 66 on every screen switch, and the loading thread paces itself by it too.
	 */
	public  static  int         frameDelay  = 66;
	/**
	 * Setting quit ends the main loop at its next check. paused is changed through setPaused,
	 * which ignores repeated values.
	 */
	public  static  boolean     quit        = false;
	public  static  boolean     paused      	= false;
	/** While set, EffectManager keeps effects whose lifetime has run out. */
	public  static  boolean     freezeEffects   = false;

    /** Record store slot配置：0 = 存档记录，1 = 游戏配置记录 */
	public static final byte[] intCounts    = { 13, 83 };
    /**
     * Each slot's record holds intCounts ints, then shortCounts shorts, byteCounts bytes and
     * stringCounts UTF strings, all indexed by slot. For slot 0 that is 13 ints (52 bytes), 4
     * bytes and 12 strings; slot 1 holds 83 ints (332 bytes).
     */
    public static final byte[] shortCounts  = {0, 0};
	public static final byte[] byteCounts   = { 4, 0 };
	public static final byte[] stringCounts = { 12, 0 };

	/**
	 * Backing arrays sized from the count tables. loadSlot, saveSlot and resetSlot walk exactly
	 * these lengths, so changing a count changes the record format: older records then either run
	 * out of data or are read out of step.
	 */
	private static int[][] intValues = { new int[intCounts[0]], new int[intCounts[1]] };
	public  static short[][] shortValues = { new short[shortCounts[0]], new short[shortCounts[1]] };
	private static byte[][] byteValues = { new byte[byteCounts[0]], new byte[byteCounts[1]] };
	public  static String[][] stringValues = { new String[stringCounts[0]], new String[stringCounts[1]] };

	/** 记录存储Slot ID常量 */
	private static final int RECORD_SAVEDATA = 0;
    /**
     * Slot 1 has no fixed record id. loadSlot and saveSlot add save byte 2 after clamp(…, 0, 2),
     * giving record ids 1 to 3 when clamp bounds its argument.
     */
    private static final int RECORD_PLAYER_INDEX = 1;

	/**
	 * Raw input masks written by the host's event callbacks, one bit per key as given by keyFlag.
	 * keysDown holds keys currently down; keysPressed and keysReleased collect edges since the
	 * last latchInput.
	 */
	private static int keysDown         = 0;
	private static int keysPressed      = 0;
	private static int keysReleased     = 0;

	/**
	 * Latest pointer state from the pointer callbacks; only pointerX and pointerY are copied into
	 * the per-frame values.
	 */
	private static boolean pointerDragged   = false;
	private static int pointerX;
	private static int pointerY;

	/**
	 * Per-frame snapshots taken by latchInput. Screens read them through isPressed, isHeld and
	 * pointerInRect, so input stays the same for a whole frame.
	 */
	private static int heldNow;
	public  static int pressedNow;
	public  static int pointerXNow;
	public  static int pointerYNow;

	/**
	 * Set by the constructor. startLoading uses it to start the loading thread and to repaint, so
	 * a GameCanvas must exist before any loading starts.
	 */
	public  static  GameCanvas  instance;

	/**
	 * Receives update and render calls from this canvas. The main loop rebuilds it from
	 * nextScreen, which is -1 while no switch is queued.
	 */
	private static  Updatable   screen      = null;
    // 下一场景 ID（1, 2, 6, 12）
	private static  int         nextScreen  = 1;
	/**
	 * Phase to apply to the current screen at the next processed frame, or -1 for none. The
	 * initial 0 gives the first screen phase 0 and an enterState call right after it is built.
	 */
	private static  int         pendingPhase = 0;
    // 当前场景的阶段
	public  static  int         phase;
	
	/**
	 * True until the first screen other than the splash is built. loadResources and startLoading
	 * do nothing once it is false, so packs, texts and save data load once per run.
	 */
	public  static  boolean     firstRun        = true;

	/**
	 * Lines of txt.pak entry 5 split on newlines; texts[2] is drawn character by character on the
	 * loading screen.
	 */
	public  static String[]     texts           = {};

	// Fade/transition parameters
	private static final byte[] fadeSteps = { 8, 10, 10, 8, 8, 16, 16 };
	/**
	 * 0 = no fade, 2 = fading out, 1 = fading in. While it is 2 the main loop neither switches nor
	 * updates screens, and while it is non-zero input is cleared every frame.
	 */
	public  static  int     transition      = 0;
	/**
	 * Indexes fadeSteps and selects the effect drawn by paint. -1 turns transitions off. The
	 * starting -2 makes randomFade true at class setup, so each transition picks a new effect.
	 */
	private static  int     fadeType        = -2;
	private static  boolean randomFade      = (fadeType == -2);
	/**
	 * fadeStep advances by fadeSpeed on each painted frame of a transition.
	 */
	public  static  byte    fadeSpeed       = 1;
	/**
	 * Opaque black in ARGB; effect 3 keeps its RGB and replaces the alpha.
	 */
	public  static  int     fadeColor       = 0xff000000;

	/**
	 * While loading is true, paint draws only the progress screen, and the main loop clears input
	 * and skips all screen work. paint clears the flag once the shown percentage reaches 100.
	 */
	private static  boolean     loading         = false;
	private static  int         loadPercent     = 0;
	/**
	 * Per-character x and y of the loading title, moved by drawLoading every paint.
	 */
	private static  int[][]     titleOffsets;

	// Menu path data
	private static  byte[]      pathCodes = { -1, 7, -1 };
	/**
	 * paths[i] lists the entry codes shown on menu path i, and pathCodes[i] is the entry code that
	 * opens path i from another path. With {-1, 7, -1}, confirming entry 7 opens path 1, while
	 * paths 0 and 2 are top levels chosen by stage. Entry codes double as sprite frames in
	 * drawMenu.
	 */
	public  static  byte[][]    paths;

	/**
	 * Top-level path set by loadStage; backing out while on it makes updateMenu return -2.
	 */
	private static  byte        stage;
	private static  SpriteSet   sprites;
    /** 菜单状态 2 中显示的密码文本 */
	public  static  String      password;
	private static  BubbleRenderer bubbles;
	private static  SpeechBubble bubble         = null;

	/**
	 * Path and entry currently shown in the menu carousel.
	 */
	private static  byte        curPath;
	private static  byte        curIndex;
	private static  byte        selPath;
	private static  byte        selIndex;
	/**
	 * menuState is the active page (0 = path carousel, 1 = text from txt.pak, 2 = password text).
	 * requestedMenu queues a page that updateMenu builds on its next call; -1 means nothing is
	 * queued.
	 */
	public  static  byte        menuState;
	public  static  byte        requestedMenu;

	/**
	 * Set when a command changes a saved setting, so backing out writes slot 0 once rather than on
	 * every change.
	 */
	private static  boolean     rebuild = false;

	/**
	 * Widgets of the current menu page, drawn and hit-tested from the last index to the first.
	 */
	public  static  Widget[]    widgets = {};
	/**
	 * Menu centre; loadStage sets centerX to the middle of the view.
	 */
	public  static  int         centerX;
	public  static  int         centerY;

	private static  int         extraA = 0;
	private static  int         extraB = -7680;
	private static  int         extraC = 9600;
	/**
	 * Distance from centerX to each arrow sprite, recomputed each frame on page 0 so the arrows
	 * sway; the arrow tap boxes in updateMenu follow the same offset.
	 */
	private static  int         labelOffset;

	/**
	 * Length in steps of the running fade, taken from fadeSteps, and the progress through it.
	 */
	private static  byte        fadeTotal;
	private static  byte        fadeStep;

	public GameCanvas() {
		instance = this;
	}

	public final void enterState() {
	}

    /**
     * 重置指定 slot 为初始状态。
     * @param id Slot ID（RECORD_SAVEDATA=0 或 RECORD_PLAYER_INDEX=1）
     */
	public static void resetSlot(int id) {
		// Zeroes every value of the slot and empties its strings, then applies slot defaults
		// below.
		for (int index = 0; index < intCounts[id]; index++) {
			intValues[id][index] = 0;
		}

		for (int index = 0; index < shortCounts[id]; index++) {
			shortValues[id][index] = 0;
		}

		for (int index = 0; index < byteCounts[id]; index++) {
			byteValues[id][index] = 0;
		}

		for (int index = 0; index < stringCounts[id]; index++) {
			stringValues[id][index] = "";
		}

		// Slot 0 gets byte 0 = 2, which loadResources turns into volume 2 * 100 / 3 = 66, plus
		// byte 1 = 1 and byte 3 = 1. Slot 1 gets config ints 15 to 29 set to -2, 75 = 10, 78 = 1
		// and 77 = 0.
		switch (id) {
			case RECORD_SAVEDATA:
				setSaveByte(0, 2);         // 音量等级
				setSaveByte(1, 1);
				setByte(RECORD_SAVEDATA, 3, 1);
				break;

			case RECORD_PLAYER_INDEX:
				for (int index = 0; index < 15; index++) {
					setConfigInt(15 + index, -2);
				}

				setConfigInt(75, 10);
				setConfigInt(78, 1);
				setConfigInt(77, 0);
				break;
		}
	}

	/**
     * 从 RMS 加载指定 slot 到内存变量。
     * @param id Slot ID
     * @return 成功返回 true，失败或无数据返回 false
     */
	public static boolean loadSlot(int id) {
		// For slot 1 the record read depends on whatever slot 0 currently holds in byte 2; on a
		// fresh slot 0 that byte is 0 and record 1 is used.
		int rmsId = id;
		if (id == RECORD_PLAYER_INDEX) {
            // 动态槽：按存档字节 2 选择对应的 RMS ID
			rmsId = id + GameUtil.clamp(getSaveByte(2), 0, 2);
		}

		byte[] data;
		// A missing record returns false with the arrays untouched, so callers can fall back to
		// resetSlot.
		if ((data = GameUtil.loadRecord(rmsId)) == null) {
			return false;
		} else {
            // 反序列化：按 int → short → byte → String 顺序
			try {
				// Reads follow the same type order and counts that saveSlot writes. A short or
				// malformed record throws inside the loops and returns false, with the values read
				// before the failure already stored.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

				for (int index = 0; index < intCounts[id]; index++) {
					intValues[id][index] = input.readInt();
				}

				for (int index = 0; index < shortCounts[id]; index++) {
					shortValues[id][index] = input.readShort();
				}

				for (int index = 0; index < byteCounts[id]; index++) {
					byteValues[id][index] = input.readByte();
				}

				for (int index = 0; index < stringCounts[id]; index++) {
					stringValues[id][index] = input.readUTF();
				}

				input.close();
				return true;
			} catch (IOException ignored) {
			}

			return false;
		}
	}

	/**
     * 将内存变量序列化到 RMS。
     * @param id Slot ID
     */
	public static void saveSlot(int id) {
		// Uses the same record id choice as loadSlot, so changing save byte 2 between a load and a
		// save writes slot 1 to a different record.
		int rmsId = id;
		if (id == RECORD_PLAYER_INDEX) {
			rmsId += GameUtil.clamp(getSaveByte(2), 0, 2);
		}

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(byteStream);

		// Any IOException while building the bytes skips the save without notice.
		try {
			for (int index = 0; index < intCounts[id]; index++) {
				data.writeInt(intValues[id][index]);
			}

			for (int index = 0; index < shortCounts[id]; index++) {
				data.writeShort(shortValues[id][index]);
			}

			for (int index = 0; index < byteCounts[id]; index++) {
				data.writeByte(byteValues[id][index]);
			}

			for (int index = 0; index < stringCounts[id]; index++) {
				data.writeUTF(stringValues[id][index]);
			}

			data.close();
			byte[] dataBytes = byteStream.toByteArray();
			byteStream.close();
			GameUtil.saveRecord(rmsId, dataBytes);
		} catch (IOException ignored) {
		}
	}

	// ====================================================================
    // 存档访问器 — 简短帮助方法
    // ====================================================================

	private static void setByte(int slot, int index, int value) { byteValues[slot][index] = (byte)value; }

	/** 读取存档指定槽位 Int 字段 */
	private static int getSaveInt(int index) { return intValues[RECORD_SAVEDATA][index]; }

	/** 设置存档指定槽位 Int 字段 */
	private static void setSaveInt(int index, int value) { intValues[RECORD_SAVEDATA][index] = value; }

	/** 读取存档指定槽位 Byte 字段 */
	private static byte getSaveByte(int index) { return byteValues[RECORD_SAVEDATA][index]; }

	/** 设置存档指定槽位 Byte 字段 */
	private static void setSaveByte(int index, int value) { byteValues[RECORD_SAVEDATA][index] = (byte)value; }

	/** 读取配置槽位 Int 字段 */
	public static int getConfigInt(int index) { return intValues[RECORD_PLAYER_INDEX][index]; }

	/** 设置配置槽位 Int 字段 */
	public static void setConfigInt(int index, int value) {  intValues[RECORD_PLAYER_INDEX][index] = value; }

	// ====================================================================
    // 输入处理 — 键盘/触屏事件转为位掩码
    // ====================================================================

	private static final int keyFlag(int key) {
		// Maps a key code to one bit of the input masks. Number, star and pound keys use the
		// Canvas constants. The other codes come in negative and positive pairs or groups that
		// share a bit, so each form of a key acts the same. Code -8 sets two bits, 0x4000000 and
		// 0x200000, so it answers checks for either. Unlisted codes give Integer.MIN_VALUE, the
		// sign bit, which still counts for masks such as -1 that include it.
		switch (key)
		{
            case	Canvas.KEY_NUM0		: return 0x1		    ;	// 0号键
            case	Canvas.KEY_NUM1		: return 0x2		    ;	// 1号键
            case	Canvas.KEY_NUM2		: return 0x4		    ;	// 2号键
            case	Canvas.KEY_NUM3		: return 0x8		    ;	// 3号键
            case	Canvas.KEY_NUM4		: return 0x10		    ;	// 4号键
            case	Canvas.KEY_NUM5		: return 0x20		    ;	// 5号键
            case	Canvas.KEY_NUM6		: return 0x40		    ;	// 6号键
            case	Canvas.KEY_NUM7		: return 0x80		    ;	// 7号键
            case	Canvas.KEY_NUM8		: return 0x100		    ;	// 8号键
            case	Canvas.KEY_NUM9		: return 0x200		    ;	// 9号键
            case	Canvas.KEY_STAR		: return 0x800		    ;	// *号键
            case	Canvas.KEY_POUND	: return 0x400		    ;	// #号键
            case  -1	                :
            case   1	                : return 0x1000		    ;
            case  -2	                :
            case   6	                : return 0x2000		    ;
            case  -3	                :
            case   2	                : return 0x4000		    ;
            case  -4	                :
            case   5	                : return 0x8000		    ;
            case  -6	   	            :
            case -21	                :
            case  21	   	            : return 0x10000	    ;
            case  -7	                :
            case -22	                :
            case  22	                : return 0x20000	    ;
            case  -5		            :
            case -20	                :
            case  20	                : return 0x40000	    ;
            case -10	                :
            case  10	                : return 0x80000	    ;
            case -11	                : return 0x100000	    ;
            case -50	                : return 0x400000	    ;
            case -23	                :
            case  23	                : return 0x800000	    ;
            case -12	                : return 0x1000000	    ;
            case -30	                :
            case  -9	                : return 0x2000000	    ;
            case -31	                : return 0x4000000	    ;
            case  -8	                : return 0x4200000	    ;
	    }
		return Integer.MIN_VALUE;
	}

	/**
	 * keysDown keeps this bit until keyReleased clears it, so a held key stays visible to isHeld
	 * across frames.
	 */
	public final void keyPressed(int key) {
		key = keyFlag(key);
		synchronized (GameCanvas.class) {
			keysPressed |= key;
		}
		keysDown |= key;
	}

	/**
	 * Clears only this key's bit from keysDown, leaving other held keys set.
	 */
	public final void keyReleased(int key) {
		key = keyFlag(key);
		keysReleased |= key;
		keysDown &= ~key;
	}

	/**
	 * A touch is treated as key bit 0x8000000 (134217728). That is above every bit keyFlag returns
	 * except the sign bit, so screens test touches with the same masks as keys.
	 */
	public final void pointerPressed(int x, int y) {
		synchronized (GameCanvas.class) {
			keysPressed |= 134217728;
		}
		keysDown |= 134217728;
		pointerDragged = false;
		pointerX = x;
		pointerY = y;
	}

	public final void pointerReleased(int x, int y) {
		keysReleased |= 134217728;
		// -134217729 equals ~134217728, so this clears only the pointer bit.
		keysDown &= -134217729;
		pointerDragged = false;
		pointerX = x;
		pointerY = y;
	}
	
	/**
	 * A drag moves the stored point but sets no press bit, so pointerInRect ignores drags.
	 */
	public final void pointerDragged(int x, int y) {
		pointerDragged = true;
		pointerX = x;
		pointerY = y;
	}
	
	/**
	 * Called once per frame. Edge bits are copied into pressedNow and then cleared, so a press is
	 * seen in exactly one frame, while keysDown keeps held keys until they are released.
	 * keysReleased is cleared but never copied. A press comes on the host's event thread, so it is
	 * taken under the same lock as the copy and the clearing, or it could fall between the two.
	 */
	private static final synchronized void latchInput() {
		pressedNow = keysPressed;
		heldNow = keysDown;
		pointerXNow = pointerX;
		pointerYNow = pointerY;
		keysPressed = 0;
		keysReleased = 0;
	}

	/**
	 * Drops every pending and latched input bit, while keeping the stored pointer point. It runs
	 * during loading and transitions and after resuming, so input from those periods never reaches
	 * a screen.
	 */
	public static final void clearInput() {
		keysPressed = 0;
		keysDown = 0;
		keysReleased = 0;
		pointerDragged = false;
		pressedNow = 0;
		heldNow = 0;
	}

	/**
	 * A mask may hold several bits and the test passes if any is set; isPressed(-1) is true for
	 * any press this frame.
	 */
	public static final boolean isPressed(int flag) {
		return (pressedNow & flag) != 0;
	}

	public static final boolean isHeld(int flag) {
		return (heldNow & flag) != 0;
	}

	/**
	 * Also true for a key pressed and released before this frame latched, since the press edge
	 * survives in pressedNow after keysDown lost the bit.
	 */
	public static final boolean isPressedOrHeld(int flag) {
		return ((pressedNow | heldNow) & flag) != 0;
	}

	// ---- Touch regions ----
	public static final boolean pointerInRect(int rx, int ry, int rw, int rh) {
		// Only a touch that began this frame counts, tested with GameUtil.inRect on the latched
		// point.
		if (isPressed(134217728) && GameUtil.inRect(pointerXNow, pointerYNow, rx, ry, rw, rh)) {
			return true;
		}
		return false;
	}

	// ====================================================================
    // Resource loading
    // ====================================================================

	/** Initial load: texts, save data, configs. Only effective on first run. */
	private static void loadResources() {
		// Runs on the main-loop thread when the first non-splash screen is built.
		if (!firstRun) return;

        // Load text strings
		GameUtil.loadPack("/txt.pak", 0, 0, 0);
		GameUtil.openPack("/txt.pak");
		// texts[2] must exist, since its length sizes the title animation.
		texts = GameUtil.split(GameUtil.readString(5), '\n');

        // Build loading title offsets
		titleOffsets = new int[texts[2].length()][2];
		// Every character starts at the same point. The title is right-aligned 10 pixels inside
		// the view, counting each character as wide as one wide glyph, and its top sits one font
		// height plus 10 pixels above the bottom; drawLoading then spreads the characters out.
		for (int i = 0; i < texts[2].length(); i++) {
			titleOffsets[i][0] = (offsetX + viewWidth - GameUtil.stringWidth("操") * texts[2].length()) - 10;
			titleOffsets[i][1] = (offsetY + viewHeight - GameUtil.fontHeight) - 10;
		}

		GameUtil.closePack();

		sprites = null;

		// startLoading starts the progress thread, which keeps repainting while this method blocks
		// the main loop with pack loading. Each step below raises GameUtil.loadProgress so the bar
		// advances.
		startLoading();
		GameUtil.loadProgress += 2;

		if (!loadSlot(RECORD_SAVEDATA)) {
			resetSlot(RECORD_SAVEDATA);
		}
		// Save int 0 counts how often this first-run load happens. Shifting byte 0 by 8, passing
		// it through clamp(…, 8, 11) and shifting back keeps the volume level in 0..3 when clamp
		// bounds its argument, matching the four volume commands. The result is saved at once.
		setSaveInt(0, getSaveInt(0) + 1);
		setSaveByte(0, GameUtil.clamp(8 + getSaveByte(0), 8, 11) - 8);

		saveSlot(RECORD_SAVEDATA);
		GameUtil.loadProgress += 2;

        // Pre-load resources
		GameUtil.loadPack("/sound.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/config.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/gameconfig", 1, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/cover.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/img.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/logo.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/playing.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/sound.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/statusBar.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/txtImg.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);
		GameUtil.loadPack("/sound.pak", 0, GameUtil.loadProgress, GameUtil.loadProgress + 5);

        // Load sounds
		GameUtil.openPack("/sound.pak");
		// Sounds 0 to 2 load from the open sound pack, adding 6 to progress each. The volume is
		// then set to level * 100 / 3, so levels 0 to 3 give 0, 33, 66 and 100.
		for (int i = 0; i < 3; i++) {
            GameUtil.loadProgress += 6; // advance load progress
			Sound.load(i, 1);
		}
        // 应用保存的音量
		Sound.setVolume(getSaveByte(0) * 100 / 3);

		GameUtil.closePack();

        // Panel renderer used by the menu
		bubbles = new BubbleRenderer();
	}

	/**
	 * maxWidth and maxHeight only grow, so the letterbox follows the largest size seen. The view
	 * is that size capped at 240 by 320 and centred; a 360 by 640 screen gives a 240 by 320 view
	 * at offset 60, 160.
	 */
	public final synchronized void sizeChanged(int w, int h) {
		maxWidth = Math.max(maxWidth, w);
		maxHeight = Math.max(maxHeight, h);
		viewWidth = Math.min(maxWidth, 240);
		viewHeight = Math.min(maxHeight, 320);
		offsetX = (maxWidth - viewWidth) >> 1;
		offsetY = (maxHeight - viewHeight) >> 1;
	}

    /** 游戏暂停/恢复 */
	public static final void setPaused(boolean flag) {
		// Resuming clears input so keys pressed while paused are not replayed into the game.
		if (paused == flag) {
            return;
        } else {
            if (!flag) {
                clearInput();
            }
            paused = flag;
        }
    }

    /** 填充全屏（考虑 view 偏移） */
	public static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
	}

	public static final void clipToView(Graphics g) {
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);
	}

	// ====================================================================
    // 主游戏循环 — 输入 → 更新 → 渲染
    // ====================================================================

	public final void update() {
        // 将本 canvas 设为 display 的 current
		Display.getDisplay(GameUtil.midlet).setCurrent(this);
		// The size is taken once here; later changes arrive through the host's sizeChanged
		// callback.
		sizeChanged(getWidth(), getHeight());

		// Runs the game on the calling thread and returns only once quit is set or an exception
		// leaves the loop.
		try {
            // 主循环：直到 quit=true
			while (!quit) {
				long frameStart = System.currentTimeMillis();

                // 转场/加载期间清空输入
				if (transition != 0 || loading) {
					clearInput();
				} else {
					latchInput();
				}

                // ---- 场景切换处理 ----
                if (transition != 2 && !loading) {
                    // A queued screen is built only after fade-out is over (transition no longer
                    // 2) and loading has ended, so the swap happens under a fully covered view.
                    // The old screen's cached data, menu sprites and widgets are dropped first.
                    if (nextScreen >= 0) {
                        // 卸载当前场景资源
                        GameUtil.clearCache();
                        unloadSprites();
                        // 切换场景实例
                        screen = null;
                        GameUtil.setFontSize(8);
                        frameDelay = 66;
                        // The splash screen is built without loadResources. Any other screen calls
                        // it, which loads only on the first run, and then firstRun is cleared
                        // below.
                        if (nextScreen != 1) {
                            loadResources();
                        }
                        // phase is -1 while the new screen is built; the pendingPhase step below
                        // sets the real phase.
                        phase = -1;
                        switch (nextScreen) {
                            case 1:
                                screen = new SplashScreen();
                                break;
                            case 2:
                                screen = new PlayScreen();
                                break;
                            case 6:
                                screen = new GameScreen();
                                break;
                            case 12:
                                screen = new PlayScreen2();
                                break;
                            default:
                                // Any other id, such as 0 from menu command 0x2, ends the loop,
                                // which then releases the sound.
                                quit = true;
                                startTransition(2);
                                continue;
                        }
                        if (nextScreen != 1) {
                            firstRun = false;
                        }
                        nextScreen = -1;
                    }
                    // 处理 pending phase（用于场景内阶段切换）
                    if (pendingPhase >= 0) {
                        // Both a screen switch and setPendingPhase end here: the phase is applied
                        // and enterState called before this frame's update.
                        phase = pendingPhase;
                        pendingPhase = -1;
                        screen.enterState();
                    }
                    // 更新当前场景
                    screen.update();
                }

				// 重绘并刷新
				repaint();
				// serviceRepaints waits for paint, so the fade step and loading flag that paint
				// changes are current before the next frame starts.
				serviceRepaints();

				GameUtil.frameCount++;

				// 帧率控制：睡眠补齐剩余时间
				long elapsed;
				// Sleeps the rest of frameDelay: a frame that took 20 ms of 66 sleeps 46 ms, while
				// a slow frame only yields.
				if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				} else {
					Thread.yield();
				}
			}
			// Reached only when quit ends the loop normally.
			Sound.release();
		} catch (Exception ignored) {
		}
	}

	// ====================================================================
    // Transition system
    // ====================================================================

	/** Starts a fade-out transition. */
    private static void beginTransition() {
        startTransition(2);
    }

    // mode: 1 = 淡入, 2 = 淡出
    private static final void startTransition(int mode) {
		// With fadeType -1 no fade runs and transition stays 0, so a queued switch happens on the
		// next frame. Otherwise the fade restarts from step 0. With randomFade, a new effect comes
		// from GameUtil.random(0, 6), which indexes fadeSteps and must stay within its seven
		// entries.
		if (fadeType == -1) {
			transition = 0;
			return;
		}
		transition = mode;
		fadeStep = 0;
		if (randomFade) {
            fadeType = GameUtil.random(0, 6);
        }
		fadeTotal = fadeSteps[fadeType];
	}

    /**
     * Queues the screen with phase 0 and starts a fade-out; the main loop builds it when the
     * fade-out ends.
     */
    public static final void switchScreen(int index) {
        switchScreenSub(index, 0);
    }

    private static void queueScreen(int id, int phase) {
        nextScreen = id;
        pendingPhase = phase;
    }

	public static final void switchScreenSub(int id, int phase) {
        queueScreen(id, phase);
		beginTransition();
	}

	/** Set the phase for the current screen. */
	public static final void setPendingPhase(int p) {
		pendingPhase = p;
	}

	/**
	 * Only on the first run: resets progress, sets loading and starts run() on a new thread, then
	 * paints once so the loading screen shows before the caller blocks on its work.
	 */
	public static void startLoading() {
		if (!firstRun) return;

		GameUtil.loadProgress = 0;
		loadPercent = 0;
		loading = true;
		new Thread(instance).start();

        // Immediately paint the loading screen
		instance.repaint();
		instance.serviceRepaints();
	}

	private int titleTick = 0;

	/**
	 * The bar fill is centred and grows to viewWidth: at 50 percent on a 240-wide view it is 120
	 * pixels wide, starting 60 pixels in.
	 */
	private void drawLoading(Graphics g) {
        // Draw the loading screen with a progress bar
		GameUtil.fillRect(g, offsetX, offsetY, viewWidth, viewHeight, 0xff000000);
        // Progress bar frame
		GameUtil.drawRect(g,
                offsetX - 2, offsetY + (viewHeight >> 1) - 3,
                viewWidth + 4, 6, 1, 0xffffffff);
        // Progress bar fill
		int barWidth = viewWidth * loadPercent / 100;
		GameUtil.fillRect(g,
                offsetX + ((viewWidth - barWidth) >> 1),
                offsetY + (viewHeight >> 1) - 1,
                barWidth, 2, 0xffffffff);

        // Animated title text: the first character bobs, the rest follow it
        titleTick++;
        g.setColor(0xffffffff);
        // Going from the last character down, each character copies the position its left
        // neighbour had last frame, because that neighbour is updated later in the same pass.
        // Character i therefore trails character 0 by i frames, and the bob ripples along the
        // title.
        for (int i = titleOffsets.length - 1; i >= 0; --i) {
            if (i == 0) {
                // Character 0 moves up 2 pixels on two ticks of every four and down 2 on the other
                // two, so it swings within 4 pixels and returns.
                if (titleTick % 4 <= 1) {
                    titleOffsets[i][1] -= 2;
                } else {
                    titleOffsets[i][1] += 2;
                }
            } else {
                titleOffsets[i][0] = titleOffsets[i - 1][0] + GameUtil.stringWidth("操") + 2;
                titleOffsets[i][1] = titleOffsets[i - 1][1];
            }
            g.drawString(
                    texts[2].substring(i, i + 1),
                    titleOffsets[i][0], titleOffsets[i][1],
                    20
            );
        }
	}

	/**
	 * Eases loadPercent toward GameUtil.loadProgress by a quarter of the gap, at least 1, never
	 * passing it; from 0 toward 40 it shows 10, then 17, then 22. It stops once paint clears
	 * loading at 100, so loading ends only after loadProgress reaches 100.
	 */
	public final void run() {
		long startTime = System.currentTimeMillis();

        // Ease loadPercent toward the load progress
		while (loading) {
			loadPercent += Math.max(1, (GameUtil.loadProgress - loadPercent) >> 2);
			if (loadPercent > GameUtil.loadProgress) {
				loadPercent = GameUtil.loadProgress;
			}

			repaint();
			serviceRepaints();

			try {
				long diff = System.currentTimeMillis() - startTime;
                // Wait for the rest of the frame
				Thread.sleep(Math.max(1L, frameDelay - diff));
			} catch (InterruptedException e) {
			}

			startTime = System.currentTimeMillis();
		}
	}

	public final void render(Graphics g) {
	}

	// ============================================================
	public final void paint(Graphics g) {
		// When the screen is larger than the view, the margins are painted black with the clip
		// opened to the whole screen. margin is the top and bottom bar height; if only the width
		// differs it is 0 and only the side bars show.
		if (viewHeight < maxHeight || viewWidth < maxWidth) {
			g.setClip(0, 0, maxWidth, maxHeight);
			g.setColor(0xff000000);
			int margin = (maxHeight - viewHeight) >> 1;
            // Top/bottom bars
			g.fillRect(0, 0, maxWidth, margin);
			g.fillRect(0, margin + viewHeight, maxWidth, margin);
			if (viewWidth < maxWidth) {
				int sideMargin = (maxWidth - viewWidth) >> 1;
				g.fillRect(0, margin, sideMargin, viewHeight);
				g.fillRect(sideMargin + viewWidth, margin, sideMargin, viewHeight);
			}
		}

		clipToView(g);

		// The loading screen replaces all screen drawing; loading ends here, on the paint that
		// shows 100 percent.
		if (loading) {
			drawLoading(g);
			if (loadPercent >= 100) {
				loading = false;
			}
		} else {
			if (screen != null) {
				screen.render(g);
			}

			// Effects draw over the rendered screen. Each uses progress = fadeStep when fading out
			// and fadeTotal - fadeStep when fading in, so the fade-in retraces the fade-out in
			// reverse.
			if (transition != 0) {
				int remain;
				switch (fadeType) {
                    case 0: { // 方块缩放
                        // A grid of 16-pixel cells whose centred squares grow to 16 pixels at full
                        // progress. Looping from viewWidth / 16 and viewHeight / 16 down to 0
                        // gives one extra column and row, covering partial cells at the edges.
                        int size = (16 * (transition == 2 ? fadeStep : (fadeTotal - fadeStep)) / fadeTotal);
                        int row = viewHeight / 16;
                        for (int y = row; y >= 0; --y) {
                            for (int x = viewWidth / 16; x >= 0; --x) {
                                GameUtil.fillRect(g,
                                        x * 16 + offsetX + ((16 - size) / 2),
                                        y * 16 + offsetY + ((16 - size) / 2),
                                        size, size, fadeColor);
                            }
                        }
                        break;
                    }
                    case 1: // 上下对称
                        // Bars from the top and bottom each reach (viewHeight + 1) / 2 at full
                        // progress and meet in the middle; for 320 and fadeTotal 10 they are 80
                        // pixels at step 5.
                        int height = (viewHeight + 1)
                                * (transition == 2 ? fadeStep : (fadeTotal - fadeStep))
                                / (fadeTotal << 1);
                        GameUtil.fillRect(g, offsetX, offsetY, viewWidth, height, fadeColor);
                        GameUtil.fillRect(g, offsetX, offsetY + viewHeight - height, viewWidth, height, fadeColor);
                        break;

                    case 2: // 左右对称
                        // Same as effect 1, with bars coming from the left and right edges.
                        remain = (viewWidth + 1)
                                * (transition == 2 ? fadeStep : (fadeTotal - fadeStep))
                                / (fadeTotal << 1);
                        GameUtil.fillRect(g, offsetX, offsetY, remain, viewHeight, fadeColor);
                        GameUtil.fillRect(g, offsetX + viewWidth - remain, offsetY, remain, viewHeight, fadeColor);
                        break;

                    case 3: // 全屏透明度
                        // A fill over the whole view whose alpha rises to 255; with fadeTotal 8,
                        // step 4 gives alpha 127.
                        remain = 255
                                * (transition == 2 ? fadeStep : (fadeTotal - fadeStep))
                                / fadeTotal;
                        GameUtil.fillRect(g, offsetX, offsetY, viewWidth, viewHeight, (remain << 24) | (fadeColor & 0x00ffffff));
                        break;

                    case 4: // 椭圆展开
                        int wRadius, hRadius;
                        // Width and height grow to 1.5 times the view, which is enough for an
                        // ellipse centred on the view to cover its corners.
                        if (transition == 1) {
                            wRadius = (viewWidth * 3 * (fadeTotal - fadeStep)) / (fadeTotal << 1);
                            hRadius = (viewHeight * 3 * (fadeTotal - fadeStep)) / (fadeTotal << 1);
                        } else {
                            wRadius = (viewWidth * 3 * fadeStep) / (fadeTotal << 1);
                            hRadius = (viewHeight * 3 * fadeStep) / (fadeTotal << 1);
                        }
                        g.setColor(fadeColor);
                        g.fillArc((offsetX + ((viewWidth - wRadius) >> 1)),
                                (offsetY + ((viewHeight - hRadius) >> 1)),
                                wRadius, hRadius,
                                0, 360);
                        break;

                    case 5: { // 水平百叶窗
                        // The view is cut into strips remain pixels tall, plus one strip when the
                        // division leaves a remainder. Strip i starts to grow only once fadeStep
                        // passes i, so the strips close one after another down the view.
                        int numStrips = 10;
                        remain = viewHeight / numStrips;
                        if (remain * numStrips < viewHeight) {
                            numStrips++;
                        }
                        for (int i = 0; i <= numStrips; ++i) {
                            int stripHeight = (remain * (fadeStep - i)) / (fadeTotal - numStrips);
                            if (transition == 1) {
                                GameUtil.fillRect(g, offsetX, (offsetY + stripHeight) + remain * i, viewWidth, remain - stripHeight, fadeColor);
                            } else {
                                GameUtil.fillRect(g, offsetX, offsetY + remain * i, viewWidth, stripHeight, fadeColor);
                            }
                        }
                        break;
                    }

                    case 6: { // 垂直百叶窗
                        // Same as effect 5 turned sideways, with strips across the width.
                        int numStrips = 10;
                        remain = viewWidth / numStrips;
                        if (remain * numStrips < viewWidth) {
                            numStrips++;
                        }
                        for (int i = 0; i <= numStrips; ++i) {
                            int stripWidth = (remain * (fadeStep - i)) / (fadeTotal - numStrips);
                            if (transition == 1) {
                                GameUtil.fillRect(g, offsetX + stripWidth + remain * i, offsetY, remain - stripWidth, viewHeight, fadeColor);
                            } else {
                                GameUtil.fillRect(g, offsetX + remain * i, offsetY, stripWidth, viewHeight, fadeColor);
                            }
                        }
                        break;
                    }

                    // A fadeType with no effect ends the transition at once.
                    default:
                        transition = 0;
                        break;
				}

				// A finished fade-out chains straight into a fade-in, possibly with another random
				// effect; a finished fade-in clears transition. Steps advance once per paint,
				// capped at fadeTotal.
				if (fadeStep >= fadeTotal) {
					if (transition == 2) {
						startTransition(1);
					} else {
						transition = 0;
					}
				} else {
					fadeStep += fadeSpeed;
					if (fadeStep > fadeTotal) {
						fadeStep = fadeTotal;
					}
				}
			}
		}
	}

	/**
	 * Hiding stops sound and pauses. showNotify only clears input and sets
	 * GameScreen.pendingEvents to -1, leaving paused unchanged.
	 */
	public final void hideNotify() {
        Sound.stop();
		setPaused(true);
	}

	public final void showNotify() {
		GameScreen.pendingEvents = -1;
        clearInput();
	}

	// ============================================================
	public static void loadStage(int path, int startProgress, int endProgress) {
		// Loads the menu whose top path is path. When endProgress is above startProgress it
		// reports 5, 30 and 30 percent of the range and then exactly endProgress; on the first
		// run, a 0 to 100 call passes 5, 35 and 65 before 100. A start of 0 also starts the
		// loading screen on the first run.
		int progressRange;
		boolean trackProgress;
		if (trackProgress = (progressRange = endProgress - startProgress) > 0) {
			if (startProgress == 0) {
                startLoading();
            }
			GameUtil.loadProgress += 5 * progressRange / 100;
		}

		centerX = offsetX + (viewWidth >> 1);
		// requestedMenu 0 makes the next updateMenu build page 0 with its buttons.
		requestedMenu = 0;

		stage = (byte)path;
		curPath = stage;
		curIndex = 0;
		selPath = stage;
		selIndex = 0;
		if (trackProgress) {
            GameUtil.loadProgress += 30 * progressRange / 100;
        }

		sprites = new SpriteSet();
		GameUtil.openPack("/cover.pak");

		// Images 2 to 21 of cover.pak fill the menu sprite set; addButtons and drawMenu draw
		// frames 14, 15 and 17 to 19 of it.
		for (int i = 2; i <= 21; ++i) {
			sprites.add(GameUtil.loadImage(i));
		}

		GameUtil.closePack();

		if (trackProgress) {
			GameUtil.loadProgress += 30 * progressRange / 100;
		}

		// A fresh array leaves null every path that setupPaths does not fill, which is how the
		// submenu and back searches in updateMenu skip unused paths.
		paths = new byte[pathCodes.length][];
		setupPaths();

		if (trackProgress) {
			GameUtil.loadProgress = endProgress;
		}
	}
	
	/**
	 * Runs on every screen switch; drawMenu and addButtons need loadStage again afterwards.
	 */
	public static void unloadSprites() {
		sprites = null;
		paths = null;
		clearWidgets();
	}


    // ============================================================
    // Menu system
    // ============================================================

	/** Rebuild menu paths for the current stage and saved settings. */
	private static void setupPaths() {
		// Path 0 gets code 4 in front when config int 76 is above 0. Path 1 always holds the
		// current volume command and 0. Code 8 + level cycles the level: level 0 shows 8, whose
		// command sets level 1, and so on until 11 sets level 0.
		switch (stage) {
            case 0:
                paths[0] = (new byte[] { 0x3, 0x7, 0x5, 0x6, 0x2 });
                if (getConfigInt(76) > 0) {
                    paths[0] = GameUtil.resizeArray(paths[0], 0, 1);
                    paths[0][0] = 0x4;
                }
                break;

            case 2:
                paths[2] = (new byte[] { 0x0, 0x10, 0x7, 0x5, 0x6, 0x1 });
                break;
        }

        paths[1] = (new byte[] { (byte) (8 + getSaveByte(0)), 0 });
    }

	/**
	 * Runs a leaf command chosen in updateMenu. Codes 5 and 6 fade out and queue text page 1 or 2,
	 * built once updates resume after the fade-out. Code 2 queues screen 0, which ends the main
	 * loop, and 12 and 13 store 1 or 0 in save byte 1. Volume commands set the level and the Sound
	 * volume together and rebuild the paths so the shown entry follows; saving waits until the
	 * player backs out.
	 */
	private static void handleMenuCommand(int cmd) {
		switch (cmd) {
		case 0x7:
			break;

		case 0x2:
			switchScreen(0);
			break;

		case 0xc:
		case 0xd:
			setSaveByte(1, 13 - cmd);
			rebuild = true;
			setupPaths();
			break;

		case 0x5:
			beginTransition();
			requestedMenu = 1;
			break;

		case 0x6:
			beginTransition();
			requestedMenu = 2;
			break;

		case 0x8:
			setSaveByte(0, 1);
			Sound.setVolume(33);
			rebuild = true;
			setupPaths();
			break;

		case 0x9:
			setSaveByte(0, 2);
			Sound.setVolume(66);
			rebuild = true;
			setupPaths();
			break;

		case 0xa:
			setSaveByte(0, 3);
			Sound.setVolume(100);
			rebuild = true;
			setupPaths();
			break;

		case 0xb:
			setSaveByte(0, 0);
			Sound.setVolume(0);
			rebuild = true;
			setupPaths();
			break;
		}
	}

	private static void drawSprite(Graphics g, int frame, int centerX, int centerY) {
		sprites.draw(g, frame, centerX, centerY, 0, 0, 0, 3);
	}

	/**
	 * Both buttons take their size from frame 14 and sit in the view inset by one pixel. Their
	 * anchors equal Graphics LEFT | BOTTOM and RIGHT | BOTTOM.
	 */
	public static final void addButtons(boolean showL, boolean showR) {
		GameUtil.setFontSize(8);
		int w = sprites.getWidth(14);
		int h = sprites.getHeight(14);
		int areaX = offsetX+1;
		int areaY = offsetY+1;
		int areaW = viewWidth-2;
		int areaH = viewHeight-2;

		Widget widget;
		if (showL) {
			widget = new Widget(Widget.ALIGN_MIDDLE, sprites.images[14]);
			addPlacedWidget(widget, w, h, areaX, areaY, areaW, areaH, 4 | 32);
		}

		if (showR) {
			widget = new Widget(Widget.ALIGN_END, sprites.images[15]);
			addPlacedWidget(widget, w, h, areaX, areaY, areaW, areaH, 8 | 32);
		}

	}

	private static void addWidget(Widget widget) {
		int length = widgets.length;
		// Grows the array by one at its end and stores the widget there.
		widgets = Widget.insertWidgets(widgets, length, 1);
		widgets[length] = widget;
	}

	public static final void addPlacedWidget(Widget widget, int width, int height, int x, int y, int w, int h, int anchor) {
		widget.setSize(width, height);
		widget.setPosition(x, y, w, h, anchor);
		addWidget(widget);
	}

	public static final void clearWidgets() {
		widgets = new Widget[0];
	}

	private static boolean isWidgetActive(int index) {
		return isWidgetHit(widgets[index]);
	}

	private static boolean isWidgetHit(Widget widget) {
		return pointerInRect(widget.screenX, widget.screenY, widget.width, widget.height);
	}

	/**
	 * True when a widget whose anchor equals this value was touched this frame; updateMenu reads
	 * ALIGN_MIDDLE as confirm and ALIGN_END as back.
	 */
	public static final boolean hasWidgetAnchored(int anchor) {
		for (int index = widgets.length - 1; index >= 0; index--) {
			Widget widget;
			if ((widget = widgets[index]).anchor == anchor && isWidgetActive(index)) {
				return true;
			}
		}

		return false;
	}

	public static final void drawWidgets(Graphics g) {
		for (int index = widgets.length - 1; index >= 0; index--) {
			widgets[index].paint(g);
		}
	}

	/**
	 * Advances the menu one frame. It returns -1 normally, the command code when a leaf entry is
	 * confirmed, or -2 when the player backs out of the top path. Any press, including unlisted
	 * keys through the sign bit, plays sound 0.
	 */
	public static int updateMenu() {
		boolean hoverChanged;
		byte prevIndex = curIndex;

        byte result = -1;

		if (isPressed(-1)) {
			Sound.play(0);
		}

		// A queued page is built here, replacing the widgets and the bubble. The text pages size
		// their bubble from the single button added just before, so widgets[0] must exist.
		if (requestedMenu >= 0) {
			menuState = requestedMenu;
			requestedMenu = -1;
			bubble = null;
			clearWidgets();
			switch (menuState) {
                case 0:
                    addButtons(true, true);
                    break;
                case 1:
                    addButtons(false, true);
                    bubble = new SpeechBubble(0, viewWidth - 16, (viewHeight - 1) - widgets[0].height - 8, -1, -16777216, 0, 0);
                    bubble.textAlign = 17;

                    bubble.setText(GameUtil.decodeText(GameUtil.readPackEntry("/txt.pak", 3)));
                    break;
                case 2:
                    addButtons(false, true);
                    bubble = new SpeechBubble(2, viewWidth - 16, (viewHeight - 1) - widgets[0].height - 8, -1, -16777216, 0, 0);
                    bubble.setText(password);
                    bubble.textAlign = 3;
                    break;
            }
		}

		int step;

		switch (menuState) {
            case 0:
                labelOffset = 57 + (MathUtil.sin(GameUtil.frameCount << 9) >> 4);
                // 0x20000 triggers the back branch. 0x50020 joins bits 0x40000 and 0x10000 with
                // KEY_NUM5's 0x20; 0x8040 joins 0x8000 with KEY_NUM6's 0x40; 0x4010 joins 0x4000
                // with KEY_NUM4's 0x10. Confirming an entry whose code is 0 falls into the back
                // branch, which is how the 0 in path 1 returns.
                boolean navRight = !isPressed(0x20000) && !hasWidgetAnchored(Widget.ALIGN_END);
                boolean confirm = isPressed(0x50020) || hasWidgetAnchored(Widget.ALIGN_MIDDLE);
                if (navRight && (paths[curPath][curIndex] != 0 || (!confirm))) {
                    if (confirm) {
                        byte target = paths[curPath][curIndex];
                        boolean opened = false;

                        byte searchIndex = 0;
                        // Confirm looks for a loaded path whose pathCodes entry equals the code.
                        // If one is found, that path opens at entry 0; otherwise the code is
                        // returned and run as a command.
                        while (searchIndex < pathCodes.length) {
                            if (target == pathCodes[searchIndex]
                                    && paths[searchIndex] != null) {
                                // 进入子菜单
                                curPath = searchIndex;
                                curIndex = 0;
                                opened = true;
                                break;
                            }
                            ++searchIndex;
                        }

                        if (!opened) {
                            result = target;
                            handleMenuCommand(result);
                        }
                    } else if (isPressed(0x8040)
                            || pointerInRect((centerX + labelOffset) - 5, centerY - 5, 10, 10)) {
                        step = 1;
                        curIndex = (byte) (curIndex + step);
                    } else if (isPressed(0x4010)
                            || pointerInRect((centerX - labelOffset) - 5, centerY - 5, 10, 10)) {
                        // Moving left adds length - 1 and the modulo below wraps it: with 5
                        // entries, index 0 becomes 4, while moving right from 4 gives 5, which
                        // wraps to 0.
                        step = paths[curPath].length - 1;
                        curIndex = (byte) (curIndex + step);
                    }
                } else {
                    // 返回：保存改动的设置，回到上一级菜单或离开菜单
                    if (rebuild) {
                        // Backing out first saves slot 0, once, if a setting changed.
                        rebuild = false;
                        saveSlot(0);
                    }

                    // From a submenu, return to the first loaded path that holds this submenu's
                    // code; for path 1 that is entry 7 in the stage's path, since the other top
                    // path is null.
                    if (curPath != stage) {
                        boolean found = false;
                        byte pathIdx = 0;
                        while (pathIdx < paths.length && !found) {
                            if (paths[pathIdx] != null) {
                                byte swapIndex = 0;
                                while (swapIndex < paths[pathIdx].length) {
                                    if (paths[pathIdx][swapIndex] == pathCodes[curPath]) {
                                        curPath = pathIdx;
                                        curIndex = swapIndex;
                                        found = true;
                                        break;
                                    }
                                    ++swapIndex;
                                }
                            }
                            ++pathIdx;
                        }
                    } else {
                        result = -2;
                    }
                }

                // Only a changed index is wrapped, so a freshly opened path keeps index 0.
                hoverChanged = prevIndex != curIndex;
                if (hoverChanged) {
                    curIndex %= paths[curPath].length;
                }
                break;

            case 1:
            case 2:
                bubble.update();
                // On the text pages only back acts: it fades out and queues page 0, which is
                // rebuilt after the fade.
                hoverChanged = isPressed(0x20000) || hasWidgetAnchored(Widget.ALIGN_END);
                if (hoverChanged) {
                    beginTransition();
                    requestedMenu = 0;
                }
                break;
		}

		return result;
	}

	/**
	 * Page 0 draws its widgets and then the carousel. Pages 1 and 2 draw the panel, bubble and
	 * widgets and return without the carousel. Pages 3 and 4 draw the carousel alone, and any
	 * other page draws nothing.
	 */
	public static void drawMenu(Graphics g) {
		switch (menuState) {
            case 0:
                drawWidgets(g);
                break;
            case 2:
            case 1:
                bubbles.drawAligned(g, viewWidth, viewHeight, offsetX, offsetY, -9860679, 0x10 | 0x04);
                bubble.paint(g, offsetX + 8, offsetY + 4);
                drawWidgets(g);
            default:
                return;
            case 3:
            case 4:
				break;
		}

        // Frames 17 and 18 draw around the centre; the right copy of 17 passes 2 instead of 0 in
        // the argument before the anchor. The current entry's code is drawn as the centre frame,
        // and frame 19 sits at both arrow positions, matching the tap boxes in updateMenu.
        sprites.draw(g, 17, centerX - 43, centerY + 10, 0, 0, 0, 0x3);
        sprites.draw(g, 17, (centerX + 43), centerY + 10, 0, 0, 2, 0x3);

        sprites.draw(g, 18, centerX - 8, centerY + 12, 0, 0, 0, 0x3);
        sprites.draw(g, 18, centerX + 8, centerY + 12, 0, 0, 0, 0x3);

		drawSprite(g, paths[curPath][curIndex], centerX, centerY);

        sprites.draw(g, 19, centerX - labelOffset, centerY, 0, 0, 0, 0x3);
        sprites.draw(g, 19, centerX + labelOffset, centerY, 0, 0, 0, 0x3);
	}
}
