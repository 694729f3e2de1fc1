/*
 * Runs a shop-and-menu screen: update advances a state machine held in state, timer and forward,
 * and render draws whichever scene that state selects. enterState must run first, because it loads
 * the settings, images and texts and builds the button rectangles and item bit masks that the
 * other methods index. From the menu (state 2) the player can leave, open one of two item lists
 * (states 4 to 7) or heal (state 3). When bit 1024 is unlocked but not owned, state 0 instead
 * starts an animated sequence (states 10, 12, 11, 14, 15, 16), which ends by marking that bit
 * owned and saving. Each frame, the event returned by DialogPlayer.advance goes to onDialogEvent,
 * which moves the states along.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen2 implements Updatable, Config {
 /**
  * These four values are copied from GameCanvas once, when the class initialises, so later changes
  * to GameCanvas.offsetX and the like do not reach them. Other methods read GameCanvas directly
  * instead.
  */
 public static int areaX = GameCanvas.offsetX;
 public static int areaY = GameCanvas.offsetY;
 public static int areaWidth = GameCanvas.viewWidth;
 public static int areaHeight = GameCanvas.viewHeight;
 /**
  * One sixteenth of the area height. updateReveal sizes the menu in these units; for example, 208
  * pixels gives 13, so the open menu is 78 by 91 pixels.
  */
 public static int rowUnit = PlayScreen2.areaHeight / 16;
 /**
  * Frame counter shared by every state. It counts up while forward is true and down otherwise, and
  * the slide, reveal and panel animations take their current frame from it.
  */
 public int timer = 0;
 /**
  * scrollTarget is where the list's first row should sit. scrollPos eases toward it in state 5,
  * and paintList places rows relative to scrollPos.
  */
 public int scrollTarget = 0;
 public int scrollPos = 0;
 public SpeechBubble bubble;
 /**
  * Three groups of lines from string 9 of txt.pak: descriptions for category 0, descriptions for
  * category 1, and shared messages (the locked text, then texts for owned and not yet owned
  * items).
  */
 public String[][] texts;
 public boolean forward = true;
 /**
  * Pixel size of one growth step of the panel drawn by drawEffectPhase.
  */
 private int growStep = 16;
 /**
  * The scroll speed is the remaining distance divided by this value, before clamping.
  */
 private int scrollDivisor = 3;
 /**
  * Bit masks that use the same bit layout as itemFlags; bit 1024 also records whether the bonus
  * sequence is unlocked and whether it is done.
  */
 public int unlockedFlags;
 public int playerHp;
 public int viewCount;
 public int ownedFlags;
 public int money;
 public int chapter;
 /**
  * Placement for button ids 13 to 20, one row per id: seven values passed in order to
  * GameCanvas.addPlacedWidget.
  */
 private int[][] buttonRects;
 public SpriteSet sprites;
 public DialogPlayer dialog;
 public BubbleRenderer panelRenderer;
 public SpriteSet overlaySprites;
 public AnimationScript painter;
 public ShapeSprite shapes;
 public EffectManager effects;
 /**
  * Prices of the category 0 items, indexed by selected.
  */
 private int[] costs;
 /**
  * A y value for each of slide images 6 to 10, computed once in enterState.
  */
 private int[] slideY;
 /**
  * Current step of update's state machine; render switches on the same value.
  */
 public int state = 0;
 /**
  * Menu box: [0] and [1] are its centre, [2] and [3] its current width and height, and [4] the
  * height of one of its four rows.
  */
 public int[] menuRect;
 /**
  * Horizontal position of the slide images. While it is 0 they have not been positioned yet, and
  * paintSlides draws nothing.
  */
 private int slideX = 0;
 private int slideStep = 0;
 /**
  * Id of the highlighted menu button, kept in 17 to 20 and wrapped at both ends.
  */
 private byte menuChoice = 17;
 /**
  * View counts at which state 6 starts dialogs '4' to '8'.
  */
 private static final int[] VIEW_THRESHOLDS = {1, 2, 3, 4, 5};
 public TileMap tileMap;
 /**
  * One bit per item: two categories of five items, filled in by enterState.
  */
 private int[][] itemFlags;
 /**
  * Either 0 or 1. It picks the row of itemFlags and texts, the confirm button (15 or 16) and the
  * owned mark.
  */
 public byte category = 0;
 private int visibleRows;
 public int selected;
 /**
  * Index of the row that the list scrolls to the top.
  */
 private int firstVisible;
 public int rowCount = 0;
 public int rowHeight = 0;
 public int listHeight = 0;
 public int listTop = 0;
 public int rowGap = 0;
 /**
  * Left edge of the list rows, one fifth of the way into the area. The margin to its left holds
  * the owned mark.
  */
 private static final int LIST_X = PlayScreen2.areaX + PlayScreen2.areaWidth / 5;
 private SpriteSet playSprites;
 private SpriteSet coverSprites;
 public int bubbleCenterX = 0;
 public int bubbleCenterY = 0;
 public int bubbleFrameWidth = 0;
 public int bubbleFrameHeight = 0;
 public int bubbleTextX = 0;
 public int bubbleTextY = 0;
 /**
  * Builds everything the states rely on and raises GameUtil.loadProgress from 2 to 100 along the
  * way. Each pack is opened before its batch of loadImage or readString calls and closed after it;
  * the playing pack is opened twice, once for the button faces and once for the list images.
  */
 public final void enterState() {
  GameCanvas.clearInput();
  GameUtil.loadProgress = 2;
  this.effects = new EffectManager();
  this.costs = new int[]{
   200, 
   500, 
   300, 
   200, 
   200, 
  };
  this.painter = new AnimationScript();
  this.shapes = new ShapeSprite();
  this.shapes.addShape(new int[]{
   2, 
   -1, 
   6, 
   6, 
  });
  // Settings are read first because isBonusPending, called below to choose the cover images, reads
  // unlockedFlags and ownedFlags.
  this.loadSettings();
  GameUtil.loadProgress = 10;
  this.sprites = new SpriteSet();
  GameUtil.openPack("/playing.pak");
  // Images 0 to 7 become the faces of buttons 13 to 20, which showButtons looks up as id minus 13.
  for (int i = 0; i <= 7; i++) {
   this.sprites.add(GameUtil.loadImage(i));
  }
  this.overlaySprites = new SpriteSet();
  this.overlaySprites.add(GameUtil.loadImage(35));
  GameUtil.closePack();
  GameUtil.loadProgress = 10;
  int left = areaX;
  int top = areaY;
  int width = areaWidth;
  int height = areaHeight;
  // Rows for ids 13 to 16 cover the whole area inset by one pixel. They differ only in their last
  // value: 40 for id 14 and 36 for the others.
  this.buttonRects = new int[][]{
   {
    Config.MAX_TEXT_WIDTH, 
    GameUtil.fontHeight, 
    left + 1, 
    top + 1, 
    width - 2, 
    height - 2, 
    36, 
   }, 
   {
    Config.MAX_TEXT_WIDTH, 
    GameUtil.fontHeight, 
    left + 1, 
    top + 1, 
    width - 2, 
    height - 2, 
    40, 
   }, 
   {
    Config.MAX_TEXT_WIDTH, 
    GameUtil.fontHeight, 
    left + 1, 
    top + 1, 
    width - 2, 
    height - 2, 
    36, 
   }, 
   {
    Config.MAX_TEXT_WIDTH, 
    GameUtil.fontHeight, 
    left + 1, 
    top + 1, 
    width - 2, 
    height - 2, 
    36, 
   }, 
   new int[7], 
   new int[7], 
   new int[7], 
   new int[7], 
  };
  GameUtil.loadProgress = 20;
  this.dialog = new DialogPlayer();
  this.panelRenderer = new BubbleRenderer();
  this.timer = 0;
  this.state = 0;
  this.menuRect = new int[5];
  // The menu is centred a third of the way across the view and halfway down it.
  this.menuRect[0] = GameCanvas.offsetX + GameCanvas.viewWidth / 3;
  this.menuRect[1] = GameCanvas.offsetY + (GameCanvas.viewHeight >> 1);
  this.slideX = 0;
  this.menuChoice = 17;
  this.itemFlags = new int[2][5];
  // each item owns one bit, starting at bit 1
  for (int row = 0; row < this.itemFlags.length; row++) {
   for (int column = 0; column < this.itemFlags[row].length; column++) {
    // For example, row 1, column 4 gives 1 << 10 = 1024, so the last category 1 item carries the
    // bonus bit that states 10 to 16 handle.
    this.itemFlags[row][column] = 1 << row * this.itemFlags[0].length + column + 1;
   }
  }
  GameUtil.loadProgress = 40;
  GameUtil.openPack("/cover.pak");
  this.coverSprites = new SpriteSet();
  // The bonus cover set holds a sixth image, which paintBackground uses only while the bonus is
  // pending.
  if (this.isBonusPending()) {
   for (int i = 31; i <= 36; i++) {
    this.coverSprites.add(GameUtil.loadImage(i));
   }
  } else {
   for (int i = 22; i <= 26; i++) {
    this.coverSprites.add(GameUtil.loadImage(i));
   }
  }
  GameUtil.closePack();
  GameUtil.loadProgress = 60;
  GameUtil.openPack("/playing.pak");
  this.playSprites = new SpriteSet();
  // Images 15 to 36 end up at indices 0 to 21. drawCell relies on this order for item images 11 to
  // 20 and for the marks at 2 and 21.
  for (int i = 15; i <= 36; i++) {
   this.playSprites.add(GameUtil.loadImage(i));
  }
  GameUtil.closePack();
  int height0 = this.playSprites.images[6].getHeight();
  int height1 = this.playSprites.images[7].getHeight();
  int height2 = this.playSprites.images[8].getHeight();
  int height3 = this.playSprites.images[9].getHeight();
  int height4 = this.playSprites.images[10].getHeight();
  // overflow is how far the five heights together exceed the area height, clamped to 0..999. Each
  // entry is the area bottom plus overflow minus the heights of the images after it. For example,
  // five heights of 40 with areaHeight 160 give overflow 40, slideY[0] = areaY + 40 and slideY[4]
  // = areaY + 200.
  int overflow = GameUtil.clamp(height0 + height1 + height2 + height3 + height4 - areaHeight, 0, 999);
  this.slideY = new int[]{
   overflow + areaY + areaHeight - (height1 + height2 + height3 + height4), 
   overflow + areaY + areaHeight - (height2 + height3 + height4), 
   overflow + areaY + areaHeight - (height3 + height4), 
   overflow + areaY + areaHeight - height4, 
   overflow + areaY + areaHeight, 
  };
  GameUtil.loadProgress = 80;
  GameUtil.openPack("/txt.pak");
  String string = GameUtil.readString(9);
  String[] strings = GameUtil.split(string, '\n');
  this.texts = new String[3][0];
  for (int i = 0; i < 5; i++) {
   this.texts[0] = GameUtil.resizeArray(this.texts[0], this.texts[0].length, 1);
   this.texts[0][this.texts[0].length - 1] = strings[i];
  }
  for (int i = 5; i < 10; i++) {
   this.texts[1] = GameUtil.resizeArray(this.texts[1], this.texts[1].length, 1);
   this.texts[1][this.texts[1].length - 1] = strings[i];
  }
  for (int i = 10; i < strings.length; i++) {
   this.texts[2] = GameUtil.resizeArray(this.texts[2], this.texts[2].length, 1);
   this.texts[2][this.texts[2].length - 1] = strings[i];
  }
  GameUtil.closePack();
  // One eighth of the first slide image's width; checkPhase moves the slides in multiples of it.
  this.slideStep = this.playSprites.images[6].getWidth() / 8;
  GameUtil.loadProgress = 100;
 }
 /**
  * Reads slot 1 into the fields. saveSettings writes the same keys back except key 78 (chapter),
  * which this screen only reads.
  */
 private void loadSettings() {
  GameCanvas.loadSlot(1);
  this.unlockedFlags = GameCanvas.getConfigInt(79);
  this.ownedFlags = GameCanvas.getConfigInt(81);
  this.viewCount = GameCanvas.getConfigInt(82);
  this.playerHp = GameCanvas.getConfigInt(75);
  this.money = GameCanvas.getConfigInt(77);
  this.chapter = GameCanvas.getConfigInt(78);
 }
 /**
  * Called when the screen is left: from state 2's reverse exit and from state 16.
  */
 private void saveSettings() {
  GameCanvas.setConfigInt(79, this.unlockedFlags);
  GameCanvas.setConfigInt(81, this.ownedFlags);
  GameCanvas.setConfigInt(82, this.viewCount);
  GameCanvas.setConfigInt(75, this.playerHp);
  GameCanvas.setConfigInt(77, this.money);
  GameCanvas.saveSlot(1);
 }
 /**
  * Lays out the list and the description bubble for the current category and selected item. State
  * 4 calls it once, just before entering state 5.
  */
 private void setupList() {
  int bubbleWidth = GameCanvas.viewWidth - Config.MENU_WIDTH - 8;
  this.bubbleFrameWidth = areaWidth;
  this.bubbleFrameHeight = 48;
  this.bubbleCenterX = GameCanvas.offsetX + (GameCanvas.viewWidth >> 1);
  this.bubbleCenterY = GameCanvas.offsetY + GameCanvas.viewHeight - 48;
  // The space above the bottom bubble is divided into 37-pixel rows. For example, viewHeight 208
  // gives 160 / 37 = 4 rows; the result is always kept between 1 and 5.
  this.visibleRows = (GameCanvas.viewHeight - 48) / 37;
  this.visibleRows = GameUtil.clamp(this.visibleRows, 1, 5);
  this.bubble = new SpeechBubble(1, bubbleWidth, 41, -39424, -13353646, 0, 0);
  // A locked item shows the shared locked message in texts[2][0] instead of its own text.
  if ((this.itemFlags[this.category][this.selected] & this.unlockedFlags) != 0) {
   this.bubble.setText(this.texts[this.category][this.selected]);
   this.bubble.textAlign = 20;
  } else {
   this.bubble.setText(this.texts[2][0]);
   this.bubble.textAlign = 1;
  }
  this.bubble.colors = new int[]{
   262176, 
   262176, 
   262176, 
   262176, 
  };
  this.bubbleTextX = this.bubbleCenterX - ((this.bubble.width) >> 1);
  this.bubbleTextY = this.bubbleCenterY + 3;
  this.rowCount = this.visibleRows;
  this.rowHeight = this.playSprites.images[3].getHeight();
  // The height is rounded down to a whole number of rows, less 30. For example, 160 / 4 * 4 - 30 =
  // 130, and listTop then centres the list in the 160 pixels, 15 pixels down.
  this.listHeight = (GameCanvas.viewHeight - 48) / this.rowCount * this.rowCount - 30;
  this.listTop = GameCanvas.offsetY + ((GameCanvas.viewHeight - 48 - this.listHeight) >> 1);
  // The guard keeps a single visible row from causing a division by zero. With rowHeight 30 and
  // four rows, the gap is (130 - 120) / 3 = 3.
  this.rowGap = (this.listHeight - this.rowCount * this.rowHeight) / (this.rowCount - 1 <= 0 ? 1 : this.rowCount - 1);
 }
 /**
  * Runs one frame. A dialog event is handled first, so any state it sets is processed in the same
  * frame; then the current state's case runs, and the painter advances last.
  */
 public final void update() {
  char event;
  if ((event = this.dialog.advance()) != '0') {
   this.onDialogEvent(event, true);
  }
  switch (this.state) {
   case 15:
   {
    this.timer++;
    this.updateParticles();
    this.updateFlyer();
    // Every twelfth frame a burst appears at a random point in the middle three fifths of the
    // width and the top third of the height. It is either three rings at full, two-thirds and
    // one-third size, or one ring with jittered speed.
    if (GameUtil.frameCount % 12 == 0) {
     int x = GameUtil.random(areaX + (PlayScreen2.areaWidth * 1 / 5), areaX + (PlayScreen2.areaWidth * 4 / 5));
     int y = GameUtil.random(PlayScreen2.areaY + 20, PlayScreen2.areaY + (PlayScreen2.areaHeight * 1 / 3));
     int size = GameUtil.random(12, 20);
     if (GameUtil.random(0, 1) == 0) {
      this.drawRing(x, y, 20, 0, 23040, size << 8, 10, MathUtil.toFixed(2, 0), false);
      this.drawRing(x, y, 20, 0, 23040, (size * 2 / 3) << 8, 10, MathUtil.toFixed(2, 0), false);
      this.drawRing(x, y, 20, 0, 23040, (size * 1 / 3) << 8, 10, MathUtil.toFixed(2, 0), false);
     } else {
      this.drawRing(x, y, 20, 0, 23040, (size * 2 / 3) << 8, 10, MathUtil.toFixed(8, 0), true);
     }
    }
    // From frame 51 on, the closing dialog is started. Its last argument, '8', matches the event
    // that onDialogEvent turns into state 16.
    if (this.timer > 50) {
     this.dialog.startWithChoice('I', "", 3, '8');
    }
    break;
   }
   case 16:
   {
    // The owned flags, with the bonus bit, are saved with the rest of the settings that loadSettings
    // read.
    this.ownedFlags = GameUtil.setFlag(this.ownedFlags, true, 1024);
    this.saveSettings();
    GameCanvas.switchScreen(2);
    break;
   }
   case 0:
   {
    // The post-increment makes state 0 last two frames, since the first frame only moves timer
    // from 0 to 1. The second branch is taken exactly when isBonusPending would return true.
    if (this.timer++ > 0) {
     this.timer = 0;
     this.forward = true;
     if ((this.unlockedFlags & 1024) == 0 || (this.ownedFlags & 1024) != 0) {
      this.state = 1;
     } else {
      this.tileMap = new TileMap();
      this.tileMap.loadMap(0, GameUtil.loadProgress, 100);
      this.timer = 0;
      this.state = 10;
     }
    }
    break;
   }
   case 1:
   {
    // The slides come in over timer 5 to 9 (checkPhase with start 4). When they arrive, the
    // chapter's dialog starts: char 58 for chapter 1, and one higher for each later chapter.
    if (this.checkPhase(4, this.forward)) {
     if (this.forward) {
      this.dialog.start((char)(58 + (this.chapter - 1)));
     }
    }
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
    }
    break;
   }
   case 2:
   {
    // Replays the menu reveal over timer 0 to 7. Confirm and back are ignored until timer passes
    // 8, after the reveal has finished.
    this.updateReveal(0, this.forward);
    if (GameCanvas.isHeld(4100)) {
     Sound.play(0);
     // Stepping past either end wraps the choice, so 17 goes to 20 and 20 goes back to 17.
     if (--this.menuChoice < 17) {
      this.menuChoice = 20;
     }
    } else if (GameCanvas.isHeld(8448)) {
     Sound.play(0);
     if (++this.menuChoice > 20) {
      this.menuChoice = 17;
     }
    } else if ((GameCanvas.isHeld(65536) || GameCanvas.isHeld(262176) || GameCanvas.hasWidgetAnchored(13)) && this.timer > 8) {
     this.selectMenu(this.menuChoice);
     break;
    } else if ((GameCanvas.isHeld(131072) || GameCanvas.hasWidgetAnchored(14)) && this.timer > 8) {
     // Hands control to another screen and returns at once, so nothing below runs this frame.
     GameCanvas.switchScreenSub(2, 2);
     GameUtil.loadProgress = 0;
     return;
    }
    // Tapping a menu widget only highlights its choice; confirming is a separate input.
    if (GameCanvas.hasWidgetAnchored(20)) {
     this.menuChoice = 20;
    } else if (GameCanvas.hasWidgetAnchored(18)) {
     this.menuChoice = 18;
    } else if (GameCanvas.hasWidgetAnchored(19)) {
     this.menuChoice = 19;
    } else if (GameCanvas.hasWidgetAnchored(17)) {
     this.menuChoice = 17;
    }
    // selectMenu sets timer 7 with forward false, so the reveal plays backwards. Only choice 17
    // stays in state 2, and it then saves and switches screens once timer drops below 0.
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
     if (this.timer < 0) {
      this.saveSettings();
      GameCanvas.switchScreen(6);
     }
    }
    break;
   }
   case 3:
   {
    // The heal choice arrives here. The menu closes in reverse, then dialog '1' starts with all
    // widgets cleared.
    if (this.updateReveal(0, this.forward)) {
     GameCanvas.clearWidgets();
     this.dialog.start('1');
    }
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
    }
    break;
   }
   case 4:
   {
    // The menu closes in reverse (updateReveal ends at timer -1), then the list opens at its first
    // item with timer back at 0.
    if (this.updateReveal(0, this.forward)) {
     this.selected = 0;
     this.setupList();
     this.forward = true;
     this.timer = 0;
     this.firstVisible = computeFirstVisible(this.itemFlags[this.category].length, this.selected, this.visibleRows);
     this.state = 5;
     this.showListButtons();
    } else if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
    }
    break;
   }
   case 5:
   {
    if (GameCanvas.isHeld(65536) || GameCanvas.hasWidgetAnchored(this.category == 0 ? 15 : 16)) {
     if ((this.itemFlags[this.category][this.selected] & this.unlockedFlags) != 0) {
      byte[] bs;
      // Owned items only get a back button (state 7); unowned ones get confirm and back (state 6).
      // Confirm does nothing on a locked item.
      if ((this.itemFlags[this.category][this.selected] & this.ownedFlags) != 0) {
       this.bubble.setText(this.texts[2][this.category == 0 ? 1 : 2]);
       this.state = 7;
       bs = new byte[] {
        14, 
       };
      } else {
       this.bubble.setText(this.texts[2][this.category == 0 ? 3 : 4]);
       this.state = 6;
       bs = new byte[] {
        13, 
        14, 
       };
      }
      this.showButtons(bs);
      this.bubble.textAlign = 1;
     }
     break;
    }
    // Back runs timer down from 7. When it falls below 1, the menu reopens in state 2.
    if (GameCanvas.isHeld(131072) || GameCanvas.hasWidgetAnchored(14)) {
     this.timer = 7;
     this.forward = false;
    }
    int previous = this.selected;
    this.firstVisible = computeFirstVisible(this.itemFlags[this.category].length, this.selected, this.visibleRows);
    // Navigation and scrolling wait until timer is at least 1, so a frame at timer 0, such as the
    // one right after event '3', takes no list input.
    if (this.timer != 0 && this.timer >= 1) {
     this.bubble.update();
     // The keys give -1, 0 or +1, and a pointer on the arrow strips above or below the list
     // overrides them. The selection stops at the ends instead of wrapping, and the sound plays on
     // every step, even when the index is clamped.
     int step = (GameCanvas.isHeld(4100) ? -1 : 0) + (GameCanvas.isHeld(8448) ? 1 : 0);
     if (GameCanvas.pointerInRect(LIST_X, this.listTop - 2 - 12, this.rowHeight, 12)) {
      step = -1;
     } else if (GameCanvas.pointerInRect(LIST_X, this.listTop + this.listHeight + 2, this.rowHeight, 12)) {
      step = 1;
     }
     if (step < 0) {
      this.selected--;
      if (this.selected < 0) {
       this.selected = 0;
      }
     } else if (step > 0) {
      this.selected++;
      if (this.selected >= this.itemFlags[this.category].length) {
       this.selected = this.itemFlags[this.category].length - 1;
      }
     }
     if (step != 0) {
      Sound.play(0);
      if (previous != this.selected) {
       this.firstVisible = computeFirstVisible(this.itemFlags[this.category].length, this.selected, this.visibleRows);
       if ((this.itemFlags[this.category][this.selected] & this.unlockedFlags) != 0) {
        this.bubble.setText(this.texts[this.category][this.selected]);
        this.bubble.textAlign = 20;
       } else {
        this.bubble.setText(this.texts[2][0]);
        this.bubble.textAlign = 1;
       }
      }
     }
     if (this.dialog.active) {
      this.bubble.setText("");
     }
     // The first part equals listTop, so the target puts the firstVisible row at the top of the
     // list area.
     this.scrollTarget = GameCanvas.offsetY + ((GameCanvas.viewHeight - 48 - this.listHeight) >> 1) - (this.firstVisible * (this.rowHeight + this.rowGap));
     if (this.scrollTarget != this.scrollPos) {
      int direction = this.scrollTarget - this.scrollPos > 0 ? 1 : -1;
      int distance = Math.abs(this.scrollTarget - this.scrollPos);
      // For example, a distance of 100 moves 30 (33 clamped), a distance of 12 moves 5, and a
      // distance of 4 snaps, because 5 is at least 4.
      int speed = distance / this.scrollDivisor;
      speed = GameUtil.clamp(speed, 5, 30);
      if (speed >= distance) {
       this.scrollPos = this.scrollTarget;
      } else {
       // speed * distance / distance equals speed here, because distance is non-zero.
       int move = speed * distance / distance;
       this.scrollPos += move * direction;
      }
     }
    }
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
     if (this.timer < 1) {
      this.timer = 0;
      this.forward = true;
      this.state = 2;
     }
    }
    break;
   }
   case 6:
   {
    // A category 0 item is sold only when the money covers its cost; otherwise confirming does nothing.
    if ((GameCanvas.isHeld(65536) || GameCanvas.hasWidgetAnchored(13)) && (this.category != 0 || this.money >= this.costs[this.selected])) {
     // Category 1 items cost nothing. Each one raises viewCount, and the count picks the dialog:
     // '4' for the first, '5' for the second, and so on, with '8' from the fifth on.
     if (this.category == 1) {
      this.viewCount++;
      if (this.viewCount >= VIEW_THRESHOLDS[4]) {
       this.dialog.start('8');
      } else if (this.viewCount >= VIEW_THRESHOLDS[3]) {
       this.dialog.start('7');
      } else if (this.viewCount >= VIEW_THRESHOLDS[2]) {
       this.dialog.start('6');
      } else if (this.viewCount >= VIEW_THRESHOLDS[1]) {
       this.dialog.start('5');
      } else if (this.viewCount >= VIEW_THRESHOLDS[0]) {
       this.dialog.start('4');
      }
     } else {
      // The price is shown after text 16 and then deducted from the money.
      this.dialog.startWithChoice('3', GameCanvas.texts[16] + String.valueOf(this.costs[this.selected]), 20, '7');
      this.money -= this.costs[this.selected];
     }
     this.showListButtons();
     // state stays 6 here; the '3' and '7' cases in onDialogEvent are the ones that set state 5.
     this.ownedFlags |= this.itemFlags[this.category][this.selected];
    } else if (GameCanvas.isHeld(131072) || GameCanvas.hasWidgetAnchored(14)) {
     this.state = 5;
     this.bubble.setText(this.texts[this.category][this.selected]);
     this.bubble.textAlign = 20;
     this.showListButtons();
    }
    break;
   }
   case 7:
   {
    // Back is ignored while confirm is held.
    if (!GameCanvas.isHeld(65536) && (GameCanvas.isHeld(131072) || GameCanvas.hasWidgetAnchored(14))) {
     this.state = 5;
     this.bubble.setText(this.texts[this.category][this.selected]);
     this.bubble.textAlign = 20;
     this.showListButtons();
    }
    break;
   }
   case 10:
   {
    this.updateParticles();
    // After 30 frames of particles, the bonus item (category 1, index 4, flag 1024) is shown in
    // state 12.
    if (++this.timer > 30) {
     this.timer = 0;
     this.state = 12;
     this.forward = true;
     this.selected = 4;
    }
    break;
   }
   case 14:
   {
    this.updateParticles();
    this.updateFlyer();
    break;
   }
   case 11:
   {
    // The slides come in over timer 1 to 5. The reverse run started by event '4' (timer 5, going
    // backwards) ends at -1 and moves to state 14.
    if (this.checkPhase(0, this.forward)) {
     if (this.forward) {
      // Block '8' ends with '7' (back to the list) for the fifth treasure view; here '4' slides out.
      this.dialog.startWithChoice('8', "", 20, '4');
     } else {
      this.timer = 0;
      this.state = 14;
      this.forward = true;
     }
    }
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
    }
    break;
   }
   case 12:
   {
    this.updateParticles();
    // At timer 0, a large bubble is built around the area centre for the category 1 text of the
    // selected item. The text starts 40 pixels further right than centring would place it, and
    // drawEffectPhase draws the item cell in that space.
    if (this.timer == 0) {
     int bubbleWidth = GameCanvas.viewWidth / 5 * 4 - 40;
     int bubbleHeight = GameCanvas.viewHeight >> 1;
     this.bubbleCenterX = PlayScreen2.areaX + (PlayScreen2.areaWidth >> 1);
     this.bubbleCenterY = PlayScreen2.areaY + (PlayScreen2.areaHeight >> 1);
     this.bubbleFrameWidth = bubbleWidth + 14 + 40;
     this.bubbleFrameHeight = bubbleHeight + 14;
     this.bubble = new SpeechBubble(2, bubbleWidth, bubbleHeight, -39424, -13353646, 0, 0);
     this.bubble.setText(this.texts[1][this.selected]);
     this.bubble.textAlign = 20;
     this.bubbleTextX = this.bubbleCenterX - ((this.bubble.width + 40) >> 1) + 40;
     this.bubbleTextY = this.bubbleCenterY - (this.bubble.height >> 1);
     this.category = 1;
    } else if (this.bubble.update()) {
     this.timer = 0;
     this.state = 11;
     this.forward = true;
    }
    if (this.forward) {
     this.timer++;
    } else {
     this.timer--;
     if (this.timer < 1) {
      this.timer = 0;
      this.forward = true;
      this.state = 14;
     }
    }
    break;
   }
  }
  this.painter.update();
 }
 /**
  * Every second frame, a copy of sprite template 20 is added to layer 9 at a random x across the
  * view and a random y between PlayScreen.layout[0][0] and the view height. Each sprite whose
  * advanceFrame returns true is then removed.
  */
 private void updateParticles() {
  if (GameUtil.frameCount % 2 == 0) {
   Sprite sprite = this.tileMap.spriteTable[20].copy();
   sprite.setFinePosition(MathUtil.toFixed(GameUtil.random(0, GameCanvas.viewWidth), 0), MathUtil.toFixed(GameUtil.random(PlayScreen.layout[0][0], GameCanvas.viewHeight), 0));
   this.tileMap.addSprite(9, sprite);
  }
  for (int i = this.tileMap.spriteLists[9].length - 1; i >= 0; i--) {
   Sprite sprite = this.tileMap.spriteLists[9][i];
   if (sprite.advanceFrame()) {
    this.tileMap.removeSprite(9, sprite);
   }
  }
 }
 /**
  * Keeps one sprite in layer 3. If the layer is empty, a copy of template 15 is spawned at the
  * right edge, moving left at -192 in animation 2; otherwise the first sprite is steered and
  * animated.
  */
 private void updateFlyer() {
  if (this.tileMap.spriteLists[3].length == 0) {
   Sprite sprite = this.tileMap.spriteTable[15].copy();
   sprite.setFinePosition(MathUtil.toFixed(GameCanvas.viewWidth, 0), MathUtil.toFixed(PlayScreen.layout[0][0], 0));
   sprite.velX = -192;
   sprite.setAnimation(2);
   this.tileMap.addSprite(3, sprite);
  } else {
   Sprite sprite = this.tileMap.spriteLists[3][0];
   switch (sprite.state) {
    case 2:
    {
     // Once x is below half the view width, velX is set to 0 if x is at most the view width minus
     // frame 0's width; otherwise velX is raised by MathUtil.toFixed(0, 100). While velX stays
     // negative the sprite keeps moving. As soon as it does not, animation 3 starts and the screen
     // moves to state 15 with timer reset.
     if (sprite.x < GameCanvas.viewWidth >> 1) {
      if (sprite.x <= GameCanvas.viewWidth - sprite.animation.getWidth(0)) {
       sprite.velX = 0;
      } else {
       sprite.velX += MathUtil.toFixed(0, 100);
      }
     }
     if (sprite.velX < 0) {
      sprite.advance();
      break;
     }
     sprite.setAnimation(3);
     this.timer = 0;
     this.state = 15;
     break;
    }
   }
   sprite.animate();
  }
 }
 /**
  * Palette row 4 of PlayScreen.layout is used while the bonus is pending, and row 3 otherwise. The
  * extra rectangles and the sixth cover image appear only in the pending case.
  */
 private void paintBackground(Graphics graphics) {
  boolean bool = this.isBonusPending();
  GameUtil.fillRect(graphics, areaX, areaY, areaWidth, areaHeight, PlayScreen.layout[bool ? 4 : 3][0]);
  if (bool) {
   // layout[6] holds groups of five values, passed to fillRect in the same order as the area fill
   // above.
   for (int i = 0; i < PlayScreen.layout[6].length / 5; i++) {
    GameUtil.fillRect(graphics, PlayScreen.layout[6][i * 5 + 0], PlayScreen.layout[6][i * 5 + 1], PlayScreen.layout[6][i * 5 + 2], PlayScreen.layout[6][i * 5 + 3], PlayScreen.layout[6][i * 5 + 4]);
   }
   GameUtil.drawImageInBox(graphics, this.coverSprites.images[5], PlayScreen.layout[2][0], PlayScreen.layout[2][1], 0, 0, 0, 3);
  }
  for (int i = 0; i < PlayScreen.layout[7].length >> 1; i++) {
   GameUtil.drawImageInBox(graphics, this.coverSprites.images[4], PlayScreen.layout[7][i << 1], PlayScreen.layout[7][(i << 1) + 1], 0, 0, 0, 3);
  }
  // layout[9] holds triples: a cover image index and an x and y offset. Each run of four triples
  // shares one four-value group of layout[8], which gives a base x and y and the last two
  // drawImageInBox arguments.
  for (int i = 0; i < PlayScreen.layout[9].length / 3; i++) {
   GameUtil.drawImageInBox(graphics, this.coverSprites.images[PlayScreen.layout[9][i * 3 + 0]], PlayScreen.layout[8][i / 4 * 4 + 0] + PlayScreen.layout[9][i * 3 + 1], PlayScreen.layout[8][i / 4 * 4 + 1] + PlayScreen.layout[9][i * 3 + 2], 0, 0, PlayScreen.layout[8][i / 4 * 4 + 2], PlayScreen.layout[8][i / 4 * 4 + 3]);
  }
  // A 67-pixel band at layout[5][0], then three stripes of height layout[5][2], each starting that
  // height plus layout[5][3] below the previous one.
  GameUtil.fillRect(graphics, areaX, PlayScreen.layout[5][0], areaWidth, 67, PlayScreen.layout[bool ? 4 : 3][1]);
  for (int i = 0; i < 3; i++) {
   GameUtil.fillRect(graphics, areaX, PlayScreen.layout[5][1] + i * (PlayScreen.layout[5][2] + PlayScreen.layout[5][3]), areaWidth, PlayScreen.layout[5][2], PlayScreen.layout[bool ? 4 : 3][2]);
  }
 }
 private void paintParticles(Graphics graphics) {
  for (int i = this.tileMap.spriteLists[9].length - 1; i >= 0; i--) {
   Sprite sprite = this.tileMap.spriteLists[9][i];
   sprite.paint(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
  }
 }
 private void paintFlyer(Graphics graphics) {
  for (int i = this.tileMap.spriteLists[3].length - 1; i >= 0; i--) {
   Sprite sprite = this.tileMap.spriteLists[3][i];
   sprite.paint(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
  }
 }
 /**
  * Draws images 6 to 10 at slideX, using the y values computed in enterState.
  */
 private void paintSlides(Graphics graphics) {
  if (this.slideX != 0) {
   for (int i = 6; i <= 10; i++) {
    GameUtil.drawImageInBox(graphics, this.playSprites.images[i], this.slideX, this.slideY[i - 6], 0, 0, 0, 40);
   }
  }
 }
 /**
  * Every accepted choice starts the menu's reverse reveal (timer 7, forward false), and state
  * decides what follows: 17 stays in state 2 and leaves the screen, 18 and 19 open the list for
  * category 0 or 1 through state 4, and 20 heals through state 3.
  */
 private void selectMenu(byte b) {
  switch (b) {
   case 17:
   {
    this.timer = 7;
    this.forward = false;
    break;
   }
   case 18:
   {
    this.timer = 7;
    this.forward = false;
    this.category = 0;
    this.state = 4;
    break;
   }
   case 19:
   {
    this.timer = 7;
    this.forward = false;
    this.category = 1;
    this.state = 4;
    break;
   }
   case 20:
   {
    // Healing is offered only below 10 hit points, and only when the money covers 10 a missing
    // point. At full health a dialog is shown instead.
    if (this.playerHp < 10 && this.money >= 10 * (10 - this.playerHp)) {
     // For example, 7 hit points need 3 * 10 = 30 money.
     this.timer = 7;
     this.forward = false;
     this.state = 3;
    } else if (this.playerHp >= 10) {
     this.dialog.start('2');
    }
    break;
   }
  }
 }
 /**
  * Used to pick the cover images and the background palette; state 0 performs the same test
  * inline.
  */
 private boolean isBonusPending() {
  return (this.unlockedFlags & 1024) != 0 && (this.ownedFlags & 1024) == 0;
 }
 /**
  * Centres the selection once it is far enough down, but never scrolls past the last full window.
  * For example, with count 5 and visible 3: indexes 0 and 1 give 0, index 2 gives 1, and indexes 3
  * and 4 give 2. Because visibleRows is at most 5 and each category has five items, count -
  * visible is never negative.
  */
 private static int computeFirstVisible(int count, int index, int visible) {
  return (index < visible - 1 ? 0 : index > count - visible ? count - visible : index - (visible >> 1));
 }
 private void showListButtons() {
  this.showButtons(new byte[] {
   this.category == 0 ? (byte)15 : (byte)16, 
   14, 
  });
 }
 /**
  * startTime shifts the intro frames; render passes 0.
  */
 private void paintList(Graphics graphics, int startTime) {
  int listX = LIST_X;
  // One row beyond each end of the window is drawn, so rows scrolling in are not missing; the clip
  // below trims them to the list area.
  int from = this.firstVisible - 1;
  if (from < 0) {
   from = 0;
  }
  int to = this.firstVisible + this.rowCount + 1;
  if (to > this.itemFlags[this.category].length) {
   to = this.itemFlags[this.category].length;
  }
  // The selection bar is drawn before the clip is set, so it spans the whole view width.
  GameUtil.fillRect(graphics, -2 + GameCanvas.offsetX, this.scrollPos + this.selected * (this.rowHeight + this.rowGap), GameCanvas.viewWidth + 4, this.rowHeight, -24824);
  GameUtil.drawRect(graphics, -2 + GameCanvas.offsetX, this.scrollPos + this.selected * (this.rowHeight + this.rowGap), GameCanvas.viewWidth + 4, this.rowHeight, 2, -4096);
  // At startTime + 1 only a single frame image is drawn, at the vertical centre; the full list
  // appears from startTime + 2.
  if (this.timer == startTime + 1) {
   GameUtil.drawImageFlip(graphics, this.playSprites.images[3], listX, GameCanvas.offsetY + ((GameCanvas.viewHeight - this.rowHeight) >> 1), 2);
  } else if (this.timer >= startTime + 2) {
   graphics.setClip(GameCanvas.offsetX, this.listTop - 2, GameCanvas.viewWidth, this.listHeight + 4);
   for (int row = from; row < to; row++) {
    GameUtil.fillRect(graphics, -2 + PlayScreen2.areaX, this.scrollPos + row * (this.rowHeight + this.rowGap) + 2, PlayScreen2.LIST_X + 2 - PlayScreen2.areaX, this.rowHeight - 4, -24824);
    this.drawCell(graphics, row, listX, this.scrollPos + row * (this.rowHeight + this.rowGap));
   }
   graphics.setClip(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
   // An arrow is drawn only when more items lie in that direction. It moves by one pixel on two of
   // every four frames. The rectangles that update tests for pointer scrolling sit at the same
   // strips.
   if (this.selected > 0) {
    GameUtil.drawImageInBox(graphics, this.playSprites.images[4], PlayScreen2.LIST_X, this.listTop - 12 + (GameUtil.frameCount % 4 <= 1 ? -1 : 0), this.rowHeight, 12, 6, 3);
   }
   if (this.selected < this.itemFlags[this.category].length - 1) {
    GameUtil.drawImageInBox(graphics, this.playSprites.images[4], PlayScreen2.LIST_X, this.listTop + this.listHeight + (GameUtil.frameCount % 4 <= 1 ? 1 : 0), this.rowHeight, 12, 5, 3);
   }
  }
 }
 /**
  * The item image index is 10 plus the bit number of the item's flag: for example, flag 2 (bit 1)
  * gives 11 and flag 1024 (bit 10) gives 20. A locked item shows image 5.
  */
 private void drawCell(Graphics graphics, int index, int x, int y) {
  GameUtil.drawImageFlip(graphics, this.playSprites.images[3], x, y, 2);
  int imageIndex = 0;
  if ((this.itemFlags[this.category][index] & this.unlockedFlags) != 0) {
   switch (this.itemFlags[this.category][index]) {
    case 2:
    {
     imageIndex = 11;
     break;
    }
    case 4:
    {
     imageIndex = 12;
     break;
    }
    case 8:
    {
     imageIndex = 13;
     break;
    }
    case 16:
    {
     imageIndex = 14;
     break;
    }
    case 32:
    {
     imageIndex = 15;
     break;
    }
    case 64:
    {
     imageIndex = 16;
     break;
    }
    case 128:
    {
     imageIndex = 17;
     break;
    }
    case 256:
    {
     imageIndex = 18;
     break;
    }
    case 512:
    {
     imageIndex = 19;
     break;
    }
    case 1024:
    {
     imageIndex = 20;
     break;
    }
   }
  } else {
   imageIndex = 5;
  }
  GameUtil.drawImageInBox(graphics, this.playSprites.images[imageIndex], x, y, this.playSprites.images[3].getWidth(), this.playSprites.images[3].getHeight(), 0, 3);
  // Owned items get a mark in the margin left of LIST_X: image 2 in category 0 and image 21 in
  // category 1.
  if ((this.itemFlags[this.category][index] & this.ownedFlags) != 0) {
   int markIndex = this.category == 0 ? 2 : 21;
   GameUtil.drawImageInBox(graphics, this.playSprites.images[markIndex], PlayScreen2.areaX, y, PlayScreen2.LIST_X - PlayScreen2.areaX, this.rowHeight, 0, 3);
  }
 }
 /**
  * Spreads count particles evenly from startAngle to endAngle and hands each one to EffectManager.
  * Fewer than two points draw nothing.
  */
 private void drawRing(int x, int y, int count, int startAngle, int endAngle, int speed, int life, int accel, boolean jitter) {
  if (count <= 1) {
   return;
  }
  // a full circle must not repeat its first point at the end
  int divisor = ((endAngle - startAngle) == 23040 ? count : count - 1);
  for (int k = 0; k < count; k++) {
   // For example, 20 points over 23040 place each point 1152 further along.
   int angle = startAngle + (endAngle - startAngle) * k / divisor;
   // speed is reassigned, so each point's random range is centred on the previous point's speed.
   speed = jitter ? GameUtil.random(speed - 1024, speed + 1024) : speed;
   // dx uses the sine and dy the cosine, so angle 0 sends a particle along y.
   int dx = MathUtil.mul(speed, MathUtil.sin(angle));
   int dy = MathUtil.mul(speed, MathUtil.cos(angle));
   int[] is = {
    9, 
    life, 
    (life >> 1) + 1, 
    x, 
    y, 
    x, 
    y, 
    dx, 
    dy, 
    accel, 
    0, 
   };
   EffectManager.addEffect(is);
  }
 }
 /**
  * Positions the slides for a five-frame move that starts after timer i. For example, with
  * slideStep 10 the offsets past the right edge are 80, 70, 60, 40 and then 0. It returns true on
  * the frame the move ends in the given direction: i + 5 going forward, i - 1 going backward.
  */
 private boolean checkPhase(int i, boolean bool) {
  boolean done = false;
  if (this.timer <= i + 0) {
   this.slideX = areaX + areaWidth + this.playSprites.images[6].getWidth();
  } else if (this.timer == i + 1) {
   this.slideX = areaX + areaWidth + 8 * (this.slideStep);
  } else if (this.timer == i + 2) {
   this.slideX = areaX + areaWidth + 7 * (this.slideStep);
  } else if (this.timer == i + 3) {
   this.slideX = areaX + areaWidth + 6 * (this.slideStep);
  } else if (this.timer == i + 4) {
   this.slideX = areaX + areaWidth + 4 * (this.slideStep);
  } else if (this.timer >= i + 5) {
   this.slideX = areaX + areaWidth;
  }
  if ((bool && this.timer == i + 5) || (!bool && this.timer == i + 0 - 1)) {
   done = true;
  }
  return done;
 }
 /**
  * Grows the menu box over timer startTime to startTime + 7. It returns true at startTime + 7
  * going forward, or at startTime - 1 going backward.
  */
 private boolean updateReveal(final int startTime, final boolean forward) {
  int time = this.timer;
  boolean end = false;
  if (time <= startTime + 0) {
   this.menuRect[2] = 0 * rowUnit;
   this.menuRect[3] = 0 * rowUnit;
  } else if (time == startTime + 1) {
   this.menuRect[2] = 0 * rowUnit;
   this.menuRect[3] = 0 * rowUnit;
  } else if (time == startTime + 2) {
   this.menuRect[2] = 1 * rowUnit;
   this.menuRect[3] = 1 * rowUnit;
  } else if (time == startTime + 3) {
   this.menuRect[2] = 3 * rowUnit;
   this.menuRect[3] = 2 * rowUnit;
  } else if (time == startTime + 4) {
   this.menuRect[2] = 6 * rowUnit;
   this.menuRect[3] = 3 * rowUnit;
  } else if (time == startTime + 5) {
   this.menuRect[2] = 6 * rowUnit;
   this.menuRect[3] = 4 * rowUnit;
  } else if (time == startTime + 6) {
   this.menuRect[2] = 6 * rowUnit;
   this.menuRect[3] = 5 * rowUnit;
  } else if (time >= startTime + 7) {
   this.menuRect[2] = 6 * rowUnit;
   this.menuRect[3] = 7 * rowUnit;
  }
  // The button rectangles are recomputed and the six widgets re-added only during frames startTime
  // to startTime + 7. At -1, after a reverse run, the sizes are zero and no widgets are added.
  if (time >= startTime + 0 && time <= startTime + 7) {
   this.menuRect[4] = this.menuRect[3] / 4;
   for (int i = 17; i <= 20; i++) {
    // Rows 4..7 of buttonRects belong to button ids 17..20. They stay zero until this first runs.
    this.buttonRects[i - 13][0] = Config.MENU_WIDTH;
    this.buttonRects[i - 13][1] = GameUtil.fontHeight;
    this.buttonRects[i - 13][2] = this.menuRect[0] - (this.menuRect[2] >> 1);
    // Row k starts k row heights below the box's top edge; for example, a row height of 22 puts id
    // 19 at 44 pixels below it.
    this.buttonRects[i - 13][3] = this.menuRect[1] - (this.menuRect[3] >> 1) + ((i - 17) * this.menuRect[4]);
    this.buttonRects[i - 13][4] = this.menuRect[2];
    this.buttonRects[i - 13][5] = this.menuRect[4];
   }
   this.showButtons(new byte[] {
    17, 
    18, 
    19, 
    20, 
    13, 
    14, 
   });
  }
  if ((forward && time == startTime + 7) || (!forward && time == startTime + 0 - 1)) {
   end = true;
  }
  return end;
 }
 /**
  * Grows the panel frame by frame from startTime. With growStep 16 it is 32 by 32, then 48 by 32,
  * then bubble width by 32, then bubble width by 48, and after that the full frame. The text is
  * drawn only once the frame is full; before startTime nothing is drawn.
  */
 private void drawEffectPhase(Graphics graphics, int startTime, int anchor) {
  int height = 0;
  int width = 0;
  if (this.timer == startTime + 0) {
   height = 2 * this.growStep;
   width = 2 * this.growStep;
  } else if (this.timer == startTime + 1) {
   height = 2 * this.growStep;
   width = 3 * this.growStep;
  } else if (this.timer == startTime + 2) {
   height = 2 * this.growStep;
   width = this.bubble.width;
  } else if (this.timer == startTime + 3) {
   height = 3 * this.growStep;
   width = this.bubble.width;
  } else if (this.timer > startTime + 3) {
   height = this.bubbleFrameHeight;
   width = this.bubbleFrameWidth;
  }
  if (this.timer >= startTime + 0) {
   this.panelRenderer.drawAligned(graphics, width, height, this.bubbleCenterX, this.bubbleCenterY, -1, anchor);
  }
  if (this.timer > startTime + 3) {
   this.bubble.paint(graphics, this.bubbleTextX, this.bubbleTextY);
   // In state 12 the bonus item's cell sits 7 pixels inside the frame's top-left corner.
   if (this.state == 12) {
    this.drawCell(graphics, this.selected, this.bubbleCenterX - (this.bubbleFrameWidth >> 1) + 7, this.bubbleCenterY - (this.bubbleFrameHeight >> 1) + 7);
   }
  }
 }
 /**
  * Replaces all widgets with the given ids, drawn at font size 8.
  */
 private void showButtons(byte[] is) {
  GameCanvas.clearWidgets();
  GameUtil.setFontSize(8);
  for (int i = 0; i < is.length; i++) {
   // A button id minus 13 indexes both sprites and buttonRects, so only ids 13 to 20 are valid: eight
   // images were loaded and buttonRects has eight rows.
   GameCanvas.addPlacedWidget(new Widget(is[i], this.sprites.images[is[i] - 13]), this.buttonRects[is[i] - 13][0], this.buttonRects[is[i] - 13][1], this.buttonRects[is[i] - 13][2], this.buttonRects[is[i] - 13][3], this.buttonRects[is[i] - 13][4], this.buttonRects[is[i] - 13][5], this.buttonRects[is[i] - 13][6]);
  }
 }
 /**
  * update always passes true. The cases match char codes, so 49 is '1' and 56 is '8'.
  */
 private void onDialogEvent(char c, boolean bool) {
  byte i = (byte)c;
  if (bool) {
   switch (i) {
    case 49:
    {
     this.state = 2;
     this.forward = true;
     this.timer = 0;
     break;
    }
    case 50:
    {
     // For example, 7 hit points show and deduct 30, and hit points go back to 10.
     this.dialog.startWithText('3', GameCanvas.texts[16] + String.valueOf(10 * (10 - this.playerHp)), 20);
     this.money -= 10 * (10 - this.playerHp);
     this.playerHp = 10;
     break;
    }
    case 51:
    {
     // Resetting timer replays the panel growth in render and skips list input for one frame.
     this.timer = 0;
     this.state = 5;
     this.bubble.setText(this.texts[this.category][this.selected]);
     this.bubble.textAlign = 20;
     break;
    }
    case 52:
    {
     // Starts the current timer-driven move in reverse from 5. In state 11 this slides the images
     // back out; in state 5 it returns to the menu.
     this.timer = 5;
     this.forward = false;
     break;
    }
    case 55:
    {
     this.state = 5;
     this.bubble.textAlign = 20;
     this.bubble.setText(this.texts[this.category][this.selected]);
     break;
    }
    case 56:
    {
     this.state = 16;
     break;
    }
    default:
    {
     break;
    }
   }
  }
 }
 /**
  * Draws the scene that state selects, then, in this order: the widgets (when timer > 0 and state
  * is not 1), the effects, the dialog and the painter on top.
  */
 public final void render(Graphics graphics) {
  switch (this.state) {
   case 0:
   case 16:
    break;
   case 10:
   {
    this.paintBackground(graphics);
    this.paintParticles(graphics);
    break;
   }
   case 11:
   {
    this.paintBackground(graphics);
    this.paintParticles(graphics);
    this.paintSlides(graphics);
    break;
   }
   case 12:
   {
    this.paintBackground(graphics);
    this.paintParticles(graphics);
    this.paintSlides(graphics);
    this.drawEffectPhase(graphics, 2, 3);
    break;
   }
   case 14:
   {
    this.paintBackground(graphics);
    this.paintFlyer(graphics);
    this.paintParticles(graphics);
    break;
   }
   case 15:
   {
    this.paintBackground(graphics);
    this.paintFlyer(graphics);
    this.paintParticles(graphics);
    break;
   }
   default:
   {
    this.paintBackground(graphics);
    if (this.state == 5 || this.state == 6 || this.state == 7) {
     this.paintList(graphics, 0);
    }
    // The highlight bar sits on menuChoice's row. It is hidden in the list states because the
    // reverse reveal has set the box size back to zero.
    if (this.timer > 0 && this.menuRect[2] != 0 && this.menuRect[3] != 0) {
     GameUtil.fillRect(graphics, -2 + GameCanvas.offsetX, -1 + this.menuRect[1] - (this.menuRect[3] >> 1) + ((this.menuChoice - 17) * this.menuRect[4]), GameCanvas.viewWidth + 4, this.menuRect[4], -4096);
     GameUtil.drawRect(graphics, -2 + GameCanvas.offsetX, -1 + this.menuRect[1] - (this.menuRect[3] >> 1) + ((this.menuChoice - 17) * this.menuRect[4]), GameCanvas.viewWidth + 4, this.menuRect[4], 2, -24824);
    }
    this.paintSlides(graphics);
    if (this.state == 5 || this.state == 6 || this.state == 7) {
     // Anchor 17 frames the bottom bubble from setupList, and two images sit in the bottom-left
     // and bottom-right corners.
     this.drawEffectPhase(graphics, 2, 17);
     GameUtil.drawImageFlip(graphics, this.playSprites.images[0], GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.viewHeight - this.playSprites.images[0].getHeight(), 0);
     GameUtil.drawImageFlip(graphics, this.playSprites.images[1], GameCanvas.offsetX + GameCanvas.viewWidth - this.playSprites.images[1].getWidth(), GameCanvas.offsetY + GameCanvas.viewHeight - this.playSprites.images[1].getHeight(), 0);
    }
    break;
   }
  }
  if (this.timer > 0 && this.state != 1) {
   GameCanvas.drawWidgets(graphics);
  }
  this.effects.paintEffects(graphics);
  this.dialog.paint(graphics, 1, 100);
  this.painter.paint(graphics, 0, 0);
 }
}
