/*
 * Runs one playable level: it loads the level's texts, images and tile map, spawns its sprites,
 * and then drives per-tick logic through update() and drawing through render(). Both switch on
 * GameCanvas.phase, which covers the level intro, normal play, tutorial and scripted scenes, game
 * over and the results screen. During play each tick reads keys, moves the player with
 * applyPhysics, steps each sprite group in world.spriteLists by type, and spawns map entries as
 * the view reaches them. Update and render share fields: pendingEvents flags HUD parts to repaint,
 * stateTimer and subState sequence the multi-step scenes, and player.extra holds the player's
 * counters. startLevel must finish before the first update or render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
		implements Updatable, Config {
	/**
	 * Copied from GameCanvas statics when the screen object is created. Every layout value below
	 * is derived from these four at that moment, so later changes to the canvas values are not
	 * seen here.
	 */
	public int originX = GameCanvas.offsetX;

	public int originY = GameCanvas.offsetY;

	public int width = GameCanvas.viewWidth;

	public int height = GameCanvas.viewHeight;

	/**
	 * One sixteenth of the height. In the game-over phase the first letter image rises this many
	 * pixels per tick, e.g. 20 px per tick on a 320 px tall screen.
	 */
	public int cellSize = height / 16;

	/**
	 * Handed to GameCanvas.centerY when the player opens stage 2 during play; it sits 48 px above
	 * the bottom of the screen area.
	 */
	public int hudTop = originY + height - 25 - 23;

	/**
	 * Twelve cells, which is three quarters of the height. drawResult passes it as the height of
	 * the top panel and sidePanelHeight takes the rest, so a height of 320 gives panels 240 and 80
	 * px tall.
	 */
	public int sidePanelWidth = cellSize * 12;

	public int sidePanelHeight = height - sidePanelWidth;

	/**
	 * Width the result strips slide out to from the right edge; a width of 240 gives 105 px.
	 */
	public int titleX = (width >> 1) - 15;

	/**
	 * Row height of the four result strips, a quarter of sidePanelWidth. panelHalf is the row
	 * height of the two bonus rows; 240 gives 60 and 120.
	 */
	public int panelQuarter = sidePanelWidth >> 2;

	public int panelHalf = sidePanelWidth >> 1;

	/**
	 * Half the width rounded down to a multiple of ten: 250 gives 125 and then 120. It is the
	 * length of the star-reward progress bar and of the path its sparks follow; innerX centres it.
	 */
	public int stepWidth = (width >> 1) / 10 * 10;

	public int innerX = originX + (width - stepWidth >> 1);

	/**
	 * Vertical centre line of the star-reward bar, 40% of the way down the screen.
	 */
	public int midY = originY + height * 4 / 10;

	/**
	 * The sprite spawned from the map entry of table id 0. Its extra array carries its counters:
	 * [0] is lowered by takeDamage, [4] is the clamped turn value, [9]-[12] hold the wind
	 * direction in degrees, the strength and the per-tick velocity, and [13] counts stars. [15]
	 * and [16] are the two totals saved to config 76 and 77, and [5]-[8] hold screen points from
	 * updateCameraOffsets.
	 */
	public Sprite player;

	/**
	 * The group-2 sprite with table id 2. updateGoal, the intro camera and addStars use it, and it
	 * stays hidden until the level's star requirement is met.
	 */
	private Sprite targetSprite;

	/**
	 * Static bit set kept across levels in config slot 79. Bit 1<<scriptIndex marks an item
	 * already handed out and 4096 hides the HUD ticker. Bit 1024, when chipFlags bit 1024 is
	 * clear, selects screen 12 after the results.
	 */
	public static int unlockFlags = 0;

	/**
	 * Static bit set from config slot 81. Bit 4 shows the chip icon, enables toggleChip and
	 * doubles thrust. Bit 8 lowers each hit by one, 0x20 adds extra spin damping, and 2048 freezes
	 * the turn value in extra[4] and feeds up/down input straight into spin.
	 */
	public static int chipFlags = 0;

	public TileMap world;

	/**
	 * Null between saveAndClear and restoreCamera; every drawing and update path reads it.
	 */
	public MapRenderer viewport;

	public EffectManager effects;

	public DialogPlayer messageBox;

	public BubbleRenderer panelRenderer;

	/**
	 * One-based level number read from config 78, so every levelData lookup uses level - 1. After
	 * the results it is raised but kept at 15 or below, the number of rows in levelData.
	 */
	private int level;

	/**
	 * Image groups filled in startLevel and indexed in load order. statusImages holds
	 * statusBar.pak images 0-6, where 3 and 4 are the bar parts and 5 and 6 the empty and filled
	 * star slot. spriteImages holds images 9-17, digitImages the twelve glyphs 18-29 drawn with
	 * base char '0', and buttonImages images 30-32.
	 */
	public SpriteSet statusImages;

	public SpriteSet digitImages;

	public SpriteSet buttonImages;

	public SpriteSet playingImagesA;

	public SpriteSet playingImagesB;

	public SpriteSet spriteImages;

	private SpeechBubble textBox;

	/**
	 * Lines of text resource 7. captions[textIndex] is the ticker text; the intro rewrites
	 * captions[0] to its first five characters followed by the wind description.
	 */
	public String[] captions;

	/**
	 * The first ten lines of text resource 9, shown when a type-3 sprite hands out item
	 * scriptIndex - 1.
	 */
	public String[] itemNames;

	/**
	 * Lines of text resource 8, used to build the intro info box and the wind description.
	 */
	public String[] infoLabels;

	/**
	 * Screen positions of the four game-over letter images 6-9. Entry 0 rises, and entries 1-3
	 * trail it to the right, each one image width plus 2 px further along.
	 */
	private static int[][] bubblePositions;

	private SpriteSet uiImages;

	/**
	 * Fifteen level rows; the comment above initTables gives the column meanings.
	 */
	private int[][] levelData;

	/**
	 * Half the view size in cells plus four, used as the radius of the window given to
	 * world.initGrid and queryArea. The margins add two more cells and bound despawnIfOutside, so
	 * a sprite survives a little beyond the area it was spawned in.
	 */
	private byte viewCellsX;

	private byte viewCellsY;

	private byte viewMarginX;

	private byte viewMarginY;

	/**
	 * Cell under the view centre, computed in spawnObjects; the despawn window is centred on it.
	 */
	private int playerCellX;

	private int playerCellY;

	/**
	 * Static bit set of HUD parts drawHud must repaint, each bit cleared once its part is drawn. 2
	 * is the background, 8 the bar from extra[0], 32 and 64 the two counters, 16 the star slots
	 * and 128 the timer; 256 marks the ticker as running. Setting it to -1 requests every part at
	 * once.
	 */
	public static int pendingEvents = 0;

	public int hudHeight = 44;

	/**
	 * Counts play ticks at 16 per displayed second: a five-minute level starts at 5*60<<4 = 4800,
	 * and the HUD shows timeLeft >> 4 seconds.
	 */
	public int timeLeft;

	/**
	 * Row 0 is the x,y of the wind base image. Rows 1-6 hold the image index, x, y and anchor of
	 * the strength bars, placed 10 px apart; drawHud draws only the first extra[10] of them.
	 */
	private int[][] barPositions;

	/**
	 * Eight rows, one per 45-degree wind direction (extra[9] / 45). Each holds the image index, x,
	 * y and transform of the direction icon, offset by the image size.
	 */
	private int[][] iconSlots;

	/**
	 * Pixel offsets around the player. updatePlayer rotates them each tick into projectedSpawns,
	 * and sparks are emitted at or pinned to those points.
	 */
	public static final int[][][] spawnPoints = {
			{
					{ -10, -4 }, { -10, 4 }
			}
	};

	public SpriteSet menuImages;

	/**
	 * Same shape as spawnPoints, with four ints per point: world x and y in pixels, distance from
	 * the player and angle. updatePlayer rewrites all of them every tick.
	 */
	public int[][][] projectedSpawns;

	/**
	 * Viewport centre remembered by saveAndClear, so that restoreCamera rebuilds the renderer at
	 * the same place.
	 */
	public int savedX;

	public int savedY;

	/**
	 * Start values read by initSprite: [0] goes into the player's extra[1], [3] into type 11's
	 * extra[0] and [2] into type 12's extra[0].
	 */
	private static final int[] defaultValues = {
			10, 0, 2, 3
	};

	/**
	 * Screen position of the star icon drawn by drawFete while it flies to the HUD.
	 */
	public int[] starPos = new int[2];

	/**
	 * Cycled by frame count as a drawImageInBox argument while the star waits, which makes it
	 * flicker.
	 */
	public static final byte[]
			flashOffsets;
	/**
	 * Ticker state. scrollX,scrollY is where the pre-rendered caption image is drawn and band* is
	 * the rectangle cleared behind it. textIndex, textWidth and textOffset select the caption and
	 * place it inside the image.
	 */
	private int scrollX = 0;

	private int scrollY = 0;

	private int bannerWidth = 0;

	private int bannerHeight = 0;

	private int bandX = 0;

	private int bandY = 0;

	private int bandW = 0;

	private int bandH = 0;

	private int textIndex = 0;

	private int textWidth = 0;

	private int textOffset = 0;

	/**
	 * Off-screen image, MAX_TEXT_WIDTH plus three quarters of the width wide and one font line
	 * high. updateBanner renders the caption into it through bannerGraphics.
	 */
	private Image bannerImage;

	private Graphics bannerGraphics;

	/**
	 * Tick counter shared by the intro, tutorial, game-over and result sequences; each step resets
	 * it to 0 when it moves on.
	 */
	private int stateTimer = 0;

	/**
	 * Ticker step. Step 0 prepares a new caption and jumps to 4, and higher values scroll it. The
	 * step advances only while fadingIn is true.
	 */
	private int bannerPhase = 0;

	private int starTimer = 0;

	private String infoText;

	/**
	 * Sub-step shared by several phases: 0-10 is the result screen, 20-23 the tutorial, 30-35 the
	 * star reward, 45-48 the level-7 scene and 99 idle.
	 */
	private int subState;

	/**
	 * True while the radar view is shown. The arrow keys then pan the camera, the timer stops, and
	 * targets and the player are not updated.
	 */
	private boolean mapMode;

	/**
	 * True while a star reward runs. It stops the timer and keeps other sprites from starting
	 * another reward.
	 */
	private boolean eventActive;

	public Sprite focusSprite;

	/**
	 * Sets the direction stateTimer moves in the game-over and result phases, and gates the ticker
	 * step. finishLevel, takeDamage and the time-out all set it true.
	 */
	public boolean fadingIn = true;

	/**
	 * Placement rows for menu widgets, indexed by widget id minus 7 (ids 7-12). Each row holds
	 * text width, font height, area x, y, w and h, and a value passed last to addPlacedWidget.
	 */
	private int[][] buttonRects;

	static {
		byte[] bytes = {
				0, 5, 1, 6
		};
		flashOffsets = bytes;
	}

	/**
	 * Sets font size 8 before startLevel, which sizes the banner image from GameUtil.fontHeight
	 * and measures captions.
	 */
	public GameScreen() {
		GameUtil.setFontSize(8);
		GameCanvas.setPaused(false);
		startLevel();
	}

	/**
	 * Drops the level's large references so that the System.gc call in startLevel can reclaim the
	 * previous level before new packs load.
	 */
	private void releaseResources() {
		bannerImage = null;
		focusSprite = null;
		viewport = null;
		player = null;
		targetSprite = null;
		effects = null;
		messageBox = null;
		buttonRects = null;
		barPositions = null;
		iconSlots = null;
		itemNames = null;
		levelData = null;
		panelRenderer = null;
		statusImages = null;
		buttonImages = null;
		playingImagesA = null;
		playingImagesB = null;
		world = null;
	}

	/**
	 * Derives the player's wind values from the level row. The direction index times 45 gives
	 * degrees in extra[9], and the cos and sin of degrees << 6 (64ths of a degree, 23040 per turn)
	 * times the strength give the per-tick drift. Level 4 has direction 3 and strength 1, so
	 * extra[9] is 135 and the angle passed is 8640.
	 */
	private void updatePlayerHeading() {
		player.extra[9] = levelData[level - 1][2] * 45;
		player.extra[10] = levelData[level - 1][3];
		player.extra[11] = MathUtil.cos(player.extra[9] << 6) * player.extra[10];
		player.extra[12] = MathUtil.sin(player.extra[9] << 6) * player.extra[10];
	}

	/**
	 * Order matters here. Images must load before initTables, which reads spriteImages sizes.
	 * initTables must run before spawnObjects, because the player's setup reads levelData and
	 * projectedSpawns. The player must exist before updatePlayerHeading and updateBanner.
	 * loadProgress rises from 5 to 100 as the parts load.
	 */
	private void startLevel() {
		releaseResources();
		System.gc();
		GameUtil.loadProgress = 5;
		GameCanvas.loadSlot(1);
		level = GameCanvas.getConfigInt(78);
		GameUtil.openPack("/txt.pak");
		captions = GameUtil.split(GameUtil.readString(7), '\n');
		infoLabels = GameUtil.split(GameUtil.readString(8), '\n');
		String[] lines = GameUtil.split(GameUtil.readString(9), '\n');
		// Grows the array one slot per line and copies the first ten lines of resource 9; a
		// resource with fewer than ten lines would throw.
		itemNames = new String[0];
		for (int i = 0; i < 10; i++) {
			itemNames = GameUtil.resizeArray(itemNames, itemNames.length, 1);
			itemNames[itemNames.length - 1] = lines[i];
		}
		GameUtil.closePack();
		GameUtil.openPack("/txtImg.pak");
		uiImages = new SpriteSet();
		for (int i = 0; i <= 16; i++)
			uiImages.add(GameUtil.loadImage(i));
		GameUtil.closePack();
		bannerWidth = Config.MAX_TEXT_WIDTH + width * 3 / 4;
		bannerHeight = GameUtil.fontHeight;
		scrollX = originX + width;
		scrollY = originY + (hudHeight >> 1) + 1;
		bannerImage = GameUtil.createImage(bannerWidth, bannerHeight);
		bannerGraphics = bannerImage.getGraphics();
		GameUtil.loadProgress = 10;
		GameUtil.openPack("/statusBar.pak");
		statusImages = new SpriteSet();
		for (int i = 0; i <= 6; i++)
			statusImages.add(GameUtil.loadImage(i));
		GameUtil.loadProgress = 20;
		spriteImages = new SpriteSet();
		for (int i = 9; i <= 17; i++)
			spriteImages.add(GameUtil.loadImage(i));
		GameUtil.loadProgress = 30;
		digitImages = new SpriteSet();
		for (int i = 18; i <= 29; i++)
			digitImages.add(GameUtil.loadImage(i));
		GameUtil.loadProgress = 40;
		buttonImages = new SpriteSet();
		for (int i = 30; i <= 32; i++)
			buttonImages.add(GameUtil.loadImage(i));
		GameUtil.closePack();
		playingImagesA = new SpriteSet();
		playingImagesB = new SpriteSet();
		GameUtil.openPack("/playing.pak");
		playingImagesA.add(GameUtil.loadImage(19));
		playingImagesA.add(GameUtil.loadImage(37));
		playingImagesA.add(GameUtil.loadImage(38));
		playingImagesB.add(GameUtil.loadImage(27));
		playingImagesB.add(GameUtil.loadImage(30));
		GameUtil.closePack();
		GameUtil.loadProgress = 50;
		world = new TileMap();
		messageBox = new DialogPlayer();
		panelRenderer = new BubbleRenderer();
		GameUtil.loadProgress = 80;
		unlockFlags = GameCanvas.getConfigInt(79);
		initTables();
		spawnObjects();
		effects = new EffectManager();
		effects.initStatusBar(2);
		updatePlayerHeading();
		GameCanvas.setPendingPhase(7);
		textIndex = 0;
		stateTimer = 0;
		bannerPhase = 0;
		// The forced call picks the first caption and marks the ticker running, unless bit 4096 of
		// unlockFlags hides it.
		updateBanner(true);
		GameUtil.loadProgress = 100;
	}

	private void spawnObjects() {
		// Each map entry is {table id, column, row, direction, script}. Walking backwards lets
		// resizeArray drop entry i without moving entries not yet visited. The player and group-2
		// sprites are created now and removed from the list; the rest stay and go to initGrid, and
		// spawnEntry creates them later when the view nears them.
		short[][] entries = world.loadMap(level, GameUtil.loadProgress, 90);
		int[] start = new int[3];
		for (int i = entries.length - 1; i >= 0; i--) {
			if (entries[i][0] == 0) {

				// Sprites start at their cell centre: with 16 px cells, column 3 gives 3*16 + 8 =
				// 56.
				start[0] = entries[i][1] * world.gridWidth + (world.gridWidth >> 1);
				start[1] = entries[i][2] * world.gridHeight + (world.gridHeight >> 1);
				start[2] = entries[i][3];
				player = world.spriteTable[0].copy();
				player.setPosition(start[0], start[1]);
				// Save data must be loaded before initSprite, which runs updatePlayer and so reads
				// chipFlags, extra[4] and the level row.
				loadSaveData();
				initSprite(player, start[2]);
				world.addSprite(3, player);
			} else if (2 == world.spriteTable[entries[i][0]].group) {
				Sprite target;
				(target = world.spriteTable[entries[i][0]].copy()).col = entries[i][1];
				target.row = entries[i][2];
				target.scriptIndex = (byte) entries[i][4];
				// Fine coordinates are pixels times 64. The shift applies to the whole sum, so the
				// cell centre in pixels is computed first.
				target.setFinePosition(target.col * world.gridWidth + (world.gridWidth >> 1) << 6,
						target.row * world.gridHeight + (world.gridHeight >> 1) << 6);
				initSprite(target, entries[i][3]);
				world.addSprite(2, target);
				// Only table id 2 becomes targetSprite. If several exist, the one earliest in the
				// list wins, because the list is walked from the end.
				if (2 == entries[i][0])
					targetSprite = target;
			} else {
				// Entries of other groups stay in the table for later spawning
				continue;
			}
			entries = GameUtil.resizeArray(entries, i, -1);
		}
		// The renderer is created only after spawning and is then centred on the player's start;
		// with no player entry, start stays at 0,0.
		viewport = world.createRenderer();
		viewport.shake = new int[4];
		setViewMode(viewport, (byte) 0);
		viewport.centerOn(start[0], start[1]);
		updateGridPosition();
		// Example: a 240x276 view with 16 px cells gives 120/16 + 4 = 11 and 138/16 + 4 = 12
		// cells. That makes a 23x25 grid window and despawn margins of 13 and 14.
		viewCellsX = (byte) ((viewport.width >> 1) / world.gridWidth + 4);
		viewCellsY = (byte) ((viewport.height >> 1) / world.gridHeight + 4);
		viewMarginX = (byte) (viewCellsX + 2);
		viewMarginY = (byte) (viewCellsY + 2);
		world.initGrid(entries, (viewCellsX << 1) + 1, (viewCellsY << 1) + 1);
		spawnEntries(world.queryArea(viewport.centerX(), viewport.centerY(), viewCellsX, viewCellsY));
	}

	private void updateGridPosition() {
		// Converts the view centre from map pixels to a cell index for the despawn window.
		playerCellX = (viewport.scrollX + (viewport.width >> 1)) / world.gridWidth;
		playerCellY = (viewport.scrollY + (viewport.height >> 1)) / world.gridHeight;
	}

	private void drawHud(Graphics graphics) {
		// Top HUD background
		if (GameUtil.hasFlag(pendingEvents, 2)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 2);
			GameUtil.fillRect(graphics, originX, originY, width, hudHeight, -39424);
			GameUtil.drawRect(graphics, originX, originY, width, hudHeight, 1, -4306688);
		}
		// Lives
		if (GameUtil.hasFlag(pendingEvents, 8)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 8);
			// The y centres the bar image in the upper half of the HUD and then lifts it 2 px.
			PlayScreen.paintBar(graphics, statusImages.images[3], statusImages.images[4], player.extra[0],
					player.extra[1], originX + 2 + 2,
					originY + ((hudHeight >> 1) - statusImages.images[3].getHeight() >> 1) - 2);
		}
		// Score
		if (GameUtil.hasFlag(pendingEvents, 32)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 32);
			GameUtil.fillRect(graphics, originX + (width / 4 * 1 + 1), originY + 1,
					width * 1 / 4 - 2, (hudHeight >> 1) - 3, -27136);
			String text1 = PlayScreen.padNumber(player.extra[15], 5);
			GameUtil.drawDigitsInBox(graphics, digitImages, '0', 1, text1,
					originX + (width / 4 * 2 + 1) - 2 - 5 * (digitImages.images[0].getWidth() + 1) - 2,
					originY + ((hudHeight >> 1) - digitImages.images[0].getHeight() >> 1), 0, 0, 20);
			GameUtil.drawImageInBox(graphics, buttonImages.images[0],
					originX + (width / 4 * 1 + 1) + 2, originY, width / 4, hudHeight >> 1,
					0, 6);
		}
		// Coins
		if (GameUtil.hasFlag(pendingEvents, 64)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 64);
			GameUtil.fillRect(graphics, originX + (width * 2 / 4 + 1), originY + 1,
					width * 1 / 4 - 2, (hudHeight >> 1) - 3, -27136);
			String text2 = PlayScreen.padNumber(player.extra[16], 5);
			GameUtil.drawDigitsInBox(graphics, digitImages, '0', 1, text2,
					originX + (width / 4 * 2 + 1),
					originY, width / 4 - 4 - 1, hudHeight >> 1, 10);
			GameUtil.drawImageInBox(graphics, buttonImages.images[2],
					originX + (width / 4 * 2 + 1) + 2, originY,
					width / 4, hudHeight >> 1, 0, 6);
		}
		// Star slots
		if (GameUtil.hasFlag(pendingEvents, 16)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 16);
			// Five empty slot images are drawn first, then extra[13] filled ones on top of them,
			// at the same 10 px spacing that updateFete aims the star at.
			int barX = originX + (width / 4 * 0 + 1);
			int barY = originY + (hudHeight >> 1) + 2;
			int barW = width / 4;
			int barH = (hudHeight >> 1) - 2;
			GameUtil.fillRect(graphics, barX, barY, barW, barH - 1, -39424);
			GameUtil.drawLine(graphics, originX, originY + hudHeight - 1,
					originX + width, originY + hudHeight - 1, -4306688);
			drawRepeatedBar(graphics, null, statusImages.images[5], 0, 10, 5,
					barX, barY, barW, barH);
			drawRepeatedBar(graphics, null, statusImages.images[6], 0, 10,
					player.extra[13], barX, barY, barW, barH);
		}
		// Timer
		if (GameUtil.hasFlag(pendingEvents, 128)) {
			pendingEvents = GameUtil.setFlag(pendingEvents, false, 128);
			GameUtil.fillRect(graphics, originX + (width * 3 / 4 + 1), originY + 1,
					width * 1 / 4 - 2, (hudHeight >> 1) - 3, -27136);
			GameUtil.drawDigitsInBox(graphics, digitImages, '0', 1,
					formatTime(Math.max(0, timeLeft >> 4)),
					originX + (width * 3 / 4 + 1), originY, width / 4 - 4 - 1,
					hudHeight >> 1, 10);
			GameUtil.drawImageInBox(graphics, buttonImages.images[1],
					originX + (width * 3 / 4 + 1) + 2, originY,
					width / 4, hudHeight >> 1, 0, 6);
		}
		// Wind indicator
		if (levelData[level - 1][3] != 0) {
			GameUtil.drawImageFlip(graphics, spriteImages.images[0], barPositions[0][0],
					barPositions[0][1], 0);
			for (int i = 0; i < player.extra[10]; i++)
				GameUtil.drawImageInBox(graphics, spriteImages.images[barPositions[i + 1][0]],
						barPositions[i + 1][1], barPositions[i + 1][2], 0, 0, 0,
						barPositions[i + 1][3]);

			// extra[9] is a multiple of 45 from 0 to 315, so extra[9] / 45 picks one of the eight
			// iconSlots rows.
			GameUtil.drawImageFlip(
					graphics,
					spriteImages.images[iconSlots[player.extra[9] / 45][0]],
					iconSlots[player.extra[9] / 45][1],
					iconSlots[player.extra[9] / 45][2],
					iconSlots[player.extra[9] / 45][3]);
		}
		// Chip indicator on the right
		if (GameUtil.hasFlag(chipFlags, 4))
			GameUtil.drawImageInBox(
					graphics,
					playingImagesB.images[GameUtil.hasFlag(chipFlags, 2048) ? 0 : 1],
					originX + width - 14,
					originY + hudHeight + 14, 0, 0, 0, 3);
		// Turn gauge: a line with ticks at its left end, centre and right end, and a marker that
		// blinks 3 of every 6 frames. extra[4] is clamped to ±4416 = 69*64, so the marker spans
		// half the gauge width each way: at 4416 it sits at the left end and at 0 in the centre.
		int gaugeW = width / 4 - 4;
		int gaugeX = originX + 2;
		int gaugeY = originY + (hudHeight >> 1) - 5;
		GameUtil.fillRect(graphics, originX + 1, gaugeY - 1,
				width / 4 - 1, 8, -39424);
		if (!GameUtil.hasFlag(chipFlags, 2048)) {
			GameUtil.drawLine(graphics, gaugeX, gaugeY,
					gaugeX + gaugeW, gaugeY, -1);
			int markX = gaugeX + (gaugeW >> 1) - (player.extra[4] >> 6)
					* (gaugeW >> 1) / 69;
			if (GameUtil.frameCount % 6 < 3)
				GameUtil.fillTriangle(graphics, new int[] {
						markX, markX - 1, markX + 1
				},
						new int[] {
								gaugeY + 2, gaugeY + 4, gaugeY + 4
				}, -1);
			for (int k = 0; k < 3; k++) {
				int tickX = gaugeX + (gaugeW >> 1) * k;
				GameUtil.drawLine(graphics, tickX, gaugeY - 1, tickX, gaugeY, -1);
			}
		}
		// Ticker: clears its band and clips to the right three quarters of the lower HUD row, so
		// the wide caption image is cut to that area. It then restores the full-screen clip. The
		// ticker is not drawn during the intro phase 7.
		if (GameUtil.hasFlag(pendingEvents, 256) && GameCanvas.phase != 7) {
			GameUtil.fillRect(graphics, bandX, bandY, bandW, bandH, -27136);
			graphics.clipRect(
					originX + (width / 4 * 1 + 1) + 5,
					originY + (hudHeight >> 1),
					width * 3 / 4 - 10,
					hudHeight >> 1);
			if (!GameUtil.hasFlag(unlockFlags, 4096))
				graphics.drawImage(bannerImage, scrollX, scrollY, 20);
			graphics.setClip(originX, originY, width, height);
		}
	}

	/**
	 * Draws a crosshair over the view with 11 ticks per axis, full length on even steps and half
	 * length on odd ones. Two arrows show the scroll position as a fraction of the scrollable
	 * range; Math.max(..., 1) keeps the division defined when the map is no larger than the view.
	 */
	private void drawRadar(Graphics graphics) {
		int gridH = (viewport.height - 40) / 10 * 10;
		int gridW = (viewport.width - 40) / 10 * 10;
		int left = viewport.screenX + (viewport.width - gridW >> 1);
		int top = viewport.screenY + (viewport.height - gridH >> 1);
		int centerX = viewport.screenX + (viewport.width >> 1);
		int centerY = viewport.screenY + (viewport.height >> 1);
		int TICK_LEN = width / 50;
		int color = -16711936;
		GameUtil.drawLine(graphics, left, centerY, left + gridW, centerY, color);
		GameUtil.drawLine(graphics, centerX, top, centerX, top + gridH, color);
		for (int t = 0; t < 11; t++) {
			int tx;
			GameUtil.drawLine(graphics, tx = left + t * (gridW / 10),
					centerY, tx, centerY - (TICK_LEN >> (t % 2 == 0 ? 0 : 1)),
					color);
			int ty;
			GameUtil.drawLine(graphics, centerX, ty = top + t * (gridH / 10),
					centerX + (TICK_LEN >> (t % 2 == 0 ? 0 : 1)), ty, color);
		}
		int ax = centerX - 2;
		// Example: a map 1000 px high with a 276 px view gives a range of 724, and scrollY 362
		// puts the arrow halfway down the grid.
		int ay = top + viewport.scrollY * gridH / Math.max(world.pixelHeight - viewport.height, 1);
		int bx = left + viewport.scrollX * gridW / Math.max(world.pixelWidth - viewport.width, 1);
		int by = centerY + 2;
		int[][] arrows = {
				{
						ax, ax - 6, ax - 6
		}, {
						ay, ay - 2, ay + 3
		}, {
						bx, bx - 2, bx + 3
		}, {
						by, by + 6, by + 6
		}
		};
		GameUtil.drawTriangle(graphics, arrows[0], arrows[1], color);
		GameUtil.drawTriangle(graphics, arrows[2], arrows[3], color);
	}

	/**
	 * Draws count segments, gap pixels apart, starting 2 + capLeftShift px in and vertically
	 * centred, with an optional cap image at each end (the right one drawn with transform 2). A
	 * negative fixedCount derives count from the width: w 100, shift 0 and gap 10 give (100 -
	 * 4)/10 = 9.
	 */
	private static void drawRepeatedBar(Graphics graphics, Image capImage,
			Image segment,
			int capLeftShift, int segmentGap, int fixedCount,
			int x, int y, int w, int h) {
		int capW = capImage == null ? 0 : capImage.getHeight();
		int segH = segment.getHeight();
		int count = fixedCount >= 0 ? fixedCount
				: (w - (capLeftShift + 2 << 1)) / segmentGap;
		if (capImage != null)
			GameUtil.drawImageFlip(graphics, capImage, x + 2, y + (h - capW >> 1),
					0);
		for (int k = 0; k < count; k++)
			GameUtil.drawImageFlip(graphics, segment,
					x + 2 + capLeftShift + segmentGap * k, y + (h - segH >> 1),
					0);

		if (capImage != null)
			GameUtil.drawImageFlip(graphics, capImage,
					x + 2 + capLeftShift + count * segmentGap,
					y + (h - capW >> 1),
					2);

	}

	private void spawnEntries(short[][] entries) {
		for (int i = entries.length - 1; i >= 0; i--)
			spawnEntry(entries[i]);

	}

	/**
	 * Creates the sprite for a map entry unless a sprite of the same group already stands in that
	 * column and row, so a cell that queryArea or queryMoved reports again is not spawned twice.
	 * The new sprite is centred in its cell and set up by initSprite.
	 */
	private void spawnEntry(short[] entry) {
		Sprite type = world.spriteTable[entry[0]];
		Sprite[] group;
		for (int i = (group = world.spriteLists[type.group]).length - 1; i >= 0; i--) {
			Sprite existing;
			if ((existing = group[i]).col == entry[1]
					&& existing.row == entry[2])
				return;
		}
		Sprite created;
		(created = type.copy()).col = entry[1];
		created.row = entry[2];
		created.setFinePosition(created.col * world.gridWidth + (world.gridWidth >> 1) << 6,
				created.row * world.gridHeight + (world.gridHeight >> 1) << 6);
		created.scriptIndex = (byte) entry[4];
		initSprite(created, entry[3]);
		world.addSprite(created.group, created);
	}

	// Level rows: number, flags, wind direction, wind strength, goal text
	// index, stars required, minutes allowed
	private void initTables() {
		// The row index is level - 1, so the table covers levels 1-15. Column 2 is a direction
		// index 0-7 and column 3 a strength, where 0 means no wind indicator and no drifting
		// type-4 sprites.
		int[][] tiles = new int[15][];
		tiles[0] = new int[] {
				1, 2, 0, 0, 6, 2, 5
		};
		tiles[1] = new int[] {
				2, 2, 1, 0, 7, 0, 5
		};
		tiles[2] = new int[] {
				7, 2, 2, 1, 7, 0, 5
		};
		tiles[3] = new int[] {
				9, 2, 3, 1, 9, 1, 5
		};
		tiles[4] = new int[] {
				12, 2, 0, 0, 9, 2, 5
		};
		tiles[5] = new int[] {
				15, 2, 6, 2, 9, 2, 5
		};
		tiles[6] = new int[] {
				18, 2, 4, 1, 9, 2, 5
		};
		tiles[7] = new int[] {
				21, 2, 1, 2, 9, 3, 5
		};
		tiles[8] = new int[] {
				24, 2, 0, 1, 9, 3, 4
		};
		tiles[9] = new int[] {
				27, 2, 5, 2, 9, 3, 5
		};
		tiles[10] = new int[] {
				30, 2, 7, 3, 9, 3, 5
		};
		tiles[11] = new int[] {
				33, 2, 2, 2, 9, 4, 5
		};
		tiles[12] = new int[] {
				36, 2, 0, 3, 9, 4, 5
		};
		tiles[13] = new int[] {
				39, 2, 6, 3, 9, 4, 5
		};
		tiles[14] = new int[] {
				42, 2, 4, 3, 9, 5, 5
		};
		levelData = tiles;
		// The HUD wind widgets are laid out 5 px inside the play area, just below the HUD.
		int baseX = originX + 5;
		int baseY = originY + hudHeight + 5;
		barPositions = new int[][] {
				{
						baseX, baseY
				},
				{
						3, baseX + 26, baseY + 12, 6
				},
				{
						4, baseX + 36, baseY + 12, 6
				},
				{
						5, baseX + 46, baseY + 12, 6
				},
				{
						6, baseX + 56, baseY + 12, 6
				},
				{
						7, baseX + 66, baseY + 12, 6
				},
				{
						8, baseX + 76, baseY + 12, 6
				}
		};
		// The icon slots share a point 10 px right of and below the base. Each entry offsets its
		// image by half or all of its width or height, depending on its direction and transform.
		int slotX = baseX + 10;
		int slotY = baseY + 10;
		int w1 = spriteImages.images[1].getWidth();
		int h1 = spriteImages.images[1].getHeight();
		int w2 = spriteImages.images[2].getWidth();
		int h2 = spriteImages.images[2].getHeight();
		int[][] slots = new int[8][];
		slots[0] = new int[] {
				1,
				slotX, slotY - (w1 >> 1), 0
		};
		slots[1] = new int[] {
				2, slotX, slotY, 0
		};
		slots[2] = new int[] {
				1,
				slotX - (w1 >> 1), slotY, 5
		};
		slots[3] = new int[] {
				2,
				slotX - w2, slotY, 2
		};
		slots[4] = new int[] {
				1,
				slotX - w1, slotY - (h1 >> 1), 2
		};
		slots[5] = new int[] {
				2,
				slotX - w2, slotY - h2, 3
		};
		slots[6] = new int[] {
				1,
				slotX - (h1 >> 1), slotY - w1, 6
		};
		slots[7] = new int[] {
				2,
				slotX, slotY - h2, 1
		};
		iconSlots = slots;
		// Allocated once here and then overwritten in place by updatePlayer, which initSprite
		// already calls for the player during spawnObjects.
		projectedSpawns = new int[spawnPoints.length][][];
		for (int i = 0; i < projectedSpawns.length; i++) {
			projectedSpawns[i] = new int[spawnPoints[i].length][];
			for (int j = 0; j < projectedSpawns[i].length; j++)
				projectedSpawns[i][j] = new int[4];

		}
		// All six rows span the full screen minus a 1 px border; they differ only in the last
		// value, 36 or 40.
		buttonRects = new int[][] {
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 36
		},
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 40
		},
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 36
		},
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 40
		},
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 40
		},
				{
						Config.MAX_TEXT_WIDTH, GameUtil.fontHeight, originX + 1, originY + 1,
						width - 2, height - 2, 40
		}
		};
	}

	/**
	 * Phase 10 reloads the whole level, which is how a restart from game over or from menu result
	 * 16 takes effect. Any other phase loads the six menu images that openMenu indexes by widget
	 * id minus 7.
	 */
	public final void enterState() {
		switch (GameCanvas.phase) {
		case 10:
			startLevel();
			break;
		default:
			menuImages = new SpriteSet();
			GameUtil.openPack("/playing.pak");
			menuImages.add(GameUtil.loadImage(0));
			menuImages.add(GameUtil.loadImage(1));
			menuImages.add(GameUtil.loadImage(8));
			menuImages.add(GameUtil.loadImage(9));
			menuImages.add(GameUtil.loadImage(10));
			menuImages.add(GameUtil.loadImage(11));
			GameUtil.closePack();
			break;
		}
	}

	/**
	 * Per tick for the player: reads keys into moveX (thrust) and moveY (turn input), runs
	 * applyPhysics, undoes the move on a wall hit, then re-projects spawnPoints and emits sparks.
	 * Each key mask combines two codes, and the four diagonal codes override both axes.
	 */
	private void updatePlayer(Sprite sprite) {
		// Hit cooldown
		if (sprite.extra[2] > 0) {
			sprite.extra[2]--;
		}
		int moveX = (GameCanvas.isHeld(8448) ? -1 : 0) + (GameCanvas.isHeld(4100) ? 1 : 0);
		int moveY = (GameCanvas.isHeld(16400) ? 1 : 0) + (GameCanvas.isHeld(32832) ? -1 : 0);
		int dirY;
		if (GameCanvas.isHeld(2)) {
			moveX = 1;
			dirY = 1;
			moveY = dirY;
		} else {
			int dirX;
			if (GameCanvas.isHeld(8)) {
				dirX = 1;
				moveX = dirX;
				dirY = -1;
				moveY = dirY;
			} else if (GameCanvas.isHeld(128)) {
				moveX = -1;
				dirY = 1;
				moveY = dirY;
			} else if (GameCanvas.isHeld(512)) {
				dirX = -1;
				moveX = dirX;
				dirY = -1;
				moveY = dirY;
			}
		}
		// Without chip bit 2048, up/down moves extra[4] by 6 << 6 = 384 per tick, clamped to ±4416
		// below, so it takes 12 ticks to swing from the centre to a stop.
		if (!GameUtil.hasFlag(chipFlags, 2048))
			sprite.extra[4] += 6 * moveY << 6;
		int[] f;
		int clampIdx;
		int clampVal;
		if (sprite.extra[4] < -4416) {
			f = sprite.extra;
			clampIdx = 4;
			clampVal = -4416;
			f[clampIdx] = clampVal;
		} else if (sprite.extra[4] > 4416) {
			f = sprite.extra;
			clampIdx = 4;
			clampVal = 4416;
			f[clampIdx] = clampVal;
		}
		int oldX = sprite.fineX;
		int oldY = sprite.fineY;
		short oldAngle = sprite.angle;
		// The fourth argument is 0, which zeroes the wind-angle force terms of applyPhysics, so
		// wind does not push the player here. Thrust is moveX times a base amount, doubled with
		// chip bit 4.
		applyPhysics(
				sprite,
				100,
				levelData[level - 1][2] * 45 * 64,
				0,
				10,
				90, -1,
				-50,
				-10 + ((chipFlags & 0x20) != 0 ? -20 : 0),
				sprite.extra[4],
				-4,
				-25,
				moveX * (MathUtil.toFixed(0, 100) + ((chipFlags & 4) != 0 ? MathUtil
						.toFixed(0, 100)
						: 0)),
				(chipFlags & 0x800) != 0 ? -moveY * 64 : 0);
		// Wall collision
		Shape shape = sprite.shape;
		// Box 0 is skipped; boxes 1 onward are tested against wall tiles (bit 1) and the map edge.
		// On a hit, speed is negated, spin stopped, and position and angle restored. Damage 2 is
		// taken only for a wall hit at a speed above 5.
		int k = 1;
		while (k < shape.frameCount) {
			boolean blockedByTile = world.isOutside(sprite);
			if (overlapsTileFlags(world, sprite, k, 1)
					|| blockedByTile) {
				sprite.speed /= -1;
				sprite.spin = 0;
				sprite.setFinePosition(oldX, oldY);
				setAngle(sprite, oldAngle);
				if (!blockedByTile && Math.abs(sprite.speed) > 5)
					takeDamage(2);
				break;
			}
			k++;
		}

		// Each offset's length and angle become a world point around the player. The angle adds
		// the player's heading plus 11520, half the 23040 turn used by wrapAngle, and the point is
		// measured back from sprite.x, sprite.y.
		for (int a = 0; a < spawnPoints.length; a++) {
			for (int b = 0; b < spawnPoints[a].length; b++) {
				int px = spawnPoints[a][b][0];
				int py = spawnPoints[a][b][1];
				projectedSpawns[a][b][2] = distance(0, 0, px * 64,
						py * 64) >> 6;
				projectedSpawns[a][b][3] = MathUtil.atan2(py, px)
						+ sprite.angle + 11520;
				projectedSpawns[a][b][0] = sprite.x
						- MathUtil.mul(
								projectedSpawns[a][b][2],
								MathUtil.cos(projectedSpawns[a][b][3]));
				projectedSpawns[a][b][1] = sprite.y
						- MathUtil.mul(
								projectedSpawns[a][b][2],
								MathUtil.sin(projectedSpawns[a][b][3]));
			}
		}
		// Every 28 frames a state-1 spark is pinned to each point. extra[0] and [1] store its
		// indices so that updateProjectile keeps it on the moving point.
		if (GameUtil.frameCount % 28 == 0)
			for (int a = 0; a < projectedSpawns.length; a++) {
				for (int b = 0; b < projectedSpawns[a].length; b++) {
					Sprite spark = world.spriteTable[14].copy();
					initSprite(spark, 2);
					spark.setAnimation(1);
					spark.state = 1;
					spark.setFinePosition(projectedSpawns[a][b][0] * 64,
							projectedSpawns[a][b][1] * 64);
					spark.extra[0] = a;
					spark.extra[1] = b;
					world.addSprite(9, spark);
				}
			}
		// While the player moves, on every other frame each point of group 0 emits a free spark
		// one depth step lower. The spark flies at 170 or 120 degrees from the heading, mirrored
		// by the signs of the offset.
		if (GameUtil.frameCount % 2 == 0 && sprite.speed != 0) {
			for (int a = 0; a < projectedSpawns[0].length; a++) {
				Sprite spark = world.spriteTable[14].copy();
				initSprite(spark, 2);
				spark.setFinePosition(projectedSpawns[0][a][0] * 64,
						projectedSpawns[0][a][1] * 64);
				spark.setAnimation(spawnPoints[0][a][0] > 0 ? 0 : 1);
				spark.state = 0;
				int angleStep = spawnPoints[0][a][0] < 0 ? spawnPoints[0][a][1] < 0 ? -170
						: 170
						: spawnPoints[0][a][1] < 0 ? -120 : 120;
				spark.velX = MathUtil.mul(
						MathUtil.toFixed(0, 900),
						MathUtil.cos(sprite.angle + (angleStep << 6)));
				spark.velY = MathUtil.mul(
						MathUtil.toFixed(0, 900),
						MathUtil.sin(sprite.angle + (angleStep << 6)));
				spark.depth--;
				world.addSprite(9, spark);
			}
		}
	}

	/**
	 * True when box i of the sprite overlaps any player box from 1 on; the player's box 0 is left
	 * out.
	 */
	private boolean collidesWithAny(Sprite sprite, int i) {
		for (int k = 1; k < player.shape.frameCount; k++)
			if (TileMap.overlapsSprite(sprite, i, player, k, false))
				return true;

		return false;
	}

	/**
	 * Adds the end bonuses and queues phase 6. Example: timeLeft 1600 (100 s), extra[0] of 3 and 5
	 * stars add 1000 + 300 + 500 to extra[15]. Stars above 5 would add 100 each to extra[16],
	 * though addStars caps the count at 5.
	 */
	private void finishLevel() {
		fadingIn = true;
		stateTimer = 0;
		viewport.centerOn(player.x, player.y);
		pendingEvents = 0;
		int timeBonus = 10 * (timeLeft >> 4);
		int lifeBonus = 100 * player.extra[0];
		int starCount = player.extra[13] > 5 ? 5 : player.extra[13];
		int extraStars = player.extra[13] - 5;
		int starBonus = 100 * starCount;
		int extraBonus = (extraStars > 0 ? extraStars : 0) * 100;
		player.extra[15] += timeBonus + lifeBonus + starBonus;
		player.extra[16] += extraBonus;
		subState = 0;
		GameCanvas.setPendingPhase(6);
	}

	// True when box i of the first sprite lies strictly inside box i1 of the
	// second
	private static boolean isInside(Sprite sprite, int i, Sprite other, int i1) {
		// Every comparison is strict, so boxes that touch at an edge do not count as inside.
		if (sprite.x + sprite.shape.getLeft(i) > other.x + other.shape.getLeft(i1)
				&& sprite.y + sprite.shape.getTop(i) > other.y + other.shape.getTop(i1)
				&& sprite.x + sprite.shape.getLeft(i) + sprite.shape.getWidth(i) < other.x
						+ other.shape.getLeft(i1) + other.shape.getWidth(i1)
				&& sprite.y + sprite.shape.getTop(i) + sprite.shape.getHeight(i) < other.y
						+ other.shape.getTop(i1) + other.shape.getHeight(i1))
			return true;
		return false;
	}

	/**
	 * Moves value by step toward zero without crossing it; callers pass a negative step. Example:
	 * 100 with -30 gives 70, 20 with -30 would give -10 and so returns 0, and 0 stays 0.
	 */
	private static int approachZero(int value, int step) {
		int next = value + (value > 0 ? 1 : -1) * step;
		if ((value > 0 && next >= 0) || (value < 0 && next <= 0))
			return next;

		return 0;
	}

	/**
	 * shake[0] and [1] count down frames of vertical and horizontal jitter; they are
	 * post-decremented every call, so they keep falling below zero once spent. shake[2] and [3]
	 * offset the followed point. In map mode the keys pan the view 20 px per held frame instead of
	 * following the player.
	 */
	private void handleInput() {
		int dx = 0, dy = 0;
		if (viewport.shake[0]-- > 0)
			dy = GameUtil.random(-4, 6);
		if (viewport.shake[1]-- > 0)
			dx = GameUtil.random(-6, 6);
		if (dx != 0 || dy != 0)
			viewport.scrollTo(viewport.scrollX + dx, viewport.scrollY + dy);
		if (mapMode) {
			int dirY = (GameCanvas.isHeld(16400) ? -1 : 0) + (GameCanvas.isHeld(32832) ? 1 : 0);
			int dirX = (GameCanvas.isHeld(4100) ? -1 : 0) + (GameCanvas.isHeld(8448) ? 1 : 0);
			if (dirY != 0 || dirX != 0)
				viewport.follow(viewport.centerX() + 20 * dirY,
						viewport.centerY() + 20 * dirX, 25, 25);
		} else {
			viewport.follow(
					player.x + viewport.shake[2],
					player.y + viewport.shake[3],
					25, 25);
		}
	}

	/**
	 * Remembers the view centre and releases the renderer before stage 2 loads. restoreCamera must
	 * run before the next update or render needs viewport.
	 */
	private void saveAndClear() {
		savedX = viewport.centerX();
		savedY = viewport.centerY();
		viewport = null;
		world.relRenderer();
	}

	/**
	 * Rebuilds the renderer exactly as spawnObjects does, including the shake array handleInput
	 * reads, then recentres on the saved point. setViewMode also requests a full HUD repaint.
	 */
	private void restoreCamera() {
		viewport = world.createRenderer();
		viewport.shake = new int[4];
		setViewMode(viewport, (byte) 0);
		viewport.centerOn(savedX, savedY);
	}

	/**
	 * Asks world.findHits for members of the group that overlap the sprite. For group 3, each hit
	 * member with extra[0] >= 0 and extra[2] <= 0 costs amount through takeDamage. The return
	 * value reports any overlap, even when no damage was applied.
	 */
	private boolean damageHits(Sprite sprite, int group, int amount) {
		boolean hit = false;
		byte[] hitIdx;
		if ((hitIdx = world.findHits(
				sprite,
				0,
				world.spriteLists[group],
				1, -1,
				false, false)).length > 0) {
			hit = true;
			for (int k = hitIdx.length - 1; k >= 0; k--)
				if (world.spriteLists[group][hitIdx[k]].extra[0] >= 0
						&& world.spriteLists[group][hitIdx[k]].extra[2] <= 0)
					switch (group) {
					case 3:
						takeDamage(amount);
						break;
					}

		}
		return hit;
	}

	private boolean takeDamage(int amount) {
		// Chip bit 8 makes each hit one lower, so 2 becomes 1. When extra[0] reaches 0 it is
		// clamped there and game over (phase 4) is queued with a fresh stateTimer; the return
		// value tells the caller the player is out.
		int dmg = amount + ((chipFlags & 8) != 0 ? -1 : 0);
		pendingEvents = GameUtil.setFlag(pendingEvents, true, 8);
		player.extra[0] -= dmg;
		if (player.extra[0] <= 0) {
			player.extra[0] = 0;
			stateTimer = 0;
			fadingIn = true;
			GameCanvas.setPendingPhase(4);
		}
		if (player.extra[0] <= 0)
			return true;
		return false;
	}

	private void updatePlayers() {
		for (int i = world.spriteLists[3].length - 1; i >= 0; i--)
			updatePlayer(world.spriteLists[3][i]);
	}

	/**
	 * State 0 moves the sprite, and on contact with the player costs both sides the damage of its
	 * type: 2 for type 1, 1 for types 11, 12 and 18, 0 otherwise. At 0 it switches to state 1 and
	 * its linked child leaves group 8. State 1 plays the death animation, hides the sprite when
	 * done and emits sparks after tick 8; after tick 40 it clears the map cell and the sprite.
	 */
	private void updateEnemies() {
		for (int i = world.spriteLists[5].length - 1; i >= 0; i--) {
			Sprite enemy;
			if ((enemy = world.spriteLists[5][i]).extra[2] > 0)
				enemy.extra[2]--;
			switch (enemy.state) {
			case 0: {
				enemy.animate();
				world.moveSpriteKeep(enemy, new int[] {
						3, 5
				}, false, true, true);
				int hitDamage = 0;
				int dmgValue;
				switch (enemy.type) {
				case 1:
					dmgValue = 2;
					hitDamage = dmgValue;
					break;
				case 11:
					dmgValue = 1;
					hitDamage = dmgValue;
					break;
				case 12:
					dmgValue = 1;
					hitDamage = dmgValue;
					break;
				case 18:
					dmgValue = 1;
					hitDamage = dmgValue;
					break;
				default:
					break;
				}
				if (damageHits(enemy, 3, hitDamage)) {
					enemy.extra[0] -= hitDamage;
					if (enemy.extra[0] <= 0) {
						enemy.state = 1;
						world.removeSprite(8, enemy.link);
						enemy.setAction(1, 0);
					}
				}
			}
				break;
			case 1:
				if (enemy.advanceFrame())
					enemy.visible = false;
				enemy.timer++;
				if (enemy.timer > 40) {
					world.removeAt(enemy.col, enemy.row);
					world.removeSprite(5, enemy);
				} else if (enemy.timer > 8 && GameUtil.frameCount % 2 == 0)
					for (int k = 0; k < 2; k++) {
						Sprite spark;
						(spark = world.spriteTable[13].copy()).setFinePosition((GameUtil
								.random(enemy.x - 10, enemy.x + 10) << 6), (GameUtil
								.random(enemy.y - 10, enemy.y + 10) << 6));
						world.addSprite(9, spark);
					}
				break;
			default:
				break;
			}
			// Removal needs both the spawn cell and the current position to lie outside the margin
			// window around playerCellX/Y.
			despawnIfOutside(
					enemy,
					5,
					!GameUtil.inBounds(
							enemy.col,
							enemy.row,
							playerCellX - viewMarginX,
							playerCellY - viewMarginY,
							playerCellX + viewMarginX,
							playerCellY + viewMarginY));
		}
	}

	private void despawnIfOutside(Sprite sprite, int i, boolean outside) {
		int minX = playerCellX - viewMarginX;
		int minY = playerCellY - viewMarginY;
		int maxX = playerCellX + viewMarginX;
		int maxY = playerCellY + viewMarginY;
		if (!GameUtil.inBounds(sprite.x / world.gridWidth,
				sprite.y / world.gridHeight, minX, minY, maxX, maxY)
				&& outside)
			world.removeSprite(i, sprite);
	}

	private void updateTargets() {
		for (int i = world.spriteLists[2].length - 1; i >= 0; i--) {
			Sprite s;
			// Type 5 falls through into updateNpc after updateSpin, and types 3, 6 and 21 share
			// updateNpc.
			switch ((s = world.spriteLists[2][i]).type) {
			case 2:
				updateGoal(s);
				break;
			case 5:
				updateSpin(s);
			case 3:
			case 6:
			case 21:
				updateNpc(s);
				break;
			case 8:
				updateShipAi(s);
				break;
			case 9:
				updatePickup(s);
			default:
				break;
			}
		}

	}

	// Places the marker of each tracked sprite above it when it is in view,
	// otherwise on the view border in its direction
	private void updateEdgeIndicators() {
		for (int i = world.spriteLists[2].length - 1; i >= 0; i--) {
			Sprite sprite;
			long bit;
			// Mask 0x168 selects types 3, 5, 6 and 8, and finished sprites (state 3) are skipped.
			// The marker's view-relative x,y go into extra[0] and [1], the playingImagesA index
			// into extra[2], and two drawing values into [3] and [4]; drawSprites reads all five.
			if (((bit = 1 << (sprite = world.spriteLists[2][i]).type) & 0x168L) != 0L
					&& sprite.state != 3)
				if (insideRect(sprite.x, sprite.y, viewport.scrollX,
						viewport.scrollY, viewport.width, viewport.height)) {
					sprite.extra[0] = sprite.x - viewport.scrollX;
					sprite.extra[1] = sprite.y - 35
							+ (GameUtil.frameCount % 5 - 2) - viewport.scrollY;
					sprite.extra[2] = 2;
					sprite.extra[3] = 0;
					sprite.extra[4] = 6;
				} else {
					// An off-screen sprite's bearing becomes a distance along the view border,
					// counted from the middle of the right edge through the bottom, left and top
					// edges and back. Example: a 240x276 view has a perimeter of 1032, and a
					// normalised bearing of 90 gives pos 258. That is past 138 and within 138 +
					// 240, so the marker goes on the bottom edge at x = 240 + 138 - 258 = 120.
					int angle = MathUtil.atan2(sprite.x - viewport.centerX(),
							sprite.y - viewport.centerY()) >> 6;
					int perim;
					int pos;
					int[] f1;
					int idx1;
					int val1;
					if ((pos = (perim = viewport.height + viewport.width << 1)
							* normalizeAngle(360 - (angle - 90)) / 360)
							- (viewport.height >> 1) <= 0) {
						sprite.extra[0] = viewport.width;
						f1 = sprite.extra;
						idx1 = 1;
						val1 = (viewport.height >> 1) + pos;
						f1[idx1] = val1;
						sprite.extra[2] = 0;
						sprite.extra[3] = 0;
						sprite.extra[4] = 10;
						continue;
					}
					if (pos
							- ((viewport.height >> 1) + viewport.width) <= 0) {
						sprite.extra[0] = viewport.width
								+ (viewport.height >> 1) - pos;
						sprite.extra[1] = viewport.height;
						sprite.extra[2] = 0;
						sprite.extra[3] = 5;
						sprite.extra[4] = 33;
						continue;
					}
					if (pos
							- ((viewport.height >> 1) + viewport.width + viewport.height) <= 0) {
						sprite.extra[0] = 0;
						sprite.extra[1] = (viewport.height >> 1)
								+ viewport.width + viewport.height - pos;
						sprite.extra[2] = 0;
						sprite.extra[3] = 2;
						sprite.extra[4] = 6;
						continue;
					}
					if (pos
							- ((viewport.height >> 1) + viewport.width + viewport.height + viewport.width) <= 0) {
						sprite.extra[0] = pos
								- ((viewport.height >> 1) + viewport.width + viewport.height);
						sprite.extra[1] = 0;
						sprite.extra[2] = 0;
						sprite.extra[3] = 6;
						sprite.extra[4] = 17;
						continue;
					}
					if (pos - perim > 0)
						continue;
					sprite.extra[0] = viewport.width;
					f1 = sprite.extra;
					idx1 = 1;
					val1 = pos
							- ((viewport.height >> 1) + viewport.width + viewport.height + viewport.width);
					f1[idx1] = val1;
					sprite.extra[2] = 0;
					sprite.extra[3] = 0;
					sprite.extra[4] = 10;
				}
		}
	}

	// Normalize an angle to the 0-359 range
	private static int normalizeAngle(int angle) {
		int result;
		// Java's % keeps the sign, so -30 stays -30 and is then lifted to 330.
		if ((result = angle % 360) < 0)
			result += 360;
		return result;
	}

	private static boolean insideRect(int x, int y, int rx, int ry, int rw,
			int rh) {
		// Strict bounds, so a point on the rectangle's edge counts as outside.
		if (x > rx && x < rx + rw && y > ry && y < ry + rh)
			return true;
		return false;
	}

	private void updateProjectile(Sprite sprite) {
		// State 0 sparks fly by their velocity, and state 1 sparks stay on their projected point,
		// advancing every other frame. Either kind is removed when its animation ends; other
		// states are left alone.
		switch (sprite.state) {
		case 0:
			sprite.moveBy(sprite.velX, sprite.velY);
			if (sprite.advanceFrame())
				break;
			return;
		case 1:
			sprite.setFinePosition(projectedSpawns[sprite.extra[0]][sprite.extra[1]][0] << 6,
					projectedSpawns[sprite.extra[0]][sprite.extra[1]][1] << 6);
			if (GameUtil.frameCount % 2 == 0 && sprite.advanceFrame())
				break;
			return;
		default:
			return;
		}
		world.removeSprite(9, sprite);
	}

	private void updateChildren() {
		for (int i = world.spriteLists[8].length - 1; i >= 0; i--) {
			Sprite sprite;
			switch ((sprite = world.spriteLists[8][i]).type) {
			case 5:
				updateFollower(sprite);
				break;
			case 17:
				updateAttached(sprite);
			default:
				break;
			}
		}

	}

	private void updateAttached(Sprite sprite) {
		// Keeps the child aligned with its owner: same angle, placed 192 fine units (3 px) up and
		// left of it.
		setAngle(sprite, sprite.link.angle);
		sprite.setFinePosition(sprite.link.fineX - 192, sprite.link.fineY - 192);
	}

	private void updateFollower(Sprite sprite) {
		// Faces the owner's way, then scales the owner's position within the view into a box 80%
		// the size of the play area and centred in it. Example: width 240 gives a 192 px box at
		// offset 24, so an owner at view x 0 maps to 24 and one at 120 stays at 120.
		setHeading(sprite, wrapAngle(sprite.link.angle), 1,
				sprite.link.extra[9]);
		int pw = width * 80 / 100;
		int ph = (height - hudHeight) * 80 / 100;
		int ox = width - pw >> 1;
		int oy = height - hudHeight - ph >> 1;
		int nx = (sprite.link.x - viewport.scrollX) * pw / width;
		int ny = (sprite.link.y - viewport.scrollY) * ph / (height - hudHeight);
		sprite.setFinePosition((nx + viewport.scrollX + ox << 6),
				(ny + viewport.scrollY + oy << 6));
	}

	private void updateEffects() {
		// With wind, a type-4 sprite is added every 100 frames. Each group-9 sprite is then
		// stepped by type; types 7, 13 and 20 are removed when their animation ends, and 7 also
		// rises 3 px per tick.
		if (levelData[level - 1][3] != 0 && GameUtil.frameCount % 100 == 0) {
			Sprite bubble = world.spriteTable[4].copy();
			initSprite(bubble, 0);
			world.addSprite(9, bubble);
		}
		for (int i = world.spriteLists[9].length - 1; i >= 0; i--) {
			Sprite sprite;
			switch ((sprite = world.spriteLists[9][i]).type) {
			case 4:
				updateTracker(sprite);
				break;
			case 5:
				updateSpin(sprite);
				break;
			case 7:
				sprite.moveBy(0, -192);
				if (sprite.advanceFrame())
					world.removeSprite(9, sprite);
				break;
			case 10:
				updateBlinker(sprite);
				break;
			case 13:
			case 20:
				if (sprite.advanceFrame())
					world.removeSprite(9, sprite);
				break;
			case 14:
				updateProjectile(sprite);
				break;
			case 16:
				updateTimedEffect(sprite);
				break;
			default:
				break;
			}
		}

	}

	private void updateTimedEffect(Sprite sprite) {
		// State 0 waits hidden for extra[0] ticks (20-50 from initSprite). It then shows the
		// sprite at its saved start extra[1],[2], moving 2 px (128 fine units) per tick along
		// direction 2, 6, 0 or 4. State 1 moves until the animation ends and then goes back to
		// waiting.
		switch (sprite.state) {
		case 0:
			if (sprite.timer++ > sprite.extra[0]) {
				sprite.setAction(0, 0);
				sprite.timer = 0;
				sprite.setFinePosition(sprite.extra[1], sprite.extra[2]);
				sprite.visible = true;
				sprite.state = 1;
				if (sprite.direction == 2) {
					sprite.velX = 128;
					sprite.velY = 0;
					break;
				}
				if (sprite.direction == 6) {
					sprite.velX = -128;
					sprite.velY = 0;
					break;
				}
				if (sprite.direction == 0) {
					sprite.velX = 0;
					sprite.velY = -128;
					break;
				}
				if (sprite.direction == 4) {
					sprite.velX = 0;
					sprite.velY = 128;
				}
			}
			break;
		case 1:
			if (sprite.advanceFrame()) {
				sprite.timer = 0;
				sprite.visible = false;
				sprite.state = 0;
			}
			sprite.advance();
		default:
			break;
		}
	}

	private void updateBlinker(Sprite sprite) {
		// For actions 0 and 1, blinks two frames on and two off for 45 ticks, then removes the
		// sprite.
		switch (sprite.action) {
		case 0:
		case 1:
			if (sprite.timer++ < 45)
				sprite.visible = GameUtil.frameCount % 4 < 2;
			else
				world.removeSprite(9, sprite);
		default:
			break;
		}
	}

	private void updateSpin(Sprite sprite) {
		// Only sprites with scriptIndex 0 orbit. The angle grows by extra[9] degrees (shifted by
		// 6) per tick, and the position lies extra[5] px from the centre extra[7],[8], offset by a
		// quarter turn (5760).
		if (sprite.scriptIndex == 0) {
			sprite.angle += (sprite.extra[9] << 6);
			sprite.setFinePosition((sprite.extra[7] << 6)
					+ MathUtil.mul(
							(sprite.extra[5] << 6),
							MathUtil.cos(sprite.angle + 5760)),
					(sprite.extra[8] << 6)
							+ MathUtil.mul(
									(sprite.extra[5] << 6),
									MathUtil.sin(sprite.angle + 5760)));
			setHeading(sprite, wrapAngle(sprite.angle), 0, sprite.extra[9]);
		}
	}

	private void updateTracker(Sprite sprite) {
		// Moves with the wind velocity and is removed once it leaves a region reaching four view
		// sizes beyond each edge of the view.
		sprite.velX = player.extra[11];
		sprite.velY = player.extra[12];
		sprite.advance();
		int ex = viewport.width << 2;
		int ey = viewport.height << 2;
		if (!Sprite.intersectsRect(sprite, 0, viewport.scrollX - ex, viewport.scrollY - ey,
				viewport.width + (ex << 1), viewport.height + (ey << 1)))
			world.removeSprite(9, sprite);
	}

	private void updateShipAi(Sprite enemy) {
		// State 0 idles and puffs every 100 frames. A slow touch (|speed| <= 64) by player box 1
		// sends a type-9 pickup to it and moves it to state 1; a touch by box 0 destroys it (state
		// 4). When the pickup arrives, updatePickup sets state 2 and this sprite chases the
		// player. On reaching the player it goes to state 3 if the player is nearly stopped, else
		// to 4. State 3 shows sparks for 45 ticks and starts star reward 31 if it was the last
		// type 8 with its scriptIndex.
		enemy.animate();
		DialogPlayer dlg;
		char code;
		switch (enemy.state) {
		case 0:
			if (collidesWithAny(enemy, 1)) {
				if (Math.abs(player.speed) <= 64) {
					Sprite shot;
					(shot = world.spriteTable[9].copy()).setFinePosition(player.fineX, player.fineY);
					shot.link = enemy;
					world.addSprite(2, shot);
					enemy.state = 1;
				} else if (collidesWithAny(enemy, 0)) {
					enemy.visible = false;
					enemy.state = 4;
				}
			} else if (GameUtil.frameCount % 100 == 0) {
				Sprite puff;
				(puff = world.spriteTable[10].copy()).setPosition(enemy.x + 15, enemy.y);
				world.addSprite(9, puff);
			}
			return;
		case 1:
			if (collidesWithAny(enemy, 0)) {
				enemy.visible = false;
				enemy.state = 4;
			}
			return;
		case 2: {
			if (GameUtil.frameCount % 2 == 0) {
				Sprite spark;
				(spark = world.spriteTable[14].copy()).setFinePosition(enemy.fineX, enemy.fineY);
				spark.setAnimation(1);
				spark.state = 0;
				spark.velX = -enemy.velX >> 1;
				spark.velY = -enemy.velY >> 1;
				spark.depth--;
				world.addSprite(9, spark);
			}
			int hitFlag = 0;
			if (moveToward(
					enemy,
					player,
					25,
					MathUtil.toFixed(0, 400),
					64) || collidesWithAny(enemy, 0))
				hitFlag = 1;
			if (hitFlag != 0) {
				enemy.visible = false;
				enemy.state = Math.abs(player.velX) <= 64
						&& Math.abs(player.velY) <= 64 ? (byte) 3 : (byte) 4;
			}
			return;
		}
		case 3:
			enemy.timer++;
			if (enemy.timer < 45) {
				if (GameUtil.frameCount % 4 == 0)
					for (int k = 0; k < 1; k++) {
						Sprite spark;
						(spark = world.spriteTable[7].copy()).setFinePosition((GameUtil
								.random(player.x - 5, player.x + 5) << 6), (GameUtil
								.random(player.y - 5, player.y + 5) << 6));
						world.addSprite(9, spark);
					}
				return;
			}
			if (enemy.timer == 45) {
				int alone = 1;
				for (int k = world.spriteLists[2].length - 1; k >= 0; k--) {
					Sprite other = world.spriteLists[2][k];
					if (!enemy.equals(other) && other.scriptIndex == enemy.scriptIndex
							&& other.type == 8) {
						alone = 0;
						break;
					}
				}
				if (alone != 0) {
					eventActive = true;
					subState = 31;
					spawnBurst(
							viewport.toScreenX(player.x),
							viewport.toScreenY(player.y),
							5, 0, 360, 8960, 5);
				}
				world.removeSprite(2, enemy);
				if (level == 1) {
					dlg = messageBox;
					code = 'O';
					break;
				}
			}
			return;
		case 4: {
			Sprite boom;
			(boom = world.spriteTable[10].copy()).setFinePosition(enemy.fineX, enemy.fineY);
			boom.setAnimation(1);
			world.addSprite(9, boom);
			world.removeSprite(2, enemy);
			if (level == 1) {
				dlg = messageBox;
				code = 'P';
				break;
			}
			return;
		}
		default:
			return;
		}
		dlg.start(code);
	}

	private void addStars(int value) {
		// Adds one star. A sixth star is not kept and becomes 100 in extra[16] instead. Once the
		// level requirement is met the goal becomes visible and active. Both totals are capped at
		// 99999, and bits 16, 32 and 64 (112) queue the star slots and both counters for
		// repainting.
		player.extra[13]++;
		if (player.extra[13] > 5) {
			player.extra[13] = 5;
			player.extra[16] += 100;
		}
		if (player.extra[13] >= levelData[level - 1][5]) {
			targetSprite.visible = true;
			targetSprite.state = 1;
		}
		player.extra[15] += value;
		if (player.extra[16] > 99999)
			player.extra[16] = 99999;
		if (player.extra[15] > 99999)
			player.extra[15] = 99999;
		pendingEvents = GameUtil.setFlag(pendingEvents, true, 112);
	}

	private void updatePickup(Sprite sprite) {
		// Moves toward its linked sprite by a third of the remaining distance, clamped to 64-320
		// fine units (1-5 px) per tick. On arrival it sets the link to state 2 with action 1 and
		// removes itself.
		if (moveToward(sprite, sprite.link, 3, 64, 320)) {
			sprite.link.state = 2;
			sprite.link.setAction(1, 0);
			world.removeSprite(2, sprite);
		}
	}

	// Finishes the level once the player rests inside the goal with enough
	// stars; otherwise shows the required star count once
	private void updateGoal(Sprite sprite) {
		switch (sprite.state) {
		case 1:
			// Needs player box 0 strictly inside goal box 2 and the player nearly stopped.
			// extra[5], set to 1 by initSprite, lets the shortfall dialog show only once.
			if (isInside(
					player,
					0,
					targetSprite,
					2)
					&& Math.abs(player.speed) <= MathUtil.toFixed(0, 300))
				if (player.extra[13] >= levelData[level - 1][5])
					finishLevel();
				else if (sprite.extra[5] == 1) {
					messageBox.startWithText('J',
							String.valueOf(levelData[level - 1][5]),
							3);
					sprite.extra[5] = 0;
				}

			break;
		case 0:
		default:
			break;
		}
	}

	private boolean moveToward(Sprite a, Sprite b, int i, int i1, int i2) {
		int bx = b.fineX;
		int by = b.fineY;
		int dist;
		int step;
		int clamped;
		// The step toward b is the distance divided by i, clamped to [i1, i2]. If the step would
		// reach or pass b, the sprite is not moved and true is returned. Example with i = 3 and
		// bounds 64-320: at distance 640 it moves 213, at 100 it moves 64, and at 50 it returns
		// true.
		if ((clamped = GameUtil.clamp(step = (dist = distance(
				a.fineX, a.fineY, bx, by)) / i, i1, i2)) >= dist)
			return true;
		int dx = bx - a.fineX;
		int dy = by - a.fineY;
		a.moveBy(clamped * dx / dist, clamped * dy / dist);
		return false;
	}

	private int[] clampedPoint(int x0, int y0, int x1, int y1, int i4, int i5,
			int i6) {
		// Pixel-coordinate counterpart of moveToward for screen points: it works in fine units and
		// returns the point after one clamped step, shifted back to pixels.
		int sx = (x0 << 6);
		int sy = (y0 << 6);
		int ex = (x1 << 6);
		int ey = (y1 << 6);
		int dist;
		int step;
		int clamped;
		if ((clamped = GameUtil.clamp(step = (dist = distance(sx, sy,
				ex, ey)) / i4, i5, i6)) >= dist)
			return new int[] {
					ex, ey
			};
		return new int[] {
				sx + clamped * (ex - sx) / dist >> 6,
				sy + clamped * (ey - sy) / dist >> 6
		};
	}

	private static int distance(int x0, int y0, int x1, int y1) {
		// Square root of the summed squared differences, computed with MathUtil.mul and
		// MathUtil.sqrt.
		return MathUtil.sqrt(MathUtil.mul(x0 - x1, x0
				- x1)
				+ MathUtil.mul(y0 - y1, y0 - y1));
	}

	private void updateNpc(Sprite sprite) {
		if (sprite.type != 5)
			sprite.animate();
		// State 0: a touch starts star reward 30 unless another event is running. State 1: while
		// the touch lasts, the sprite moves to state 2 once the reward reaches 35, and type 3 pays
		// random coins (scriptIndex 0) or hands out an item. Moving away cancels the event. State
		// 2 shows sparks for 45 ticks, then adds 200 score, starts ticker caption 1 and, on level
		// 1, a tutorial scene. State 3 removes type 3.
		switch (sprite.state) {
		case 0:
			if (!eventActive
					&& TileMap.overlapsSprite(sprite, 0, player, 0,
							false)) {
				eventActive = true;
				subState = 30;
				sprite.timer = 0;
				sprite.state = 1;
				if (level == 1 && sprite.type == 6) {
					messageBox.start('Q');
					break;
				}
			}
			break;
		case 1:
			if (TileMap.overlapsSprite(sprite, 0, player, 0, false)) {
				if (subState == 35) {
					sprite.state = 2;
					sprite.timer = 0;
					if (sprite.type == 3) {
						if (sprite.scriptIndex == 0) {
							int bonus = GameUtil.random(10, 100);
							messageBox.startWithText('9',
									new StringBuffer(
											String.valueOf(GameCanvas.texts[16]))
											.append(String.valueOf(bonus))
											.toString(),
									20);
							player.extra[16] += bonus;
							pendingEvents = GameUtil.setFlag(pendingEvents, true, 64);
							break;
						} else {
							messageBox
									.startWithText('9', itemNames[sprite.scriptIndex - 1], 20);
							// Recording the bit makes initSprite set this sprite's scriptIndex to
							// 0 on later spawns, so it pays coins instead.
							unlockFlags |= 1 << sprite.scriptIndex;
							break;
						}
					}
				}
				break;
			} else {
				eventActive = false;
				sprite.state = 0;
				sprite.timer = 0;
				break;
			}
		case 2:
			sprite.timer++;
			if (sprite.timer < 45) {
				if (GameUtil.frameCount % 4 == 0)
					for (int k = 0; k < 1; k++) {
						Sprite spark;
						(spark = world.spriteTable[7].copy()).setFinePosition((GameUtil
								.random(player.x - 5, player.x + 5) << 6), (GameUtil
								.random(player.y - 5, player.y + 5) << 6));
						world.addSprite(9, spark);
					}

			} else if (sprite.timer == 45) {
				player.extra[15] += 200;
				sprite.state = 3;
				if (!GameUtil.hasFlag(unlockFlags, 4096)) {
					textIndex = 1;
					textWidth = 0;
					pendingEvents = GameUtil.setFlag(pendingEvents, true, 256);
				}
				if (level == 1) {
					if (sprite.type == 6) {
						subState = 22;
						stateTimer = 0;
						GameCanvas.setPendingPhase(8);
						break;
					}
					if (sprite.type == 3) {
						subState = 23;
						stateTimer = 0;
						GameCanvas.setPendingPhase(8);
					}
				}
			}
			break;
		case 3:
			if (sprite.type == 3) {
				sprite.visible = false;
				world.removeSprite(2, sprite);
			}
			break;
		}
	}

	// Sets up a newly spawned sprite by its type; i is the spawn direction
	private void initSprite(Sprite sprite, int i) {
		long bit;
		// Mask 0x11802 selects types 1, 11, 12 and 16 for setSpriteState. Groups 2 and 5 get a
		// fresh ten-slot extra array before the per-type setup writes into it. Every case leaves
		// through return except types 0 and 21, which fall to the visibility line at the end.
		if (((bit = 1 << sprite.type) & 0x11802L) != 0L)
			setSpriteState(
					sprite,
					i);
		switch (sprite.group) {
		case 2:
		case 5:
			sprite.extra = new int[10];
			break;
		default:
			break;
		}
		Sprite flagged;
		boolean visible;
		switch (sprite.type) {
		case 0: {
			sprite.extra[1] = defaultValues[0];
			sprite.extra[13] = 0;
			Sprite tmp;
			short angle;
			// Spawn directions 0, 3, 2 and 1 map to headings of 90, 180, 270 and 0 degrees in
			// 64ths. updatePlayer then runs once so that projectedSpawns is valid before the first
			// tick.
			if (i == 0) {
				tmp = sprite;
				angle = 5760;
				tmp.angle = angle;
			} else if (i == 3) {
				tmp = sprite;
				angle = 11520;
				tmp.angle = angle;
			} else if (i == 2) {
				tmp = sprite;
				angle = 17280;
				tmp.angle = angle;
			} else if (i == 1) {
				tmp = sprite;
				angle = 0;
				tmp.angle = angle;
			}
			updatePlayer(sprite);
			spawnChild(sprite, 17, 0);
			flagged = sprite;
			visible = true;
			break;
		}
		case 1:
			return;
		case 2: {
			sprite.extra[5] = 1;
			Sprite tmp;
			int mode;
			if (i == 0 || i == 2) {
				tmp = sprite;
				mode = 0;
				tmp.setAnimation(mode);
			} else if (i == 3 || i == 1) {
				tmp = sprite;
				mode = 1;
				tmp.setAnimation(mode);
			}
			sprite.visible = false;
			sprite.state = 0;
			// Shifts the goal from its cell centre by half its box size minus half a cell.
			sprite.setPosition(sprite.x + (sprite.shape.getWidth(0) >> 1)
					- (world.gridWidth >> 1),
					sprite.y - (sprite.shape.getHeight(0) >> 1)
							+ (world.gridHeight >> 1));
		}
			return;
		case 3:
			if (GameUtil.hasFlag(unlockFlags, 1 << sprite.scriptIndex))
				sprite.scriptIndex = 0;
			return;
		case 4: {
			int max;
			// Places the sprite off-view on the side the wind comes from, so it drifts in with the
			// wind velocity. reach is the larger view side plus half the sprite width; the offset
			// along the wind heading is subtracted from the view centre with random spread.
			int reach = (max = Math.max(viewport.width, viewport.height))
					+ (sprite.shape.getWidth(0) >> 1);
			int bx = MathUtil.mul(
					MathUtil.cos(player.extra[9] << 6), reach);
			int by = MathUtil.mul(
					MathUtil.sin(player.extra[9] << 6), reach);
			int sx = (((bx - viewport.width) > 0) ? -1
					: 1) * viewport.width >> 1;
			int sy = (((by - viewport.height) > 0) ? -1
					: 1) * viewport.height >> 1;
			sprite.setFinePosition(
					viewport.scrollX + (viewport.width >> 1)
							- GameUtil.random(bx - sx, bx + sx) << 6,
					viewport.scrollY + (viewport.height >> 1)
							- GameUtil.random(by - sy, by + sy) << 6);
			sprite.velX = player.extra[11];
			sprite.velY = player.extra[12];
		}
			return;
		case 5: {
			sprite.extra[7] = sprite.x;
			sprite.extra[8] = sprite.y;
			// The orbit radius is random between width/16 and width/4, and the angular speed
			// random from -5 to 5; values smaller than 3 in size become 3.
			sprite.extra[6] = GameUtil.random(width >> 4, width >> 2);
			sprite.extra[5] = sprite.extra[6];
			int d1 = GameUtil.random(-5, 5);
			sprite.extra[9] = Math
					.abs(d1) < 3 ? 3
							: d1;
			spawnChild(sprite, 5, 0);
			// scriptIndex 1 spawns four more orbiting sprites. The first stays hidden in group 2
			// with scriptIndex 1, which updateSpin does not move. The other three orbit small
			// radii of 5-20 px in group 9, each with its own child.
			if (sprite.scriptIndex == 1) {
				sprite.scriptIndex = 0;
				for (int k = 0; k < 4; k++) {
					Sprite spark;
					(spark = world.spriteTable[5].copy()).setPosition(sprite.x, sprite.y);
					spark.extra[7] = spark.x
							+ GameUtil.random(-4, 4);
					spark.extra[8] = spark.y
							+ GameUtil.random(-4, 4);
					spark.extra[6] = GameUtil.random(5, 20);
					spark.extra[5] = spark.extra[6];
					int d2 = GameUtil.random(-5, 5);
					spark.extra[9] = Math
							.abs(d2) < 2 ? 2
									: d2;
					if (k != 0) {
						spark.scriptIndex = 0;
						world.addSprite(9, spark);
						spawnChild(spark, 5, 0);
						updateSpin(spark);
					} else {
						spark.scriptIndex = 1;
						spark.visible = false;
						world.addSprite(2, spark);
					}
				}
			}
			updateSpin(sprite);
		}
			return;
		case 6:
			sprite.state = 0;
			return;
		case 8:
			return;
		case 9:
			return;
		case 11:
			sprite.extra[0] = defaultValues[3];
			return;
		case 12:
			sprite.extra[0] = defaultValues[2];
			return;
		case 14:
			// The two slots hold the projectedSpawns indices of state-1 sparks.
			sprite.extra = new int[2];
			sprite.depth--;
			return;
		case 16:
			sprite.state = 0;
			sprite.visible = false;
			// The start position is kept so updateTimedEffect can return the sprite to it.
			sprite.extra[1] = sprite.fineX;
			sprite.extra[2] = sprite.fineY;
			sprite.extra[0] = GameUtil.random(20, 50);
			return;
		case 21:
			sprite.setPosition(sprite.x + (world.gridWidth >> 1),
					sprite.y
							- (world.gridHeight >> 1));
			flagged = sprite;
			visible = false;
			break;
		default:
			return;
		}
		flagged.visible = visible;
	}

	private Sprite spawnChild(Sprite owner, int kind, int mode) {
		// Creates a child from table entry kind, 3 px up and left of the owner, and links the two
		// both ways. It is placed one depth step lower in group 8 and positioned once immediately,
		// so it is in place on the first frame.
		Sprite child;
		(child = world.spriteTable[kind].copy()).setFinePosition(owner.fineX - 192, owner.fineY - 192);
		child.setAnimation(mode);
		child.link = owner;
		owner.link = child;
		child.depth--;
		world.addSprite(8, child);
		switch (owner.type) {
		case 0:
			updateAttached(child);
			break;
		case 5:
			updateFollower(child);
		default:
			break;
		}
		return child;
	}

	private static void setSpriteState(Sprite sprite, int i) {
		// Maps spawn direction 0-3 to an orientation. Directions 0 and 2 also set direction to 4
		// and 0; other values leave the sprite unchanged.
		if (i == 0) {
			sprite.setOrientation(5);
			sprite.direction = 4;
		} else {
			Sprite tmp;
			int state;
			if (i == 3) {
				tmp = sprite;
				state = 2;
			} else if (i == 2) {
				sprite.setOrientation(6);
				sprite.direction = 0;
				return;
			} else if (i == 1) {
				tmp = sprite;
				state = 0;
			} else {
				return;
			}
			tmp.setOrientation(state);
		}
	}

	private void setViewMode(MapRenderer view, byte mode) {
		int value;
		// Mode 0 puts the view below the HUD and requests a full HUD repaint (-1). Mode 1 uses the
		// whole screen and clears all HUD bits. Other modes change nothing.
		switch (mode) {
		case 0:
			view.setPosition(originX, originY + hudHeight);
			view.setSize(width, height - hudHeight);
			value = -1;
			break;
		case 1:
			view.setPosition(originX, originY);
			view.setSize(width, height);
			value = 0;
			break;
		default:
			return;
		}
		pendingEvents = value;
	}

	// Advances the star reward animation that flies a star into the HUD
	private void updateFete() {
		// Runs only while no dialog is shown, and requests a full HUD repaint each tick. Step 30
		// places the star left of the bar, and 32 fills the bar over 40 ticks with sparks along
		// it. Step 33 bursts at the bar's end and moves on at tick 3, while 31 starts the star at
		// the player instead. Step 34 flies the star to the next slot and 35 awards it.
		if (eventActive && !messageBox.active) {
			pendingEvents = -1;
			switch (subState) {
			case 30:
				starPos[0] = innerX - statusImages.images[0].getWidth() - 4;
				starPos[1] = midY;
				starTimer = 0;
				subState = 32;
				break;
			case 31:
				starPos[0] = viewport.toScreenX(player.x);
				starPos[1] = viewport.toScreenY(player.y);
				starTimer = 0;
				subState = 34;
				Sound.play(1);
				break;
			case 32:
				starTimer++;
				if (starTimer == 40) {
					starTimer = 0;
					subState = 33;
				}
				for (int k = 0; k < 1; k++) {
					Sprite spark;
					(spark = world.spriteTable[20].copy()).setPosition(
							viewport.scrollX
									+ innerX
									+ stepWidth
									* starTimer / 40
									- originX,
							viewport.scrollY
									+ midY
									- hudHeight
									- originY
									+ GameUtil.random(-10, 10));
					world.addSprite(9, spark);
				}

				break;
			case 33:
				starTimer++;
				if (starTimer == 1) {
					spawnBurst(
							innerX + stepWidth,
							midY,
							5, 0, 360, 10240, 5);
					break;
				}
				if (starTimer == 3) {
					starTimer = 0;
					subState = 34;
					Sound.play(1);
				}
				break;
			case 34: {
				pendingEvents |= 16;
				int baseX = originX
						+ (width / 4 * 0 + 1);
				int baseY = originY + (hudHeight >> 1) + 2;
				int barH = (hudHeight >> 1) - 2;
				// The target is the centre of the next empty slot, 10 px further per earned star,
				// matching drawHud's slot spacing; arriving within 3 px ends the flight.
				int targetX = baseX + player.extra[13]
						* 10 + 2
						+ (statusImages.images[0].getWidth() >> 1);
				int targetY = baseY + (barH >> 1);
				starPos = clampedPoint(
						starPos[0], starPos[1], targetX, targetY, 4,
						MathUtil.toFixed(0, 100),
						1280);
				if (Math.abs(targetX - starPos[0]) <= 3
						&& Math.abs(targetY - starPos[1]) <= 3) {
					starTimer = 0;
					subState = 35;
					break;
				}
			}
				break;
			case 35: {
				addStars(100);
				pendingEvents |= 16;
				eventActive = false;
				break;
			}
			}
		}
	}

	private void drawFete(Graphics graphics) {
		// Draws the 7 px progress bar in steps 32 and 33, and the star in every step except 30, 31
		// and 35. Before step 34 the star's draw argument cycles through flashOffsets.
		if (eventActive) {
			Graphics g1;
			int barX, barY, barW2;
			switch (subState) {
			case 32:
				g1 = graphics;
				barX = innerX;
				barY = midY - 3;
				barW2 = stepWidth * starTimer / 40;
				GameUtil.fillRect(g1, barX, barY, barW2, 7, -196864);
				GameUtil.drawRect(graphics, innerX, midY - 3, stepWidth, 7, 1,
						-39424);
				break;
			case 33:
				g1 = graphics;
				barX = innerX;
				barY = midY - 3;
				barW2 = stepWidth;
				GameUtil.fillRect(g1, barX, barY, barW2, 7, -196864);
				GameUtil.drawRect(graphics, innerX, midY - 3,
						stepWidth, 7, 1, -39424);
				break;
			default:
				break;
			}
			if (subState != 30 && subState != 35
					&& subState != 31)
				GameUtil.drawImageInBox(
						graphics,
						statusImages.images[0],
						starPos[0],
						starPos[1],
						0,
						0,
						subState < 34 ? (int) flashOffsets[GameUtil.frameCount
								% flashOffsets.length]
								: 0,
						3);

		}
	}

	// Scrolls the hint ticker in the HUD and picks the next hint
	private void updateBanner(boolean force) {
		if (!GameUtil.hasFlag(unlockFlags, 4096))
			if (GameUtil.hasFlag(pendingEvents, 256)) {
				// Phase 0 clears the caption image, renders captions[textIndex] at offset 0 and
				// jumps to phase 4; later phases scroll the image left 3 px per tick. Once the
				// image passes the left limit, the caption is re-rendered further left by the
				// overshoot and the image reset to that limit, so captions longer than the image
				// stream through it. When the offset reaches the text width, the ticker stops.
				if (bannerPhase == 0) {
					scrollX = originX + width;
					scrollY = originY + ((hudHeight >> 1) + 1);
					textWidth = GameUtil
							.stringWidth(captions[textIndex]);
					textOffset = 0;
					bandX = originX + (width / 4 * 1 + 1);
					bandY = originY + (hudHeight >> 1);
					bandW = width * 3 / 4 - 2;
					bandH = (hudHeight >> 1) - 2;
					GameUtil.fillRect(bannerGraphics, 0, 0,
							bannerGraphics.getClipWidth(),
							bannerGraphics.getClipHeight(), -27136);
					GameUtil.drawText(bannerGraphics,
							captions[textIndex],
							textOffset,
							0,
							-1,
							-16777216, 0);
					bannerPhase = 4;
				} else if (bannerPhase == 1) {
					bandH = 5;
				} else if (bannerPhase == 2) {
					bandH = 10;
				} else if (bannerPhase == 3) {
					bandH = 18;
				} else if (bannerPhase == 4) {
					bandH = GameUtil.fontHeight + 2;
				} else if (bannerPhase > 4) {
					scrollX -= 3;
					if (scrollX < originX + width * 1 / 4
							- Config.MAX_TEXT_WIDTH) {
						if (Math.abs(textOffset) >= textWidth) {
							resetBanner();
							return;
						}
						GameUtil.fillRect(bannerGraphics, 0, 0,
								bannerGraphics.getClipWidth(),
								bannerGraphics.getClipHeight(), -27136);
						GameUtil.drawText(bannerGraphics,
								captions[textIndex],
								textOffset += (scrollX - (originX + width * 1 / 4)), 0,
								-1, -16777216, 0);
						scrollX = originX + width * 1 / 4;
					}
				}
				if (fadingIn)
					bannerPhase++;
			} else if (GameUtil.frameCount % 100 == 0 || force) {
				GameScreen screen;
				int nextText;
				l1: {
					if (timeLeft < 500
							&& player.extra[13] < levelData[level - 1][5]) {
						int idx = world.spriteLists[2].length - 1;
						while (true) {
							if (idx < 0)
								break l1;
							Sprite sprite;
							if (((sprite = world.spriteLists[2][idx]).type == 3 || sprite.type == 6)
									&& sprite.state != 3) {
								screen = this;
								nextText = 3;
								break;
							}
							if (sprite.type == 8 && sprite.state == 0) {
								screen = this;
								nextText = 2;
								break;
							}
							idx--;
						}
					} else {
						screen = this;
						nextText = GameUtil.random(4, 17);
					}
					screen.textIndex = nextText;
				}
				bannerPhase = 0;
				pendingEvents = GameUtil.setFlag(pendingEvents, true, 256);
			}
	}

	public final void update() {
		// Three modes. With a menu open (paths set), only the menu result is handled; while
		// paused, widget 8 is shown until play resumes. Otherwise dialog events are handled and
		// the current phase runs, and branches that break out of the phase switch store nextState
		// in stateTimer at the end.
		if (GameCanvas.paths != null) {
			GameCanvas.setPaused(false);
			if (GameCanvas.transition != 0)
				pendingEvents = -1;
			// Menu results: -2 resumes play and rebuilds the camera, 1 leaves for screen 2, and 16
			// rebuilds the camera and restarts the level through phase 10.
			switch (GameCanvas.updateMenu()) {
			case -2:
				GameCanvas.unloadSprites();
				GameCanvas.setPaused(false);
				openMenu(new byte[] {});
				restoreCamera();
				return;
			case 1:
				GameCanvas.switchScreenSub(2, 2);
				GameUtil.loadProgress = 0;
				return;
			case 16:
				GameCanvas.unloadSprites();
				restoreCamera();
				GameCanvas.setPendingPhase(10);
				break;
			}
			return;
		}
		if (GameCanvas.paused) {
			openMenu(new byte[] {
				8
			});
			if (!GameCanvas.isPressed(65536) && (GameCanvas.isPressed(131072)
					|| GameCanvas.hasWidgetAnchored(8))) {
				GameCanvas.setPaused(false);
				openMenu(new byte[] {});
				GameCanvas.setPendingPhase(0);
				return;
			}
		} else {
			GameScreen screen;
			int nextState;
			if (GameCanvas.transition != 0)
				pendingEvents = -1;
			char typed;
			if ((typed = messageBox.advance()) != '0')
				onDialogEvent(typed, true);

			switch (GameCanvas.phase) {
			case 0:
				// Counts down only outside map mode, dialogs and events; at 0 game over is queued
				// with fadingIn set.
				if (!mapMode && !messageBox.active && !eventActive && --timeLeft <= 0) {
					stateTimer = 0;
					fadingIn = true;
					GameCanvas.setPendingPhase(4);
					return;
				}
				updateBanner(false);
				updateFete();
				// The timer digits are repainted every tick.
				pendingEvents = GameUtil.setFlag(pendingEvents, true, 128);
				if (GameCanvas.isPressed(131072) || GameCanvas.hasWidgetAnchored(11)
						|| GameCanvas.hasWidgetAnchored(12)) {
					mapMode = !mapMode;
					openMenu(new byte[] {});
					return;
				}
				// Leaving for stage 2 resets the ticker and releases the renderer; restoreCamera
				// brings it back when the menu returns -2 or 16.
				if (GameCanvas.isPressed(65536) || GameCanvas.hasWidgetAnchored(9)) {
					resetBanner();
					pendingEvents = -1;
					GameCanvas.loadStage(2, 0, 100);
					GameCanvas.centerY = hudTop;
					saveAndClear();
					return;
				}
				if (GameCanvas.isPressed(2048)) {
					toggleChip();
					return;
				}
				if (GameCanvas.isPressed(1024)) {
					toggleTicker();
					return;
				}
				if (GameCanvas.pointerInRect(originX + width - 28,
						originY + hudHeight, 28, 28)) {
					toggleChip();
					return;
				}
				if (GameCanvas.pointerInRect(originX + width * 1 / 4,
						originY + (hudHeight >> 1),
						width * 3 / 4, hudHeight >> 1)) {
					toggleTicker();
					return;
				}
				handleInput();
				updateEffects();
				// Targets and the player freeze in map mode and during dialogs, while effects,
				// enemies and children keep moving.
				if (!mapMode && !messageBox.active) {
					updateTargets();
					updatePlayers();
				}
				updateEdgeIndicators();
				updateEnemies();
				updateChildren();
				EffectManager.setOrigin(world.renderer.lastScrollX
						- world.renderer.scrollX, world.renderer.lastScrollY
						- world.renderer.scrollY);
				updateCameraOffsets();
				// Newly uncovered map cells are spawned after the camera has moved this tick.
				spawnEntries(world.queryMoved(viewport.centerX(),
						viewport.centerY()));
				return;
			case 1:
				if (!GameCanvas.isPressed(65536) && GameCanvas.isPressed(131072)) {
					GameCanvas.setPendingPhase(0);
					return;
				}
				return;
			case 3:
				return;
			case 4: // Game over
				// Game over: at tick 0 the four letters are placed just below the screen, centred
				// as a row. After tick 20 the first rises cellSize px per tick until it passes
				// mid-screen, and the others follow it. After tick 40 a key press restarts the
				// level through phase 10.
				if (stateTimer == 0) {
					bubblePositions = new int[4][2];
					for (int k = 0; k < bubblePositions.length; k++) {
						bubblePositions[k][0] = originX
								+ (width - (4 * uiImages.images[6].getWidth() + 6) >> 1);
						bubblePositions[k][1] = originY + height;
					}
				} else if (stateTimer > 40 && GameCanvas.isPressed(-1))
					GameCanvas.setPendingPhase(10);
				else if (stateTimer > 20) {
					for (int k = bubblePositions.length - 1; k >= 0; k--)
						if (k == 0) {
							if (bubblePositions[0][1] > originY
									+ (height >> 1)) {
								bubblePositions[k][1] = originY + height
										- cellSize * (stateTimer - 20);
							}
						} else {
							bubblePositions[k][0] = bubblePositions[k - 1][0]
									+ uiImages.images[6].getWidth() + 2;
							bubblePositions[k][1] = bubblePositions[k - 1][1];
						}

				}
				if (fadingIn) {
					screen = this;
					nextState = screen.stateTimer + 1;
				} else {
					screen = this;
					nextState = screen.stateTimer - 1;
				}
				break;
			case 6: // Results
				switch (subState) {
				case 4:
					if (GameCanvas.isPressed(-1)) {
						stateTimer = 0;
						subState = 5;
					}
					break;
				default:
					break;
				}
				if (fadingIn) {
					screen = this;
					nextState = screen.stateTimer + 1;
					break;
				}
				return;
			case 7: // Level intro
				stateTimer++;
				// Intro steps, each ending at a Config.INTRO_STEPS value. Up to [0] the screen
				// waits, and on its last tick builds the info box. Until [1] the box is shown,
				// with a key skipping it after half the step. Until [2] and [3] the goal is shown
				// or panned to. Until [4] the camera pans back and waits for a key, and then play
				// or a scripted scene starts.
				if (stateTimer < Config.INTRO_STEPS[0]) {
					if (stateTimer == Config.INTRO_STEPS[0] - 1) {
						String s1 = "";
						if ((levelData[level - 1][1] & 2) != 0)
							s1 = infoLabels[4];
						String s2 = "";
						String s3;
						StringBuffer buffer;
						String s4;
						int i1;
						int i2;
						// The direction text is cut from the first four characters of
						// infoLabels[5]: even directions take one character and odd ones two. For
						// example, direction 1 takes characters 0-1 and direction 3 joins
						// character 2 with character 1. Character 4 follows the strength.
						switch (levelData[level - 1][2]) {
						case 0:
							s3 = infoLabels[5].substring(0, 1);
							s2 = s3;
							break;
						case 1:
							s3 = infoLabels[5].substring(0, 2);
							s2 = s3;
							break;
						case 2:
							s3 = infoLabels[5].substring(1, 2);
							s2 = s3;
							break;
						case 3:
							buffer = new StringBuffer(
									String.valueOf(infoLabels[5]
											.substring(2, 3)));
							s4 = infoLabels[5];
							i1 = 1;
							i2 = 2;
							s3 = buffer.append(s4.substring(i1, i2)).toString();
							s2 = s3;
							break;
						case 4:
							s3 = infoLabels[5].substring(2, 3);
							s2 = s3;
							break;
						case 5:
							s3 = infoLabels[5].substring(2, 4);
							s2 = s3;
							break;
						case 6:
							s3 = infoLabels[5].substring(3, 4);
							s2 = s3;
							break;
						case 7:
							buffer = new StringBuffer(
									String.valueOf(infoLabels[5]
											.substring(0, 1)));
							s4 = infoLabels[5];
							i1 = 3;
							i2 = 4;
							s3 = buffer.append(s4.substring(i1, i2)).toString();
							s2 = s3;
							break;
						default:
							break;
						}
						String s5 = new StringBuffer(String.valueOf(infoLabels[3]))
								.append(s2).append(" ").append(levelData[level - 1][3])
								.append(infoLabels[5].substring(4, 5)).toString();
						captions[0] = levelData[level - 1][3] <= 0 ? captions[0]
								: new StringBuffer(String.valueOf(captions[0]
										.substring(0, 5))).append(s5).toString();
						// Info text lines are split by '|'. They give the title, level number,
						// flag text and wind, then the goal text from column 4, the star
						// requirement when it is not 0, and the time limit in minutes.
						infoText = new StringBuffer(String.valueOf(infoLabels[0]))
								.append('|')
								.append(infoLabels[1])
								.append(levelData[level - 1][0])
								.append(infoLabels[1].substring(0, 1))
								.append('|')
								.append(infoLabels[2])
								.append(s1)
								.append('|')
								.append(levelData[level - 1][3] > 0 ? s5 : "")
								.append('|')
								.append("      ")
								.append(infoLabels[levelData[level - 1][4]])
								.append(
										levelData[level - 1][5] == 0 ? ""
												: new StringBuffer(
														String.valueOf(infoLabels[13]))
														.append(levelData[level - 1][5])
														.append(infoLabels[14]).toString())
								.append(levelData[level - 1][6]).append(
										infoLabels[15]).toString();
						int boxX = (width >> 2) * 3 - 16;
						int boxY = (height - hudHeight >> 2) * 3 - 16 - 30;
						textBox = new SpeechBubble(2,
								boxX, boxY, -39424, -13353646, 0, 0);
						textBox.firstLine = 0;
						textBox.setText(infoText);
					}
					return;
				}
				if (stateTimer < Config.INTRO_STEPS[1]) {
					textBox.update();
					// Holding stateTimer just below [1] keeps the box up until a key is pressed
					// after the halfway tick; the key jumps straight to [1].
					if (stateTimer > Config.INTRO_STEPS[1] - 2)
						stateTimer = Config.INTRO_STEPS[1] - 2;
					if (stateTimer > Config.INTRO_STEPS[0]
							+ (Config.INTRO_STEPS[1] - Config.INTRO_STEPS[0] >> 1)
							&& GameCanvas.isPressed(-1)) {
						stateTimer = Config.INTRO_STEPS[1];
						textBox.setText("");
					}
					return;
				}
				if (stateTimer < Config.INTRO_STEPS[2]) {
					// When distance() to the goal is below width << 6, the goal is shown in place.
					// stateTimer then jumps to [4], which skips both pans and starts the level.
					if (distance(
							player.fineX,
							player.fineY,
							targetSprite.fineX,
							targetSprite.fineY) < (width << 6)) {
						if (stateTimer < Config.INTRO_STEPS[2] - 1) {
							targetSprite.visible = true;
							targetSprite.animate();
							return;
						}
						targetSprite.visible = false;
						screen = this;
						nextState = Config.INTRO_STEPS[4];
						break;
					}
					return;
				}
				if (stateTimer < Config.INTRO_STEPS[3]) {
					int[] tp = getTargetPos();
					viewport.follow(tp[0], tp[1], 25, 25);
					targetSprite.visible = true;
					targetSprite.animate();
					return;
				}
				if (stateTimer < Config.INTRO_STEPS[4]) {
					targetSprite.visible = false;
					if (stateTimer > Config.INTRO_STEPS[4] - 2)
						stateTimer = Config.INTRO_STEPS[4] - 2;
					viewport.follow(player.x, player.y,
							25, 25);
					if (GameCanvas.isPressed(-1)) {
						screen = this;
						nextState = Config.INTRO_STEPS[4];
						break;
					}
					return;
				}
				stateTimer = 0;
				viewport.centerOn(player.x, player.y);
				openMenu(new byte[] {});
				// Level 1 goes to the tutorial (phase 8) and level 7 to its scene (phase 9). Other
				// levels reveal the goal at once when the star requirement is already met, for
				// example when 0 stars are needed.
				if (level == 1) {
					subState = 20;
					GameCanvas.setPendingPhase(8);
					Sound.play(2);
				} else if (level == 7) {
					subState = 45;
					stateTimer = 0;
					GameCanvas.setPendingPhase(9);
				} else {
					if (player.extra[13] >= levelData[level - 1][5]) {
						targetSprite.visible = true;
						targetSprite.state = 1;
					}
					GameCanvas.setPendingPhase(0);
					Sound.play(2);
				}
				return;
			case 8: {
				DialogPlayer dlg;
				char code;
				// Tutorial: step 20 starts dialog K. Steps 21-23 add a sprite at a fixed cell, pan
				// to it for 20 ticks, and then start dialog L, M or N. onDialogEvent moves from 20
				// to 21 and from the other steps back to play.
				switch (subState) {
				case 20:
					dlg = messageBox;
					code = 'K';
					dlg.start(code);
					break;
				case 21:
					if (stateTimer == 0) {
						focusSprite = world.spriteTable[6].copy();
						focusSprite.state = 0;
						focusSprite.setPosition(6 * world.gridWidth,
								11 * world.gridHeight);
						world.addSprite(2, focusSprite);
					} else if (stateTimer < 20) {
						viewport.follow(focusSprite.x,
								focusSprite.y, 25, 25);
					} else if (stateTimer == 20) {
						dlg = messageBox;
						code = 'L';
						dlg.start(code);
					}
					break;
				case 22:
					if (stateTimer == 0) {
						focusSprite = world.spriteTable[3].copy();
						focusSprite.state = 0;
						focusSprite.setPosition(10 * world.gridWidth,
								5 * world.gridHeight);
						world.addSprite(2, focusSprite);
					} else if (stateTimer < 20) {
						viewport.follow(focusSprite.x,
								focusSprite.y, 25, 25);
					} else if (stateTimer == 20) {
						dlg = messageBox;
						code = 'M';
						dlg.start(code);
					}
					break;
				case 23:
					if (stateTimer == 0) {
						focusSprite = world.spriteTable[8].copy();
						focusSprite.state = 0;
						focusSprite.setPosition(15 * world.gridWidth,
								7 * world.gridHeight);
						world.addSprite(2, focusSprite);
					} else if (stateTimer < 20) {
						viewport.follow(focusSprite.x,
								focusSprite.y, 25, 25);
					} else if (stateTimer == 20) {
						dlg = messageBox;
						code = 'N';
						dlg.start(code);
					}
					break;
				}
				updateCameraOffsets();
				screen = this;
				nextState = screen.stateTimer + 1;
				break;
			}
			case 9:
				// Level-7 scene: step 45 starts dialog R. Step 46, entered through dialog event
				// '9', pans to the first type-21 sprite for 20 ticks. Step 47 waits for a key
				// after 10 ticks, and 48 pans back to the player and starts play.
				switch (subState) {
				case 45:
					stateTimer++;
					if (stateTimer == 1)
						messageBox.start('R');
					break;
				case 46:
					stateTimer++;
					if (stateTimer < 20) {
						short fx = 0, fy = 0;
						for (int k = world.spriteLists[2].length - 1; k >= 0; k--) {
							Sprite sprite;
							if ((sprite = world.spriteLists[2][k]).type == 21) {
								fx = sprite.x;
								fy = sprite.y;
								break;
							}
						}
						viewport.follow(fx, fy, 25, 25);
					} else {
						stateTimer = 0;
						subState = 47;
					}
					break;
				case 47:
					stateTimer++;
					if (stateTimer > 10
							&& GameCanvas.isPressed(-1)) {
						stateTimer = 0;
						subState = 48;
					}
					break;
				case 48:
					stateTimer++;
					if (stateTimer < 20) {
						viewport.follow(player.x, player.y,
								25, 25);
					} else {
						if (player.extra[13] >= levelData[level - 1][5]) {
							targetSprite.visible = true;
							targetSprite.state = 1;
						}
						GameCanvas.setPendingPhase(0);
						Sound.play(2);
					}
					break;
				}
				return;
			case 10:
				return;
			default:
				return;
			}
			screen.stateTimer = nextState;
		}
	}

	private void toggleTicker() {
		// Flips bit 4096 of unlockFlags. Hiding stops the ticker and repaints the HUD, and showing
		// forces a new caption; either way dialog U or V reports the new state.
		unlockFlags = GameUtil.setFlag(unlockFlags, !GameUtil.hasFlag(unlockFlags, 4096), 4096);
		if (GameUtil.hasFlag(unlockFlags, 4096)) {
			pendingEvents = -1;
			resetBanner();
		} else
			updateBanner(true);
		messageBox.start(GameUtil.hasFlag(unlockFlags, 4096) ? 'U' : 'V');
	}

	private void toggleChip() {
		// Works only with chip bit 4. Switching bit 2048 also recentres the turn value extra[4] to
		// 0.
		if (GameUtil.hasFlag(chipFlags, 4)) {
			player.extra[4] = 0;
			chipFlags = GameUtil.setFlag(chipFlags, !GameUtil.hasFlag(chipFlags, 2048), 2048);
			messageBox.start(GameUtil.hasFlag(chipFlags, 2048) ? 'S' : 'T');
		}
	}

	private void updateCameraOffsets() {
		// Stores two screen points in extra[5]-[8]. The first lies behind the player along its
		// heading, from MathUtil.mul of 42 with the cosine and sine. The second lies further back
		// along the heading plus the turn value extra[4]. Both are converted from map to screen
		// with the scroll and view origin.
		player.extra[5] = player.x - MathUtil.mul(42, MathUtil.cos(player.angle));
		player.extra[6] = player.y - MathUtil.mul(42, MathUtil.sin(player.angle));
		player.extra[7] = player.extra[5] - MathUtil.mul(10, MathUtil.cos(player.angle + player.extra[4]));
		player.extra[8] = player.extra[6] - MathUtil.mul(10, MathUtil.sin(player.angle + player.extra[4]));
		player.extra[5] += -viewport.scrollX + viewport.screenX;
		player.extra[6] += -viewport.scrollY + viewport.screenY;
		player.extra[7] += -viewport.scrollX + viewport.screenX;
		player.extra[8] += -viewport.scrollY + viewport.screenY;
	}

	private int[] getTargetPos() {
		// Camera point for the intro pan: for action 0 it shifts right by half the goal's width,
		// otherwise up by half its height.
		int[] pos;
		(pos = new int[] {
					targetSprite.x, targetSprite.y
				})[0] += targetSprite.action == 0 ? targetSprite.shape.getWidth(0) >> 1 : 0;
		pos[1] -= targetSprite.action == 0 ? 0 : targetSprite.shape.getHeight(0) >> 1;
		return pos;
	}

	private void resetBanner() {
		// Puts the ticker back off the right edge with no band, and clears bit 256 so the next
		// pick starts it again.
		scrollX = originX + width;
		scrollY = originY + ((hudHeight >> 1) + 1);
		bandH = 0;
		bannerPhase = 0;
		pendingEvents = GameUtil.setFlag(pendingEvents, false, 256);
	}

	private void loadSaveData() {
		// Loads the saved totals from config slots 75-77 (a negative 76 is read as 0) and the time
		// limit. Stars always restart at 0 for each level.
		unlockFlags = GameCanvas.getConfigInt(79);
		chipFlags = GameCanvas.getConfigInt(81);
		player.extra[0] = GameCanvas.getConfigInt(75);
		player.extra[15] = GameCanvas.getConfigInt(76);
		player.extra[15] = player.extra[15] < 0 ? 0 : player.extra[15];
		player.extra[16] = GameCanvas.getConfigInt(77);
		timeLeft = levelData[level - 1][6] * 60 << 4;
		player.extra[16] = GameCanvas.getConfigInt(77);
		player.extra[13] = 0;
	}

	private void saveProgress(int i) {
		// i is the finished level's row. Per-level slots at 0+i, 15+i, 30+i, 45+i and 60+i hold
		// the extra[0] value, the gains of extra[15] and extra[16] over the saved totals, the
		// stars and the time left. The running totals are then overwritten, with bit 4096 cleared
		// first. A -2 in the next level's slot 15+i+1 becomes -1, and that level is selected in
		// PlayScreen.
		GameCanvas.setConfigInt(0 + i, player.extra[0]);
		int d1;
		int i1 = (d1 = GameCanvas.getConfigInt(76)) < 0 ? 0 : d1;
		GameCanvas.setConfigInt(15 + i, player.extra[15] - i1);
		int d2 = GameCanvas.getConfigInt(77);
		GameCanvas.setConfigInt(30 + i, player.extra[16] - d2);
		GameCanvas.setConfigInt(45 + i, player.extra[13]);
		GameCanvas.setConfigInt(60 + i, timeLeft);
		unlockFlags = GameUtil.setFlag(unlockFlags, false, 4096);
		GameCanvas.setConfigInt(79, unlockFlags);
		GameCanvas.setConfigInt(81, chipFlags);
		GameCanvas.setConfigInt(78, level);
		GameCanvas.setConfigInt(75, player.extra[0]);
		GameCanvas.setConfigInt(77, player.extra[16]);
		GameCanvas.setConfigInt(76, player.extra[15]);
		if (GameCanvas.getConfigInt(15 + (i + 1)) == -2) {
			GameCanvas.setConfigInt(15 + (i + 1), -1);
			PlayScreen.selected = level - 1;
		}
	}

	private void drawSprites(Graphics graphics) {
		// Draws markers for types 3, 5, 6, 8 and 21 (mask 0x200168) not yet in state 3, clipped to
		// the view, at the view-relative point updateEdgeIndicators stored. In-view markers (image
		// 2) are drawn only in state 0, once with extra[3],[4] and once more with 2 and 10.
		graphics.setClip(viewport.screenX, viewport.screenY, viewport.width,
				viewport.height);
		for (int i = world.spriteLists[2].length - 1; i >= 0; i--) {
			Sprite sprite = world.spriteLists[2][i];
			long bit;
			if (((bit = 1 << sprite.type) & 0x200168L) != 0L
					&& sprite.state != 3) {
				Graphics g1;
				Image img;
				int dx;
				int dy;
				int sx;
				int sy;
				int sw;
				int sh;
				if (sprite.extra[2] == 2) {
					if (sprite.state != 0)
						continue;
					GameUtil.drawImageInBox(graphics, playingImagesA.images[sprite.extra[2]],
							viewport.screenX + sprite.extra[0],
							viewport.screenY + sprite.extra[1], 0, 0, sprite.extra[3], sprite.extra[4]);
					g1 = graphics;
					img = playingImagesA.images[sprite.extra[2]];
					dx = viewport.screenX + sprite.extra[0];
					dy = viewport.screenY + sprite.extra[1];
					sx = 0;
					sy = 0;
					sw = 2;
					sh = 10;
				} else {
					g1 = graphics;
					img = playingImagesA.images[sprite.extra[2]];
					dx = viewport.screenX + sprite.extra[0];
					dy = viewport.screenY + sprite.extra[1];
					sx = 0;
					sy = 0;
					sw = sprite.extra[3];
					sh = sprite.extra[4];
				}
				GameUtil.drawImageInBox(g1, img, dx, dy, sx, sy, sw, sh);
			}
		}
		graphics.setClip(originX, originY, width, height);
	}

	public final void render(Graphics graphics) {
		// Mirrors update's branches. During play the draw order is map, effects, radar, widgets,
		// markers, HUD and star reward; the dialog box is painted last, over every phase.
		if (GameCanvas.paths != null) {
			GameUtil.fillRect(graphics, originX, originY, width,
					height, -16777216);
			GameCanvas.drawMenu(graphics);
			return;
		}
		if (GameCanvas.paused) {
			world.paint(graphics);
			GameUtil.setFontSize(16);
			GameUtil.drawTextInBox(graphics, GameCanvas.texts[8],
					-1,
					-16776961,
					viewport.screenX,
					viewport.screenY,
					viewport.width,
					viewport.height,
					256, 3);
			GameUtil.setFontSize(8);
			GameCanvas.drawWidgets(graphics);
			return;
		}
		switch (GameCanvas.phase) {
		case 0: // Game screen
			world.paint(graphics);
			effects.paintEffects(graphics);
			if (mapMode)
				drawRadar(graphics);
			GameCanvas.drawWidgets(graphics);
			drawSprites(graphics);
			drawHud(graphics);
			drawFete(graphics);
			break;
		case 3:
			world.paint(graphics);
			drawSprites(graphics);
			break;
		case 4: // Game over
			world.paint(graphics);
			drawSprites(graphics);
			// Between ticks 1 and 20 the cause image is shown: 4 when time ran out, else 5.
			// Otherwise the letters are drawn, with a blinking prompt after tick 40.
			if (fadingIn) {
				if (stateTimer > 20 || stateTimer == 0)
					for (int k = 6; k <= 9; k++)
						GameUtil.drawImageFlip(graphics, uiImages.images[k],
								bubblePositions[k - 6][0],
								bubblePositions[k - 6][1],
								0);
				else
					GameUtil.drawImageInBox(graphics,
							uiImages.images[timeLeft <= 0 ? 4 : 5],
							originX + (width >> 1),
							originY + (height >> 1) - 20,
							0, 0, 0, 3);
				if (stateTimer > 40 && GameUtil.frameCount % 4 < 2)
					GameUtil.drawImageInBox(graphics, uiImages.images[2],
							originX + (width >> 1),
							originY + (height >> 1) + 50, 0, 0, 0, 3);
			}
			break;
		case 6:
			drawResult(graphics);
			break;
		case 7: // Level intro
			world.paint(graphics);
			drawSprites(graphics);
			if (stateTimer >= Config.INTRO_STEPS[0]) {
				Graphics g1;
				Image img;
				int dx;
				int dy;
				int dOff;
				// Until INTRO_STEPS[1] the panel, title and info box are drawn, plus a blinking
				// prompt after the halfway tick that matches the key check in update.
				if (stateTimer < Config.INTRO_STEPS[1]) {
					panelRenderer.drawAligned(
							graphics,
							(width >> 2) * 3,
							(height - hudHeight >> 2) * 3,
							originX + (width >> 1),
							originY + hudHeight + (height - hudHeight >> 1),
							-1, 3);
					GameUtil.drawTextInBox(
							graphics,
							infoLabels[0],
							-39424,
							-13353646,
							originX,
							originY + hudHeight + (height - hudHeight - textBox.height >> 1) - 15,
							width, 30, 0, 3);
					textBox.paint(
							graphics,
							originX + (width - textBox.width >> 1),
							originY + hudHeight
									+ (height - hudHeight - textBox.height >> 1) + 15);
					if (stateTimer > Config.INTRO_STEPS[0]
							+ (Config.INTRO_STEPS[1] - Config.INTRO_STEPS[0] >> 1)
							&& GameUtil.frameCount % 4 > 1) {
						g1 = graphics;
						img = uiImages.images[2];
						dx = originX + (width >> 1);
						dy = originY + hudHeight;
						dOff = 10;
						GameUtil.drawImageInBox(g1, img, dx, dy + dOff, 0, 0, 0, 3);
					}

				} else if (stateTimer >= Config.INTRO_STEPS[2]) {
					if (stateTimer >= Config.INTRO_STEPS[3]) {
						if (stateTimer < Config.INTRO_STEPS[4]) {
							if (stateTimer > Config.INTRO_STEPS[0]
									+ (Config.INTRO_STEPS[4] - Config.INTRO_STEPS[3] >> 1)
									&& GameUtil.frameCount % 4 > 1) {
								g1 = graphics;
								img = uiImages.images[2];
								dx = originX + (width >> 1);
								dy = originY + (height >> 1);
								dOff = 50;
								GameUtil.drawImageInBox(g1, img, dx, dy + dOff, 0, 0, 0, 3);

							}

						}
					}
				}
			}
			drawHud(graphics);
			break;
		case 8:
			world.paint(graphics);
			drawSprites(graphics);
			drawHud(graphics);
			break;
		case 9:
			world.paint(graphics);
			drawSprites(graphics);
			drawHud(graphics);
			if (subState == 47 && stateTimer > 10)
				GameUtil.drawImageInBox(graphics, uiImages.images[2],
						originX + (width >> 1),
						originY + (height >> 1) + 50, 0, 0, 0, 3);
			break;
		}
		messageBox.paint(graphics, 1, 100);
	}

	// Level results screen, animated step by step
	private void drawResult(Graphics graphics) {
		if (!fadingIn)
			world.paint(graphics);
		// drawResult advances subState and resets stateTimer itself, so the sequence moves only
		// while it is painted; update raises stateTimer and turns step 4 into 5 on a key press.
		// scoreDiff is the gain in extra[15] since the saved total.
		int scoreDiff = player.extra[15] - GameCanvas.getConfigInt(76);
		int stars = player.extra[13];
		int time = timeLeft;
		int lives = player.extra[0];
		int savedMoney = GameCanvas.getConfigInt(77);
		int d2;
		int savedScore = (d2 = GameCanvas.getConfigInt(76)) < 0 ? 0 : d2;
		// End bonus: 700 for five stars, else 500, added to extra[16], plus 500 to extra[15]. Both
		// are counted in at steps 8-9 and saved at step 10.
		int starTarget = stars == 5 ? 700 : 500;
		switch (subState) {
		case 0:
			world.paint(graphics);
			if (stateTimer > 20) {
				stateTimer = 0;
				subState = 1;
				break;
			}
			if (GameUtil.frameCount % 4 > 1)
				GameUtil.drawImageInBox(graphics, uiImages.images[0],
						originX, originY, width, height, 0, 3);
			return;
		case 1:
			drawPanels(
					graphics,
					interpolate(0, sidePanelWidth, 0, stateTimer, 5),
					interpolate(0, sidePanelHeight, 0, stateTimer, 5));
			if (stateTimer > 5) {
				stateTimer = 0;
				subState = 2;
				break;
			}
			return;
		case 2:
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			drawStrip(graphics, interpolate(
					0,
					titleX, 0,
					stateTimer,
					5), panelQuarter);
			if (stateTimer > 4) {
				stateTimer = 0;
				subState = 3;
				break;
			}
			return;
		case 3:
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			drawStrip(graphics, titleX, panelQuarter);
			drawBottomPanel(
					graphics,
					interpolate(0, titleX, 0,
							stateTimer, 5),
					panelQuarter,
					String.valueOf(scoreDiff),
					stars,
					formatTime(Math.max(0,
							time >> 4)),
					lives);
			if (stateTimer > 4) {
				stateTimer = 0;
				subState = 4;
				break;
			}
			return;
		case 4:
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			drawStrip(graphics, titleX, panelQuarter);
			drawBottomPanel(
					graphics,
					titleX,
					panelQuarter,
					String.valueOf(scoreDiff),
					stars,
					formatTime(Math.max(0,
							time >> 4)),
					lives);
			if (GameUtil.frameCount % 4 > 1)
				GameUtil.drawImageInBox(graphics, uiImages.images[2],
						originX,
						originY + sidePanelWidth, width,
						sidePanelHeight, 0, 3);
			return;
		case 5:
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			drawStrip(graphics, titleX, panelQuarter);
			drawBottomPanel(
					graphics,
					titleX,
					panelQuarter,
					String.valueOf(scoreDiff),
					stars,
					formatTime(Math.max(0,
							time >> 4)),
					lives);
			drawScoreRows(
					graphics,
					interpolate(
							0,
							sidePanelHeight, 0,
							stateTimer,
							5), String.valueOf(savedMoney),
					String.valueOf(savedScore));
			if (stateTimer > 8) {
				stateTimer = 0;
				subState = 6;
				break;
			}
			return;
		case 6: {
			drawPanels(
					graphics,
					sidePanelWidth,
					height - sidePanelWidth);
			drawStrip(graphics, titleX, panelQuarter);
			// Step 6 counts the level values down to 0 over ticks 0-20, then rolls the saved
			// totals up to the current ones over ticks 20-40. It moves on after tick 50.
			int a1 = interpolate(
					scoreDiff,
					0,
					0,
					stateTimer,
					20);
			int a2 = interpolate(stars,
					0,
					0,
					stateTimer,
					20);
			int a3 = interpolate(time, 0, 0,
					stateTimer,
					20);
			int a4 = interpolate(lives, 0,
					0, stateTimer,
					20);
			int a5 = interpolate(savedMoney,
					player.extra[16],
					20, stateTimer,
					20);
			int a6 = interpolate(savedScore,
					player.extra[15],
					20, stateTimer,
					20);
			drawBottomPanel(
					graphics,
					titleX,
					panelQuarter,
					String.valueOf(a1),
					a2,
					formatTime(Math.max(0, a3 >> 4)),
					a4);
			drawScoreRows(graphics, sidePanelHeight,
					String.valueOf(a5),
					String.valueOf(a6));
			if (stateTimer > 50) {
				stateTimer = 0;
				subState = 7;
				break;
			}
			return;
		}
		case 7: {
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			int a1 = interpolate(titleX,
					0, 0,
					stateTimer, 4);
			drawStrip(graphics, a1, panelQuarter);
			drawBottomPanel(graphics, a1, panelQuarter,
					String.valueOf(0),
					0,
					formatTime(0),
					0);
			drawScoreRows(graphics, sidePanelHeight,
					String.valueOf(player.extra[16]),
					String.valueOf(player.extra[15]));
			if (a1 <= 0) {
				stateTimer = 0;
				subState = 8;
				break;
			}
			return;
		}
		case 8:
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			drawStatRow(
					graphics,
					interpolate(0, titleX,
							0, stateTimer,
							5), panelHalf,
					String.valueOf(starTarget),
					String.valueOf(500));
			drawScoreRows(graphics, sidePanelHeight,
					String.valueOf(player.extra[16]),
					String.valueOf(player.extra[15]));
			if (stateTimer > 15) {
				stateTimer = 0;
				subState = 9;
				break;
			}
			return;
		case 9: {
			drawPanels(graphics, sidePanelWidth,
					height - sidePanelWidth);
			int a1 = interpolate(starTarget,
					0, 0,
					stateTimer, 20);
			int a2 = interpolate(500, 0, 0,
					stateTimer, 20);
			int a3 = interpolate(player.extra[16],
					player.extra[16] + starTarget,
					20, stateTimer, 20);
			int a4 = interpolate(player.extra[15],
					player.extra[15] + 500,
					20, stateTimer, 20);
			drawStatRow(graphics, titleX, panelHalf,
					String.valueOf(a1),
					String.valueOf(a2));
			drawScoreRows(graphics, sidePanelHeight,
					String.valueOf(a3),
					String.valueOf(a4));
			if (stateTimer == 30) {
				stateTimer = 0;
				subState = 10;
				break;
			}
			return;
		}
		case 10:
			// Commits once, on tick 1. It raises the level (kept at most 15), adds the bonus, and
			// saves the finished row and slot 1. It then leaves for screen 12 when unlock bit 1024
			// is set and chip bit 1024 is clear, else for screen 2 step 3.
			if (stateTimer == 1) {
				subState = 99;
				int finishedRow = level - 1;
				level++;
				if (level > 15)
					level = 15;
				player.extra[16] += starTarget;
				player.extra[15] += 500;
				saveProgress(finishedRow);
				GameCanvas.saveSlot(1);
				GameUtil.loadProgress = 0;
				int nextScene;
				int nextSub;
				if ((unlockFlags & 1024) != 0
						&& (chipFlags & 1024) == 0) {
					nextScene = 12;
					nextSub = 0;
				} else {
					nextScene = 2;
					nextSub = 3;
				}
				GameCanvas.switchScreenSub(nextScene, nextSub);
			}
			return;
		default:
			break;
		}
	}

	private void drawStatRow(Graphics graphics, int i, int i1, String s1, String s2) {
		// Draws two rows of height i1, each a label image with image 16 before it, and the digit
		// strings s1 and s2 in the rightmost i pixels.
		GameUtil.drawImageInBox(graphics,
				uiImages.images[16],
				originX - uiImages.images[15].getWidth(),
				originY, i, i1, 0,
				10);
		GameUtil.drawImageInBox(graphics,
				uiImages.images[15],
				originX, originY, i,
				i1, 0, 10);
		GameUtil.drawImageInBox(graphics,
				uiImages.images[16],
				originX - uiImages.images[10].getWidth(),
				originY + i1, i, i1,
				0, 10);
		GameUtil.drawImageInBox(graphics,
				uiImages.images[10],
				originX, originY + i1,
				i, i1, 0, 10);
		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s1,
				originX + width - i,
				originY + 0 * i1, i,
				i1, 6);
		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s2,
				originX + width - i,
				originY + 1 * i1, i,
				i1, 6);
	}

	// Moves from i to i1 over i4 ticks, starting at tick i2
	private static int interpolate(int i, int i1, int i2, int i3, int i4) {
		// Both branches give the same straight line from i to i1, and before tick i2 the value
		// stays at i. Examples: interpolate(0, 240, 0, 2, 5) = 96, and interpolate(500, 0, 0, 5,
		// 20) = 0 + 500*15/20 = 375.
		if (i3 < i2)
			return i;
		int elapsed = i3 - i2;
		int up;
		if ((up = i1 > i ? 1 : 0) != 0) {
			if (elapsed >= i4)
				return i1;
			else
				return i + (i1 - i) * elapsed / i4;
		} else {
			if (elapsed >= i4)
				return i1;
			else
				return i1 + (i - i1) * (i4 - elapsed)
						/ i4;
		}
	}

	private void drawPanels(Graphics graphics, int i, int i1) {
		// The top panel is i px tall from the top edge and the bottom panel i1 px tall from the
		// bottom edge; the result steps grow them by passing interpolated heights.
		panelRenderer.drawAligned(graphics, width, i,
				originX + 0, originY + 0,
				-9860679, 20);
		panelRenderer.drawAligned(graphics, width, i1,
				originX + 0, originY + height,
				-9860679, 36);
	}

	private void drawStrip(Graphics graphics, int i, int i1) { // Decoration
		// of UI
		for (int k = 10; k <= 13; k++) {
			GameUtil.drawImageInBox(graphics, uiImages.images[k],
					originX, originY
							+ (k - 10) * i1, i,
					i1, 0, 10);
		}

	}

	private void drawScoreRows(Graphics graphics, int i, String s1, String s2) {
		// Two counters rising i px from the bottom: s1 after image 15 in the left half, and s2
		// after image 14 in the right half.
		int half = (width >> 2) - 4;
		GameUtil.drawImageInBox(graphics,
				uiImages.images[15],
				originX, originY + height
						- i, half, i, 0, 10);
		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s1,
				originX + (half + 4) * 1 + 4,
				originY + height - i,
				half,
				i, 6);
		GameUtil.drawImageInBox(graphics,
				uiImages.images[14],
				originX + (width >> 1),
				originY + height
						- i, half, i, 0, 10);
		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s2,
				originX + (width >> 1)
						+ (half + 4) + 4,
				originY + height - i,
				half,
				i, 6);
	}

	private void drawBottomPanel(Graphics graphics, int i, int i1, String s1,
			int i2, String s2, int i3) {
		// Four rows of height i1 in the rightmost i px: s1, five star slots with the first i2
		// filled, s2, and a bar showing i3 out of 10.
		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s1,
				originX + width - i,
				originY + 0 * i1, i,
				i1, 6);
		for (int k = 0; k < 5; k++) {
			int imgIdx = k < i2 ? 6 : 5;
			GameUtil.drawImageInBox(graphics,
					statusImages.images[imgIdx],
					originX + width - i + k
							* statusImages.images[imgIdx].getWidth(),
					originY + 1 * i1, i, i1,
					0, 6);
		}

		GameUtil.drawDigitsInBox(graphics,
				digitImages,
				'0',
				1,
				s2,
				originX + width - i,
				originY + 2 * i1, i,
				i1, 6);
		PlayScreen.paintBar(
				graphics,
				statusImages.images[3],
				statusImages.images[4],
				i3,
				10,
				originX + width - i,
				originY + 3 * i1
						+ (i1 - statusImages.images[3].getHeight() >> 1));
	}

	private void openMenu(byte[] items) {
		// Replaces all widgets with one per id. Ids must be 7-12, and enterState's default branch
		// must already have loaded menuImages; an empty list only clears.
		GameCanvas.clearWidgets();
		GameUtil.setFontSize(8);
		for (int i = 0; i < items.length; i++) {
			Widget widget;
			GameCanvas.addPlacedWidget(widget = new Widget(items[i], menuImages.images[items[i] - 7]),
				buttonRects[items[i] - 7][0], buttonRects[items[i] - 7][1],
				buttonRects[items[i] - 7][2], buttonRects[items[i] - 7][3],
				buttonRects[items[i] - 7][4], buttonRects[items[i] - 7][5],
				buttonRects[items[i] - 7][6]);
		}
	}

	private static int wrapAngle(int angle) {
		// Wraps once by a full turn of 23040 (360 * 64), so the input must lie within one turn of
		// the range 0-23039.
		if (angle < 0)
			return angle + 23040;
		if (angle >= 23040)
			return angle - 23040;
		return angle;
	}

	private static void setAngle(Sprite sprite, int angle) {
		sprite.angle = (short) angle;
		// Sets the angle and picks a frame. The degrees (angle >> 6 after normalising) choose one
		// of eight 45-degree sectors for the last setFrame value, and half the distance to the
		// nearest multiple of 90 gives the middle one. Example: 100 degrees gives (100 - 90) >> 1
		// = 5, in the sector that selects 5.
		int octant = MathUtil.normalizeAngle(angle) >> 6;
		sprite.direction = (short) octant;
		Sprite tmp;
		int a0, a1, a2;
		if (octant <= 45) {
			tmp = sprite;
			a0 = 0;
			a1 = octant >> 1;
			a2 = 0;
		} else if (octant <= 90) {
			tmp = sprite;
			a0 = 0;
			a1 = 90 - octant >> 1;
			a2 = 4;
		} else if (octant <= 135) {
			tmp = sprite;
			a0 = 0;
			a1 = octant - 90 >> 1;
			a2 = 5;
		} else if (octant <= 180) {
			tmp = sprite;
			a0 = 0;
			a1 = 180 - octant >> 1;
			a2 = 2;
		} else if (octant <= 225) {
			tmp = sprite;
			a0 = 0;
			a1 = octant - 180 >> 1;
			a2 = 3;
		} else if (octant <= 270) {
			tmp = sprite;
			a0 = 0;
			a1 = 270 - octant >> 1;
			a2 = 7;
		} else if (octant <= 315) {
			tmp = sprite;
			a0 = 0;
			a1 = octant - 270 >> 1;
			a2 = 6;
		} else {
			if (octant >= 360)
				return;
			tmp = sprite;
			a0 = 0;
			a1 = 360 - octant >> 1;
			a2 = 1;
		}
		tmp.setFrame(a0, a1, a2);
	}

	private static void setHeading(Sprite sprite, int i, int i1, int i2) {
		sprite.angle = (short) i;
		// Like setAngle, but with frames in steps of 360/32 = 11.25 degrees. sector is the step
		// within a 45-degree octant, mirrored on odd octants, and the sign of i2 picks between two
		// orientations per octant. Example: 50 degrees gives 50*32/360 = 4, so sector 0, and
		// octant 1 is odd, giving 4 - 0 = 4.
		int octant = MathUtil.normalizeAngle(i) >> 6;
		sprite.direction = (short) octant;
		int sector = octant * 32 / 360 % 4;
		int rot = (octant / 45 & 1) == 0 ? sector : 4 - sector;
		if (octant < 45) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 0 : 3);
			return;
		}
		if (octant < 90) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 4 : 7);
			return;
		}
		if (octant < 135) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 5 : 6);
			return;
		}
		if (octant < 180) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 2 : 1);
			return;
		}
		if (octant < 225) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 3 : 0);
			return;
		}
		if (octant < 270) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 7 : 4);
			return;
		}
		if (octant < 315) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 6 : 5);
			return;
		}
		if (octant < 360) {
			sprite.setFrame(i1, rot,
					i2 < 0 ? 1 : 2);
			return;
		} else {
			return;
		}
	}

	// Simplified physics step for the player's ship: thrust, drag, wind and
	// turning
	private void applyPhysics(Sprite sprite, int i, int i1, int i2, int i3,
			int i4, int i5, int i6,
			int i7, int i8, int i9, int i10, int i11, int i12) {
		// Speed along the heading and sideways drift each decay toward zero by at least a fixed
		// minimum per tick, and speed gains the thrust i11*100/i. Spin decays the same way and
		// gains brakeB plus i12. brakeB steers in proportion to speed: with speed 1000 and i8
		// 4416, 1000*-25*4416/576000 gives -191.
		int rel = sprite.angle - i1;
		int fx = i2
				* MathUtil
						.cos(rel)
				>> 6;
		int fy = i2
				* MathUtil
						.sin(rel)
				>> 6;
		int dx = fx * i3 / i;
		int dy = fy * i4 / i;
		int accX = sprite.speed * i5 / i;
		int accY = sprite.drift * i6 / i;
		int spinAcc = sprite.spin * i7 / i;
		int brakeA = sprite.speed * i9
				* Math.abs(i8) / (i * 5760);
		int brakeB = sprite.speed * i10
				* i8 / (i * 5760);
		int vx;
		if (Math.abs(vx = accX + brakeA) < MathUtil.toFixed(0, 50))
			vx = vx >= 0 ? MathUtil.toFixed(0, 50)
					: -MathUtil
							.toFixed(0, 50);
		sprite.speed = (short) (approachZero(
				sprite.speed,
				-Math.abs(vx))
				+ dx + i11 * 100 / i);
		if (Math.abs(accY) < MathUtil.toFixed(0, 10))
			accY = accY >= 0 ? MathUtil.toFixed(0, 10)
					: -MathUtil
							.toFixed(0, 10);
		sprite.drift = (short) (approachZero(
				sprite.drift,
				-Math.abs(accY))
				+ dy);
		int e1 = MathUtil.cos(sprite.angle);
		int d1 = MathUtil.sin(sprite.angle);
		// Speed and drift are rotated by the heading into per-tick velocity, which sprite.advance
		// then applies.
		sprite.velX = sprite.speed
				* e1 + sprite.drift * d1
				>> 6;
		sprite.velY = sprite.speed
				* d1 + sprite.drift * e1
				>> 6;
		if (Math.abs(spinAcc) < MathUtil.toFixed(0, 50))
			spinAcc = spinAcc >= 0 ? MathUtil.toFixed(0, 50)
					: -MathUtil
							.toFixed(0, 50);
		sprite.spin = (short) (approachZero(
				sprite.spin,
				-Math.abs(spinAcc))
				+ brakeB + i12);
		setAngle(sprite, wrapAngle(sprite.angle + sprite.spin));
		sprite.advance();
	}

	// True when box i of the sprite covers a map cell with any of the bits i1
	private static boolean overlapsTileFlags(TileMap map, Sprite sprite, int i, int i1) {
		if (i >= sprite.shape.frameCount)
			return false;
		int x0 = sprite.x
				+ sprite.shape.getLeft(i);
		int y0 = sprite.y
				+ sprite.shape.getTop(i);
		// The box is clamped to the map's cell range before the scan, so a box partly outside
		// tests only edge cells. Each covered cell's bits in tileTypes[0].flags are tested against
		// i1.
		int cx0 = GameUtil.clamp(
				x0 / map.gridWidth,
				0, map.gridCountX - 1);
		int cx1 = GameUtil.clamp(
				(x0 + sprite.shape.getWidth(i) - 1)
						/ map.gridWidth,
				0, map.gridCountX - 1);
		int cy0 = GameUtil.clamp(
				y0 / map.gridHeight,
				0, map.gridCountY - 1);
		int cy1 = GameUtil.clamp(
				(y0 + sprite.shape.getHeight(i) - 1)
						/ map.gridHeight,
				0, map.gridCountY - 1);
		int i4 = cx0;
		l1: while (true) {
			int i5 = i4;
			l2: while (i5 <= cx1) {
				int i6 = cy0;
				while (true) {
					int i7 = i6;
					while (true) {
						if (i7 <= cy1) {
							int h = map.getTileBits(i5, i7);
							if ((map.tileTypes[0].flags[h] & i1) != 0)
								return true;
							if (i7 != cy1) {
								if (++i7 > cy1) {
									i6 = cy1;
									break;
								}
								continue;
							}
						}
						if (i5 == cx1)
							return false;
						if (++i5 > cx1) {
							i4 = cx1;
							continue l1;
						}
						continue l2;
					}
				}
			}
			return false;
		}
	}

	private void onDialogEvent(char c1, boolean z) {
		// Dialog events arrive as digit characters. '1' starts tutorial step 21, '2' to '4' end
		// the tutorial and start play, '5' reveals and activates the goal, and '9' starts the
		// level-7 pan.
		byte key = (byte) c1;
		if (z) {
			switch (key) {
			case 49:
				stateTimer = 0;
				subState = 21;
				break;
			case 50:
				stateTimer = 0;
				subState = 99;
				GameCanvas.setPendingPhase(0);
				break;
			case 51:
				stateTimer = 0;
				subState = 99;
				GameCanvas.setPendingPhase(0);
				break;
			case 52:
				stateTimer = 0;
				subState = 99;
				GameCanvas.setPendingPhase(0);
				break;
			case 53:
				targetSprite.visible = true;
				targetSprite.setAction(
						targetSprite.action, 0);
				targetSprite.state = 1;
				break;
			case 57:
				stateTimer = 0;
				subState = 46;
				break;
			default:
				break;
			}
		}
	}

	// Dispatches effect objects in a circular spread:
	private void spawnBurst(int i, int i1, int count, int startDeg, int endDeg,
			int radius, int size) {
		// Spreads count effects evenly from startDeg to endDeg. A full circle divides by count, so
		// the last effect does not land on the first: 5 over 360 gives 0, 72, 144, 216 and 288.
		// Each speed is radius plus or minus up to 2048, and fewer than two effects draws nothing.
		if (count <= 1)
			return;
		int span = endDeg - startDeg == 360 ? count : count - 1;
		for (int k = 0; k < count; k++) {
			int angle = startDeg + (endDeg - startDeg) * k / span << 8;
			int vx = GameUtil.random(radius - 2048, radius + 2048)
					* MathUtil.cos(angle) >> 8;
			int vy = GameUtil.random(radius - 2048, radius + 2048)
					* MathUtil.sin(angle) >> 8;
			EffectManager.addEffect(new int[] {
				9, size,
				(size >> 1) + 1,
				i + (vx >> 8),
				i1 + (vy >> 8),
				i + (vx >> 8),
				i1 + (vy >> 8),
				vx,
				vy, 0, 10
			});
		}
	}

	public static final String formatTime(int seconds) {
		// Builds two-digit groups joined by colons, most significant first, and stops at five
		// characters. Examples: 125 gives 05 and then 02:05, and 0 gives 00:00.
		String result = "";
		while (true) {
			int part = seconds % 60;
			String s2;
			if ((s2 = new StringBuffer(
					String.valueOf(part < 10 ? "0" : "")).append(part)
					.append(result).toString()).length() >= 5)
				return s2;
			result = new StringBuffer(":").append(s2).toString();
			seconds /= 60;
		}
	}
}
