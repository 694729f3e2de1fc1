/*
 * Drives an animated screen chosen by GameCanvas.phase: a player sprite walks in, a marker and a
 * bottom bar slide through five frames, a menu runs, and a scrollable list of fifteen
 * config-backed entries can be bought or entered. The constructor loads images from three packs
 * and the map. update advances per-phase state and requests the next phase through
 * GameCanvas.setPendingPhase. render paints the shared scene and then the overlay for the current
 * phase. One counter, phase, drives the marker, bar and list-colour animations, and active decides
 * whether it counts up or down. enterState must run for phase 3 before update or render touch the
 * list, since it builds records and slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen implements Updatable, Config {

	// 游戏界面--------------------------------------------------------
	public static int areaX = GameCanvas.offsetX;
	public static int areaY = GameCanvas.offsetY;
	public static int areaWidth = GameCanvas.viewWidth;
	public static int areaHeight = GameCanvas.viewHeight;
	/**
	 * Resting y of the bottom bar (GameCanvas.centerY), 48 pixels above the bottom of the area;
	 * animateBar returns it here on frame 5.
	 */
	public static final int homeY = areaY + areaHeight - 25 - 23;
	public SpriteSet coverPack;
	public Sprite player;
	public TileMap board;
	public SpriteSet statusPack;
	public SpriteSet digitPack;
	public SpriteSet rankPack;
	public SpriteSet iconPack;
	public SpriteSet playingPack;
	/**
	 * Drawing table filled in the constructor: row 0 is the player's ground y, row 1 the marker
	 * travel, row 3 fill colours, row 5 the strip y, stripe y, stripe height and gap, and rows 7
	 * to 9 the image positions read by paintScene.
	 */
	public static int[][] layout;
	/**
	 * One entry per list row, fifteen in all; only its length is read, to bound selection,
	 * scrolling and painting.
	 */
	private int[] slots;
	private boolean active;
	/**
	 * Frame counter shared by the marker, bar and list animations; transitions reset it to 0 or 5,
	 * and it counts up while active is true and down while false.
	 */
	private int phase;
	/**
	 * 0 until layoutList has run in the list phase, then 1; render paints a white area while it is
	 * 0.
	 */
	private byte subPhase = 0;
	public int targetY = 0;
	/**
	 * y of row 0 of the list; it eases toward targetY each update.
	 */
	public int scrollY = 0;
	/**
	 * The scroll step is the remaining distance divided by this, clamped to 5..30 pixels.
	 */
	private int stepDiv = 2;
	private int visibleCount;
	/**
	 * Index of the highlighted list row, 0 to 14; being static, it keeps its value across new
	 * instances.
	 */
	public static int selected = 0;
	private int firstVisible;
	private int visibleRows;
	private int cellHeight;
	private int cellWidth;
	private int listHeight;
	private int listY;
	private int rowGap;
	private int listX;
	private int[][] slotLayout;
	/**
	 * Radius scale for the orbiting sprites; updateScenery swings it between 199 and 301.
	 */
	private int pulse = 300;
	/**
	 * Fixed-point angle that paintScene turns into a direction through MathUtil.cos and sin.
	 */
	private int blinkTimer = MathUtil.toFixed(45, 0);
	private boolean pulseUp;
	/**
	 * Four pairs of trailing arguments for coverPack.draw, so each ring is drawn four times.
	 */
	private int[][] markers = new int[][] {new int[] {0, 40}, new int[] {2, 36}, new int[] {1, 24}, new int[] {3, 20}};
	/**
	 * -99999 marks the marker as hidden; paintScene skips it then.
	 */
	private int markerY = -99999;
	private static int startX;
	/**
	 * Row 0 holds the cell fill colours and row 1 the inner box colours; after each selection
	 * change the highlight steps through the five entries, one per update, then holds the last.
	 */
	private int[][] palette = new int[][] {new int[] {-8006708, -6038887, -4005274, -2037453, -4096}, new int[] {-8010802, -6047076, -4017813, -2054087, -24824}};
	private int selectColor = palette[0][0];
	private int borderColor = palette[1][0];
	/**
	 * Fifteen rows read from config keys i, 15+i, 30+i, 45+i and 60+i into columns 0 to 4. Column
	 * 1 is the status: -1 can be bought, -2 cannot be entered, and any other value enters the
	 * entry.
	 */
	public int[][] records;

	/**
	 * Each openPack/closePack pair must wrap its loadImage calls, and load order fixes the index
	 * of each image in its SpriteSet, which the paint methods address by position.
	 */
	public PlayScreen() {
		this.active = true;
		GameUtil.openPack("/cover.pak");
		this.coverPack = new SpriteSet();
		for (int i = 22; i <= 30; i++)
			this.coverPack.add(GameUtil.loadImage(i));
		for (int i = 37; i <= 43; i++)
			this.coverPack.add(GameUtil.loadImage(i));
		GameUtil.closePack();
		// Sizes of cover images 0 to 3 build the offsets in layout row 9, so each piece is shifted
		// by the widths or heights of the pieces before it.
		int a0w = this.coverPack.images[0].getWidth();
		int a0h = this.coverPack.images[0].getHeight();
		int a1w = this.coverPack.images[1].getWidth();
		int a1h = this.coverPack.images[1].getHeight();
		int a2w = this.coverPack.images[2].getWidth();
		int a2h = this.coverPack.images[2].getHeight();
		int a3w = this.coverPack.images[3].getWidth();
		int a3h = this.coverPack.images[3].getHeight();
		this.layout = new int[][] {
			new int[] {areaHeight - 40 - 23},
			new int[] {134},
			new int[] {areaX + 107, areaY + areaHeight - 121},
			new int[] {-10040065, -16754762, -11434497},
			new int[] {-1269759, -3065088, -6017536, -1603840, -871897},
			new int[] {areaY + areaHeight - 67, areaY + areaHeight - 67 + 9, 3, 3},
			new int[] {
				areaX, areaY, areaWidth, areaHeight >> 2, -1603840,
				areaX, areaY + (areaHeight >> 2 << 1), areaWidth, areaHeight >> 4, -871897,
				areaX, areaY + (areaHeight >> 2 << 1) + (areaHeight >> 4) + (areaHeight >> 4 >> 1), areaWidth, areaHeight >> 4, -871897},
			new int[] {areaX + 0, areaY + areaHeight - 186, areaX + areaWidth * 60 / 100, areaY + areaHeight - 67, areaX + areaWidth, areaY + areaHeight - 176},
			new int[] {areaX + 0, areaY + areaHeight - 67, 0, 36, areaX + areaWidth, areaY + areaHeight - 21, 2, 40, areaX + areaWidth, areaY + 70, 3, 40},
			new int[] {
				0, 0, -a1h, 1, 0, 0, 2, a1w, 0, 3, a1w + a2w, 0,
				0, 0, -a1h, 1, 0, 0, 2, -a1w, 0, 3, -(a1w + a2w), 0,
				0, 0, 0, 1, 0, -a0h, 2, -a1w, -(a0h + a1h - a2h), 3, -(a1w + a2w), -(a0h + a1h - a3h)}};


		GameUtil.openPack("/statusBar.pak");
		this.statusPack = new SpriteSet();
		this.digitPack = new SpriteSet();
		this.rankPack = new SpriteSet();
		this.iconPack = new SpriteSet();
		for (int i = 1; i <= 8; i++)
			this.statusPack.add(GameUtil.loadImage(i));
		for (int i = 18; i <= 29; i++)
			this.digitPack.add(GameUtil.loadImage(i));
		for (int i = 30; i <= 32; i++)
			this.iconPack.add(GameUtil.loadImage(i));
		for (int i = 33; i <= 44; i++)
			this.rankPack.add(GameUtil.loadImage(i));
		GameUtil.closePack();

		GameUtil.openPack("/playing.pak");
		this.playingPack = new SpriteSet();
		this.playingPack.add(GameUtil.loadImage(19));
		GameUtil.closePack();
		this.slotLayout = new int[][] { new int[] {1,15,15},new int[] {2,15,14},new int[] {3,15,13},new int[] {5,15,12},new int[] {8,15,11},new int[] {10,15,10},new int[] {13,15,9}};
		this.board = new TileMap();
		// Loads map 0 while reporting through GameUtil.loadProgress; the player is a copy of
		// sprite 15, placed at the right edge on the ground line and given a negative velX so it
		// moves left.
		this.board.loadMap(0, GameUtil.loadProgress, 90);
		this.player = this.board.spriteTable[15].copy();
		this.player.setFinePosition(MathUtil.toFixed(GameCanvas.viewWidth, 0), MathUtil.toFixed(this.layout[0][0], 0));
		this.player.velX = -192;
		// When slot 1 cannot be loaded, it is reset to defaults and written, so the config reads
		// in enterState find data.
		if (!GameCanvas.loadSlot(1)) {
			GameCanvas.resetSlot(1);
			GameCanvas.saveSlot(1);
		}
		GameCanvas.loadStage(0, GameUtil.loadProgress, 100);
	}
	/**
	 * Prepares the phase just entered: phase 1 clears input, phase 2 puts the player back at
	 * startX with marker and bar at rest, and phase 3 reads the list records from config.
	 */
	public final void enterState() {
		switch (GameCanvas.phase) {
		case 1:
			GameCanvas.clearInput();
			break;
		case 2:
			GameCanvas.addButtons(true, true);
			this.phase = 0;
			this.active = true;
			this.player.state = 1;
			this.player.reset(startX, this.layout[0][0]);
			this.markerY = areaY + (PlayScreen2.rowUnit >> 1);
			GameCanvas.centerY = this.homeY;
			break;
		case 3:
			this.records = new int[15][7];
			for (int i = 0; i < 15; i++) {
				this.records[i][0] = GameCanvas.getConfigInt(0 + i);
				this.records[i][1] = GameCanvas.getConfigInt(15 + i);
				this.records[i][2] = GameCanvas.getConfigInt(30 + i);
				this.records[i][3] = GameCanvas.getConfigInt(45 + i);
				this.records[i][4] = GameCanvas.getConfigInt(60 + i);
			}
			formatCode(GameCanvas.texts[10], selected);
			this.slots = new int[15];
			for (int i = 0; i < this.slots.length; i++)
				this.slots[i] = 1 << i + 1;
			GameCanvas.addButtons(true, true);
			break;
		}
	}

	/**
	 * Phase 3 skips updateScenery, so the player and pulse stay frozen behind the list.
	 */
	public final void update() {
		if (GameCanvas.phase != 3) updateScenery();
		switch (GameCanvas.phase) {
		case 1:
			// A matching press starts phase 7, the bar slide-in, from frame 0.
			if (GameCanvas.isPressed(-1)) {
				GameCanvas.setPendingPhase(7);
				this.active = true;
				this.phase = 0;
			}
			break;
		case 3:
			switch (this.subPhase) {
			// The first frame of the list phase only computes the layout; input is handled from
			// the next frame.
			case 0:
				layoutList();
				this.phase = 0;
				this.active = true;
				this.subPhase = 1;
				break;
			case 1:
				// Confirm: an entry with status -1 is bought only if the balance at config 77
				// covers its price (balance 500 and price 300 store 200), which sets status 0 and
				// column 0 to 10. Any status other than -1 or -2 stores selected+1 at key 78 and
				// switches to screen 12. In every case the frame ends here.
				if ((GameCanvas.isPressed(65536)) || (GameCanvas.isPressed(262176)) || (GameCanvas.hasWidgetAnchored(Widget.ALIGN_MIDDLE))) {
					if (this.records[selected][1] == -1) {
						// not yet available: pay its price from the stored balance
						int balance = GameCanvas.getConfigInt(77);
						if (balance >= unlockPrices[selected]) {
							GameCanvas.setConfigInt(15 + selected, 0);
							GameCanvas.setConfigInt(77, balance - unlockPrices[selected]);
							GameCanvas.saveSlot(1);
							this.records[selected][0] = 10;
							this.records[selected][1] = 0;
						}
					} else if (this.records[selected][1] != -2) {
						GameCanvas.setConfigInt(78, selected + 1);
						GameCanvas.saveSlot(1);
						GameCanvas.switchScreen(12);
						GameUtil.loadProgress = 0;
						this.board = null;
					}
					return;
				}
				// Back starts phase 4 from frame 0 and puts the player back at startX; the
				// scrolling below still runs this frame.
				if ((GameCanvas.isPressed(131072)) || (GameCanvas.hasWidgetAnchored(Widget.ALIGN_END))) {
					GameCanvas.setPendingPhase(4);
					this.phase = 0;
					this.active = true;
					this.player.state = 1;
					this.player.reset(startX, this.layout[0][0]);
				}
				if (this.phase >= 0) {
					int cmd = (GameCanvas.isPressed(4100) ? -1 : 0) + (GameCanvas.isPressed(8448) ? 1 : 0);
					// Touching the 12-pixel strip just above or below the list overrides the keys
					// with a move up or down.
					if (GameCanvas.pointerInRect(this.listX, this.listY - 2 - 12, this.cellWidth, 12))
						cmd = -1;
					else if (GameCanvas.pointerInRect(this.listX, this.listY + this.listHeight + 2, this.cellWidth, 12))
						cmd = 1;
					// Selection is clamped to 0..14 rather than wrapping.
					if (cmd < 0) {
						selected -= 1;
						if (selected < 0) selected = 0;
					} else if (cmd > 0) {
						selected += 1;
						if (selected >= this.slots.length)
							selected = (this.slots.length - 1);
					}
					this.firstVisible = scrollOffset(this.slots.length, selected, this.visibleRows);
					// Any move restarts the five-step colour fade of the highlighted cell.
					if (cmd != 0) {
						this.selectColor = this.palette[0][0];
						this.borderColor = this.palette[1][0];
						this.phase = 0;
					}
					if (this.phase < this.palette[0].length) {
						this.selectColor = this.palette[0][this.phase];
						this.borderColor = this.palette[1][this.phase];
					} else {
						this.selectColor = this.palette[0][(this.palette[0].length - 1)];
						this.borderColor = this.palette[1][(this.palette[1].length - 1)];
					}
					// Centres the list and shifts it up by firstVisible rows; with viewHeight 320
					// and offsetY 0, listHeight is 280, cellHeight 37 and rowGap 23, so targetY =
					// 20 - firstVisible*60.
					this.targetY = (GameCanvas.offsetY + (GameCanvas.viewHeight - this.listHeight >> 1) - this.firstVisible * (this.cellHeight + this.rowGap));
					// Moves scrollY by half the remaining distance, clamped to 5..30 pixels, and
					// snaps once a step would reach the target; from 20 to -160 the first step is
					// 30.
					if (this.scrollY != this.targetY) {
						int sign = this.targetY - this.scrollY > 0 ? 1 : -1;
						int distance = Math.abs(this.targetY - this.scrollY);
						int step = GameUtil.clamp(distance / this.stepDiv, 5, 30);
						if (step >= distance) {
							this.scrollY = this.targetY;
						} else {
							int t = step * distance / distance;
							this.scrollY += t * sign;
						}
					}
				}
				this.phase += 1;
				break;
			}
			break;
		// When the marker returns 0 (frame 0, inactive), phase 3 follows; when it returns 1 (frame
		// 5, active), phase 2 follows.
		case 4:
			animateBar();
			byte b = animateMarker();
			if (b == 0) {
				GameCanvas.setPendingPhase(3);
			} else if (b == 1) {
				GameCanvas.setPendingPhase(2);
			}

			// Counting up plays the slide in; counting down plays it out.
			if (!this.active) this.phase -= 1;
			else this.phase += 1;
			break;
		case 2:
			// Menu results -2, 3 and 4 each start a reverse slide from frame 5, heading to phases
			// 7, 6 and 4.
			switch (GameCanvas.updateMenu()) {
				case -2:
					this.active = false;
					this.phase = 5;
					GameCanvas.setPendingPhase(7);
					return;
				case 3:
					this.active = false;
					this.phase = 5;
					GameCanvas.setPendingPhase(6);
					return;
				case 4:
					GameCanvas.setPendingPhase(4);
					this.active = false;
					this.phase = 5;
					return;
			}
			break;
		case 5:
			// Marker slide after the walk-in; reaching frame 5 while active leads to phase 1.
			b = animateMarker();
			if (b == 1) GameCanvas.setPendingPhase(1);

			if (!this.active) this.phase -= 1;
			else this.phase += 1;
			break;
		case 6:
			animateBar();
			b = animateMarker();
			// Once the reverse slide reaches frame 0, slot 1 is reset to defaults and saved before
			// switching to screen 12.
			if (b == 0) {
				GameCanvas.resetSlot(1);
				GameCanvas.saveSlot(1);
				GameCanvas.switchScreen(12);
				this.board = null;
			}

			if (!this.active) this.phase -= 1;
			else this.phase += 1;
			break;
		case 7:
			// Bar only: frame 0 while inactive leads to phase 1, and frame 5 while active leads to
			// phase 2.
			b = animateBar();
			if (b == 0)
				GameCanvas.setPendingPhase(1);
			else if (b == 1)
				GameCanvas.setPendingPhase(2);
			if (!this.active) this.phase -= 1;
			else this.phase += 1;
			break;
		}
	}

	// first row to show so that the selected row stays inside the visible window
	private static int scrollOffset(int count, int index, int window) {
		int offset = 0;
		// With 15 rows and a window of 5, indices 0 to 2 give 0, indices 12 to 14 give 10, and
		// index 7 gives 5, which keeps the selection in the middle row.
		if (index <= window >> 1) {
			offset = 0;
		} else if (index >= count - (window >> 1) + (window % 2 == 0 ? 0 : -1)) {
			offset = count - window;
		} else {
			offset = index - (window == 1 ? 0 : (window >> 1));
		}
		return offset;
	}

	/**
	 * Fits two to five rows of 37-pixel cells into the view height minus 40, and makes the list
	 * 5/6 of the view wide and centred horizontally.
	 */
	private void layoutList() {
		this.visibleRows = (GameCanvas.viewHeight - 40) / 40;
		this.visibleRows = GameUtil.clamp(this.visibleRows, 2, 5);
		this.firstVisible = scrollOffset(this.slots.length, selected, this.visibleRows);
		this.visibleCount = this.visibleRows;

		this.cellHeight = 37;
		this.cellWidth = GameCanvas.viewWidth * 5 / 6;
		this.listX = (GameCanvas.offsetX + (GameCanvas.viewWidth - this.cellWidth >> 1));

		// Rounds the list height down to a whole multiple of the row count.
		this.listHeight = (GameCanvas.viewHeight - 40) / this.visibleCount * this.visibleCount;

		this.listY = (areaY + (areaHeight - this.listHeight >> 1));
		int totalSpace = this.listHeight - this.visibleCount * this.cellHeight;
		// Spreads the height left over from the cells as equal gaps between rows; the divisor is
		// never below 1.
		this.rowGap = (totalSpace / (this.visibleCount - 1 <= 0 ? 1 : (this.visibleCount - 1)));
	}
	/**
	 * Maps the frame counter to markerY: frame 1 puts it layout[1][0] (134) pixels above the view,
	 * frames 2 to 4 lower it by quarters (99, 66, 33), and frame 5 rests it half a row unit below
	 * the top. It returns 0 at frame 0 while inactive, 1 at frame 5 while active, and 2 otherwise.
	 */
	private byte animateMarker() {
		if (this.phase == 0) {
			if (!this.active) return 0;
		} else if (this.phase == 1)
			this.markerY = GameCanvas.offsetY - this.layout[1][0];
		else if (this.phase == 2)
			this.markerY = GameCanvas.offsetY - this.layout[1][0] / 4 * 3;
		else if (this.phase == 3)
			this.markerY = GameCanvas.offsetY - this.layout[1][0] / 4 * 2;
		else if (this.phase == 4)
			this.markerY = GameCanvas.offsetY - this.layout[1][0] / 4 * 1;
		else if (this.phase == 5) {
			this.markerY = (GameCanvas.offsetY + (PlayScreen2.rowUnit >> 1));
			if (this.active) {
				return 1;
			}
		}
		return 2;
	}

	/**
	 * Same frame table for GameCanvas.centerY: 20 pixels below the area on frames 0 and 1, then 5,
	 * 10 and 15 above the bottom, and homeY on frame 5; the return codes follow animateMarker.
	 */
	private byte animateBar() {
		if (this.phase == 0) {
			GameCanvas.centerY = (areaY + areaHeight + 20);
			if (!this.active) return 0;
		} else if (this.phase == 1)
			GameCanvas.centerY = areaY + areaHeight + 20;
		else if (this.phase == 2)
			GameCanvas.centerY = areaY + areaHeight - 5;
		else if (this.phase == 3)
			GameCanvas.centerY = areaY + areaHeight - 10;
		else if (this.phase == 4)
			GameCanvas.centerY = areaY + areaHeight - 15;
		else if (this.phase == 5) {
			GameCanvas.centerY = this.homeY;
			if (this.active) {
				return 1;
			}
		}
		return 2;
	}

	/**
	 * Puts the number after the first character of code and then appends code's second character
	 * ("ab" with 3 gives "a3b"); substring throws if code is shorter than two characters.
	 */
	private static String formatCode(String code, int team) {
		String result = code.substring(0, 1);
		result += String.valueOf(team);
		result += code.substring(1, 2);
		return result;
	}


	/**
	 * Paints back to front: background, cover image 4, the layout row 9 pieces, the strips, the
	 * player, the three-part marker stacked by image heights, the bottom image outside the list
	 * phase, then the orbiting rings.
	 */
	private void paintScene(Graphics g) {
		GameUtil.fillRect(g, areaX, areaY, areaWidth, areaHeight, this.layout[3][0]);
		for (int i = 0; i < this.layout[7].length >> 1; i++) {
			GameUtil.drawImageInBox(g, this.coverPack.images[4], this.layout[7][(i << 1)], this.layout[7][((i << 1) + 1)], 0, 0, 0, 3);
		}
		// Row 9 holds twelve triples of image, dx and dy, and each run of four uses one four-value
		// group of row 8 as its base x, base y and last two draw arguments; i=6 draws image 2 at
		// group 1's base plus (-a1w, 0).
		for (int i = 0; i < this.layout[9].length / 3; i++) {
			GameUtil.drawImageInBox(g, this.coverPack.images[this.layout[9][(i * 3 + 0)]], this.layout[8][(i / 4 * 4 + 0)] + this.layout[9][(i * 3 + 1)], this.layout[8][(i / 4 * 4 + 1)] + this.layout[9][(i * 3 + 2)], 0, 0, this.layout[8][(i / 4 * 4 + 2)], this.layout[8][(i / 4 * 4 + 3)]);
		}
		// A 67-pixel band from layout[5][0], then three 3-pixel stripes spaced 6 pixels apart,
		// starting 9 pixels lower.
		GameUtil.fillRect(g, areaX, this.layout[5][0], areaWidth, 67, this.layout[3][1]);
		for (int i = 0; i < 3; i++) {
			GameUtil.fillRect(g, areaX, this.layout[5][1] + i * (this.layout[5][2] + this.layout[5][3]), areaWidth, this.layout[5][2], this.layout[3][2]);
		}
		this.player.paint(g, GameCanvas.offsetX, GameCanvas.offsetY);
		if (this.markerY != -99999) {
			GameUtil.drawImageInBox(g, this.coverPack.images[5], areaX + (areaWidth >> 1), this.markerY, 0, 0, 0, 17);
			GameUtil.drawImageInBox(g, this.coverPack.images[6], areaX + (areaWidth >> 1), this.markerY + this.coverPack.images[5].getHeight(), 0, 0, 0, 17);
			GameUtil.drawImageInBox(g, this.coverPack.images[7], areaX + (areaWidth >> 1), this.markerY + this.coverPack.images[5].getHeight() + this.coverPack.images[6].getHeight(), 0, 0, 0, 17);
		}
		if (GameCanvas.phase != 3) GameUtil.drawImageInBox(g, this.coverPack.images[8], areaX + (areaWidth >> 1), areaY + areaHeight, 0, 0, 0, 33);
		int cosA = MathUtil.cos(this.blinkTimer), sinA = MathUtil.sin(this.blinkTimer);
		for (int i = 0; i < this.slotLayout.length; i++) {
			int dy, radius, dx;
			// Ring radius is pulse times slotLayout[i][0]/[1] (1/15 up to 13/15), and [2] picks
			// the cover image; pulse 300 gives 260 for the outer ring before MathUtil.mul applies
			// the angle.
			radius = this.pulse * this.slotLayout[i][0] / this.slotLayout[i][1];
			dx = MathUtil.mul(radius, cosA);
			dy = MathUtil.mul(radius, sinA);
			for (int j = 0; j < this.markers.length; j++)
				this.coverPack.draw(g, this.slotLayout[i][2], GameCanvas.offsetX + dx, GameCanvas.offsetY + dy, 0, 0, this.markers[j][0], this.markers[j][1]);
		}
	}

	/**
	 * Swings pulse one step per frame, then, in player state 0, walks the player left and ends the
	 * walk once velX stops being negative.
	 */
	private void updateScenery() {
		if (this.pulseUp) {
			this.pulse -= 1;
			if (this.pulse < 200) this.pulseUp = false;
		} else {
			this.pulse += 1;
			if (this.pulse > 300) this.pulseUp = true;
		}
		switch (this.player.state) {
		case 0:
			// Past the threshold (two thirds of the width when wider than 240, otherwise half),
			// velX becomes 0 when the sprite fits inside the view, or else rises by
			// MathUtil.toFixed(0, 100) per frame.
			if (this.player.x < areaWidth * (areaWidth > 240 ? 2 : 1) / (areaWidth > 240 ? 3 : 2)) {
				this.player.velX = (this.player.x <= GameCanvas.viewWidth - this.player.animation.getWidth(0) ? 0 : this.player.velX + MathUtil.toFixed(0, 100));
			}

			if (this.player.velX < 0) {
				this.player.advance();
			} else {
				// The end point is kept in a static so that enterState and the back key can put the
				// player there again.
				startX = this.player.x;
				this.player.setAnimation(1);
				Sound.play(2);
				GameCanvas.setPendingPhase(5);
			}
			break;
		}
		this.player.animate();
	}

	/**
	 * Also paints one row above and one below the window, so rows scrolling in are drawn, all
	 * clipped to the list rectangle; each cell is divided into a 3x2 grid of boxes, each a third
	 * wide and half high.
	 */
	private void paintList(Graphics g, int minPhase) {
		int h = this.cellHeight;
		int x = this.listX;
		int first = this.firstVisible - 1 < 0 ? 0 : this.firstVisible - 1;
		int last = this.firstVisible + this.visibleCount + 1 > this.slots.length ? this.slots.length : this.firstVisible + this.visibleCount + 1;
		if (this.phase < minPhase + 0) return;
		g.setClip(GameCanvas.offsetX, this.listY, GameCanvas.viewWidth, this.listHeight);
		int w1 = this.cellWidth / 3 - 2;
		int hgap = this.cellHeight / 2 - 2;
		int xgap = w1 + 2, ygap = hgap + 2;
		for (int row = first; row < last; row++) {
			int status = this.records[row][1];
			// Row y is scrollY plus row*(cellHeight+rowGap), so the whole list moves with scrollY.
			int curRow = h * row + row * this.rowGap + this.scrollY;
			
			if (row == selected)
				GameUtil.drawRect(g, x + 1, curRow + 1, this.cellWidth, this.cellHeight, 1, -14456653);
			GameUtil.fillRect(g, x, curRow, this.cellWidth, this.cellHeight, row == selected ? this.selectColor : this.palette[0][0]);
			// Bar for column 0 out of 10, drawn empty when the status is negative.
			paintBar(g, this.statusPack.images[2], this.statusPack.images[3], status >= 0 ? this.records[row][0] : 0, 10, (x + this.cellWidth / 6) - (this.statusPack.images[2].getWidth() >> 1), curRow + (this.cellHeight >> 2) - (this.statusPack.images[2].getHeight() >> 1));
			// Status -1 draws the price layout; -2 keeps the number boxes but fills them with ';'
			// placeholders.
			if (status != -1) {
				GameUtil.fillRect(g, x + xgap * 1 + 1, curRow + 1, w1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
				GameUtil.drawImageInBox(g, this.iconPack.images[0], x + xgap * 1 + 1, curRow + 1, w1, hgap, 0, 6);
				GameUtil.drawDigitsInBox(g, this.digitPack, '0', 1, padNumber(status >= 0 ? status : -1, 5), x + xgap * 1 + 1, curRow + 1, w1, hgap, 10);
				GameUtil.fillRect(g, x + xgap * 2 + 1, curRow + 1, w1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
				GameUtil.drawImageInBox(g, this.iconPack.images[2], x + xgap * 2 + 1, curRow + 1, w1, hgap, 0, 6);
				int tmp = this.records[row][2];
				GameUtil.drawDigitsInBox(g, this.digitPack, '0', 1, padNumber(status >= 0 ? tmp : -1, 5), x + xgap * 2 + 1, curRow + 1, w1, hgap, 10);
				int t = status >= 0 ? this.records[row][3] : 0;
				// Five marks, the first t of them with image 5, taken from column 3.
				for (int z = 0; z < 5; z++) GameUtil.drawImageInBox(g, this.statusPack.images[(z < t ? 5 : 4)], x + xgap * 1 + 1 + z * 10, curRow + ygap * 1 + 1, w1, hgap, 0, 6);
				GameUtil.fillRect(g, x + xgap * 2 + 1, curRow + ygap * 1 + 1, w1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
				GameUtil.drawImageInBox(g, this.iconPack.images[1], x + xgap * 2 + 1, curRow + ygap * 1 + 1, w1, hgap, 0, 6);
				tmp = this.records[row][4];
				// Column 4 is shifted right by 4 and raised to at least 0 before formatting as a
				// time.
				GameUtil.drawDigitsInBox(g, this.digitPack, '0', 1, status < 0 ? ";;:;;" : GameScreen.formatTime(Math.max(0, tmp >> 4)), x + xgap * 2 + 1, curRow + ygap * 1 + 1, w1, hgap, 10);
			} else {
				GameUtil.fillRect(g, x + xgap * 1 + 1, curRow + 1, (w1 << 1) + 1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
				GameUtil.drawImageInBox(g, this.statusPack.images[6], x + xgap * 1 + 1, curRow + 1, (w1 << 1) + 1, hgap, 0, 3);
				GameUtil.fillRect(g, x + xgap * 1 + 1, curRow + ygap + 2, (w1 << 1) + 1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
				int tx = x + (this.cellWidth << 1) / 3;
				int ty = curRow + (this.cellHeight * 3 >> 2);
				GameUtil.drawImageInBox(g, this.statusPack.images[7], tx - 2, ty, 0, 0, 0, 10);
				GameUtil.drawDigitsInBox(g, this.digitPack, '0', 1, String.valueOf(unlockPrices[row]), tx + 2, ty, 0, 0, 6);
			}
			GameUtil.fillRect(g, x + xgap * 0 + 1, curRow + ygap * 1 + 1, w1, hgap, row == selected ? this.borderColor : this.palette[1][0]);
			String label;
			// One-based row number; two-digit values become "0" plus their last digit (12 gives
			// "02"), and 10 gives "0".
			if ((label = String.valueOf(row + 1)).length() > 1) label = "0" + (row + 1 == 10 ? "" : String.valueOf((row + 1) % 10));
			GameUtil.drawDigitsInBox(g, this.rankPack, '0', 1, ":" + label + ";", x + xgap * 0 + 1, curRow + ygap * 1 + 1, w1, hgap, 3);
		}
		// The clip goes back to the whole area for the arrows, which are hidden at the first and
		// last row and shift one pixel on two frames of every four.
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		if (selected > 0)
			GameUtil.drawImageInBox(g, this.playingPack.images[0], areaX + (areaWidth >> 1), this.listY - 12 + (GameUtil.frameCount % 4 <= 1 ? -1 : 0), 0, 0, 6, 3);
		if (selected < this.slots.length - 1)
			GameUtil.drawImageInBox(g, this.playingPack.images[0], areaX + (GameCanvas.viewWidth >> 1), this.listY + this.listHeight + 12 + (GameUtil.frameCount % 4 <= 1 ? 1 : 0), 0, 0, 5, 3);
	}

	/**
	 * Draws the background, then the fill from p = value*width/max to its right edge at x+p; a
	 * 40-pixel fill with value 3 of 10 gives p 12, so the right 28 pixels show.
	 */
	public static void paintBar(Graphics g, Image background, Image fill, int value, int max, int x, int y) {
		GameUtil.drawImageInBox(g, background, x, y, 0, 0, 0, 20);
		int w1 = fill.getWidth();
		int p = value * w1 / max;
		GameUtil.drawRegion(g, fill, p, 0, w1 - p, fill.getHeight(), x + p, y);
	}

	// negative values become a row of ';' placeholders, others are cut or zero-padded to maxLength digits
	public static String padNumber(int i, int maxLength) {
		String temp;
		if (i < 0) {
			temp = "";
			while (temp.length() < maxLength) temp += ";";
			return temp;
		}
		// 12 with maxLength 5 gives "00012"; 123456 keeps its first five digits, "12345".
		temp = String.valueOf(i);
		if (temp.length() > maxLength) {
			temp = temp.substring(0, maxLength);
		}
		while (temp.length() < maxLength) {
			temp = "0" + temp;
		}
		return temp;
	}

	/**
	 * Scene first, then the phase overlay: text shown on seven frames of every ten in phase 1, the
	 * menu in phases 2, 4, 6 and 7 when paths exist, and the list with widgets in phase 3 once its
	 * layout is done.
	 */
	public final void render(Graphics g) {
		paintScene(g);
		switch (GameCanvas.phase) {
			case 0:
			case 5:
				break;
			case 1:
				if (GameUtil.frameCount % 10 < 7) GameUtil.drawTextInBox(g, GameCanvas.texts[0], 0xFF000000, 0xFFFFFFFF, GameCanvas.offsetX, GameCanvas.offsetY + 20, GameCanvas.viewWidth, GameCanvas.viewHeight, 495, 3);
				break;
			case 2:
			case 4:
			case 6:
			case 7:
				if (GameCanvas.paths != null) GameCanvas.drawMenu(g);
				break;
			case 3:
				if (this.subPhase != 0) {
					paintList(g, 0);
					GameCanvas.drawWidgets(g);
				} else
					GameUtil.fillRect(g, areaX, areaY, areaWidth, areaHeight, 0xffffffff);
				break;
		}
	}
}
