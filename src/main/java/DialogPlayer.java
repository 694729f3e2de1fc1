/*
 * Runs scripted conversations from a text resource split into lines, where a header line "^" +
 * speaker + code starts a block of lines, each holding a pose char, a side char and text. A start
 * method arms the player, and advance, called once per frame, steps a tick-driven sequence: tick 1
 * collects the block and builds the speech bubble, later ticks let the bubble run line by line,
 * and the run ends four frames after the last line. paint uses the same tick to size an opening
 * and closing panel and to show the face and text. While active, input is cleared each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogPlayer implements Config {
    public boolean active = false;
    public int tick = 0;
    /**
     * Every line of the dialogue resource, both headers and spoken lines.
     */
    private String[] scriptLines;
    private String[] dialogLines = new String[0];
    private int lineIndex = 0;
    /**
     * Third character of the matched header, returned by advance when no choice was given.
     */
    private char speakerCode;
    /**
     * '0' means no choice; otherwise advance returns this instead of the header code.
     */
    private char choice;
    private String prefix = "";
    private char pose;
    private char side;
    public int bubbleX = 0;
    public int bubbleY = 0;
    public int textX = 0;
    public int textY = 0;
    private SpeechBubble bubble;
    private BubbleRenderer frame;
    /**
     * Extra text appended to the first spoken line only, then cleared after it.
     */
    public String text = "";
    /**
     * Copied into the bubble's lifetime when a conversation starts.
     */
    public int duration = 20;
    private SpriteSet sprites;

    public DialogPlayer() {
        this.frame = new BubbleRenderer();
        GameUtil.openPack("/playing.pak");
        this.sprites = new SpriteSet();
        this.sprites.add(GameUtil.loadImage(12));
        GameUtil.closePack();

        GameUtil.openPack("/txt.pak");
        this.scriptLines = new String[0];
        this.scriptLines = GameUtil.split(GameUtil.readString(6), '\n');
        GameUtil.closePack();
    }

    /**
     * Returns '0' while inactive or still running, and a code only on the frame the conversation
     * ends.
     */
    public final char advance() {
        if (this.active) {
            this.tick++;

            if (this.tick == 1) {
                this.dialogLines = new String[0];
                boolean found = false;

                // Collect the lines after the matching "^X" header up to the next header
                for (int i = 0; i < this.scriptLines.length; i++) {
                    // Lines shorter than three characters are skipped entirely, so they neither
                    // add text nor end a block.
                    if (this.scriptLines[i].length() >= 3) {
                        if (!found) {
                            if (this.scriptLines[i].length() >= 2
                                    && this.prefix.equals(this.scriptLines[i].substring(0, 2))) {
                                // Header layout: characters 0 and 1 match the prefix, and
                                // character 2 is the code returned at the end.
                                this.speakerCode = this.scriptLines[i].charAt(2);
                                found = true;
                            }
                        } else {
                            // A later line starting with '^' is the next header and ends this
                            // block.
                            if (this.scriptLines[i].substring(0, 1).charAt(0) == '^') {
                                break;
                            }
                            this.dialogLines = GameUtil.resizeArray(this.dialogLines, this.dialogLines.length, 1);
                            this.dialogLines[this.dialogLines.length - 1] = this.scriptLines[i];
                        }
                    }
                }

                this.bubbleX = GameCanvas.offsetX + (GameCanvas.viewWidth >> 1);
                this.bubbleY = GameCanvas.offsetY + GameCanvas.viewHeight;
                GameUtil.setFontSize(8);
                // The bubble spans the view width minus 16 and holds two text lines plus 5 pixels;
                // e.g. font height 10 gives height 25.
                int bw = GameCanvas.viewWidth - 16;
                int bh = (GameUtil.fontHeight << 1) + 5;
                this.bubble = new SpeechBubble(1, bw, bh, -39424, -13353646, 0, 0);
                this.bubble.lifetime = this.duration;
                this.pose = this.dialogLines[this.lineIndex].charAt(0);
                this.side = this.dialogLines[this.lineIndex].charAt(1);
                this.bubble.setText(this.dialogLines[this.lineIndex].substring(2, this.dialogLines[this.lineIndex].length()) + this.text);
                this.textX = this.bubbleX - (this.bubble.width >> 1);
                this.textY = this.bubbleY - (7 + bh) + 3;
                this.bubble.colors = new int[]{262176, 262176, 262176, 262176};

            } else if (this.tick > 1 && this.tick < 100) {
                // While lines remain, the tick cycles between 60 and 80 so it never reaches 100 on
                // its own; paint relies on this to keep the full panel open.
                if (this.tick > 80) {
                    this.tick = 60;
                }
                if (this.bubble.update()) {
                    this.text = "";
                    this.lineIndex++;
                    // After the last line, tick jumps to 100; ticks 101 to 103 only clear input,
                    // giving four closing frames before 104 ends the run.
                    if (this.lineIndex > this.dialogLines.length - 1) {
                        this.tick = 100;
                    } else {
                        this.pose = this.dialogLines[this.lineIndex].charAt(0);
                        this.side = this.dialogLines[this.lineIndex].charAt(1);
                        this.bubble.setText(this.dialogLines[this.lineIndex].substring(2, this.dialogLines[this.lineIndex].length()));
                    }
                }

            } else if (this.tick >= 104) {
                // The list is rebuilt at the next tick 1, so it can be dropped here.
                this.dialogLines = null;
                this.lineIndex = 0;
                this.active = false;
                if (this.choice != '0') {
                    return this.choice;
                }
                return this.speakerCode;
            }

            // Runs on every active frame that does not end the conversation, so key presses don't
            // reach other handlers meanwhile.
            GameCanvas.clearInput();
        }
        return '0';
    }

    public final void start(char speaker) {
        // A call while a conversation is running is ignored.
        if (!this.active) {
            this.tick = 0;
            this.prefix = makePrefix(speaker);
            this.text = "";
            this.duration = 20;
            this.choice = '0';
            this.active = true;
        }
    }

    public final void startWithText(char speaker, String text, int duration) {
        if (!this.active) {
            this.tick = 0;
            this.prefix = makePrefix(speaker);
            this.text = text;
            this.duration = duration;
            this.choice = '0';
            this.active = true;
        }
    }

    public final void startWithChoice(char speaker, String text, int duration, char choice) {
        if (!this.active) {
            this.tick = 0;
            this.prefix = makePrefix(speaker);
            this.text = text;
            this.duration = duration;
            this.choice = choice;
            this.active = true;
        }
    }

    private static String makePrefix(char speaker) {
        // Matched against the first two characters of header lines.
        return new StringBuffer().append('^').append(speaker).toString();
    }

    /**
     * The panel is drawn from tick firstTick to lastTick + 1, and face and text from firstTick + 4
     * to lastTick - 1.
     */
    public final void paint(Graphics g, int firstTick, int lastTick) {
        // Panel size per tick: width 32, 64, then full view at height 16, then 32, then the bubble
        // height plus 7 while open; closing uses 96 and 48. It is anchored bottom-centre (33) at
        // the bubble point.
        if (this.active) {
            int drawX = 0;
            int drawY = 0;
            if (this.tick == firstTick + 0) {
                drawX = 32;
                drawY = 16;
            } else if (this.tick == firstTick + 1) {
                drawX = 64;
                drawY = 16;
            } else if (this.tick == firstTick + 2) {
                drawX = GameCanvas.viewWidth;
                drawY = 16;
            } else if (this.tick == firstTick + 3) {
                drawX = GameCanvas.viewWidth;
                drawY = 32;
            } else if (this.tick > firstTick + 2 && this.tick < lastTick) {
                drawX = GameCanvas.viewWidth;
                drawY = this.bubble.height + 7;
            } else if (this.tick == lastTick) {
                drawX = 96;
                drawY = 16;
            } else if (this.tick == lastTick + 1) {
                drawX = 48;
                drawY = 16;
            } else if (this.tick == lastTick + 2) {
                drawX = 16;
                drawY = 16;
            }
            if (this.tick >= firstTick + 0 && this.tick < lastTick + 2) {
                this.frame.drawAligned(g, drawX, drawY, this.bubbleX, this.bubbleY, -1, 33);
            }

            if (this.tick > firstTick + 3 && this.tick < lastTick) {
                // Pose 'A' gives index 2, which hides the face; every other pose uses image 0, the
                // only image loaded.
                int faceIdx = 0;
                if (this.pose == 'P') {
                    faceIdx = 0;
                } else if (this.pose == 'B') {
                    faceIdx = 0;
                } else if (this.pose == 'A') {
                    faceIdx = 2;
                }

                if (faceIdx != 2) {
                    int faceX = 0;
                    int faceY = 0;
                    int flip = 0;
                    // 'L' puts the face 5 pixels in from the left edge; 'R' puts it 5 pixels in
                    // from the right, mirrored with flip 2.
                    if (this.side == 'L') {
                        faceX = 5 + GameCanvas.offsetX;
                        flip = 0;
                    } else if (this.side == 'R') {
                        faceX = -5 + GameCanvas.offsetX + GameCanvas.viewWidth - this.sprites.images[faceIdx].getWidth();
                        flip = 2;
                    }
                    // Places the face just above the open panel, whose height is the bubble height
                    // plus 7.
                    faceY = 2 + GameCanvas.offsetY + GameCanvas.viewHeight
                            - this.sprites.images[faceIdx].getHeight()
                            - this.bubble.height - 7 + 2;
                    GameUtil.drawImageFlip(g, this.sprites.images[faceIdx], faceX, faceY, flip);
                }
            }

            if (this.tick > firstTick + 3 && this.tick < lastTick) {
                this.bubble.paint(g, this.textX, this.textY);
            }
        }
    }
}
