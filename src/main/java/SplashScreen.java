/*
 * Runs the logo sequence driven by GameCanvas.phase, keeping the logo pack open from the
 * constructor until the last phase. The constructor reads a colour table, enterState loads the
 * current phase's image and background colour, and update requests the next phase after 20 updates
 * or a key press. On the final phase it reads one more entry into GameCanvas.password, releases
 * the pack and switches screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one full-screen logo per phase from logo.pak, then switches to state 2 after the last
 * one.
 */
public final class SplashScreen implements Updatable {
    private String logoPath = "/logo.pak";
    private byte[] frameData;
    private Image logoImage;
    private int logoColor, elapsed, frameCount;

    public SplashScreen() {
        GameCanvas.frameDelay = 100;
        GameUtil.loadPack(this.logoPath, 0, 0, 0);
        GameUtil.openPack(this.logoPath);
        // Entries are the logo images first, then a text entry, then the colour table; e.g. 5
        // entries give 3 logos, text at 3 and colours at 4.
        this.frameCount = GameUtil.packData.length - 2;
        this.frameData = GameUtil.readBytes(this.frameCount + 1);
    }

    public final void enterState() {
        this.logoImage = GameUtil.loadImage(GameCanvas.phase);
        int colorIdx = GameCanvas.phase * 3;
        // Three bytes per phase, red, green and blue; if the table is too short, the previous
        // colour is kept.
        if (this.frameData.length > colorIdx + 2) {
            this.logoColor = 0xff000000 | this.frameData[colorIdx] << 16
                    | (this.frameData[colorIdx + 1] & 0xff) << 8 | this.frameData[colorIdx + 2] & 0xff;
        }
        this.elapsed = 0;
    }

    public final void update() {
        // Either condition ends the phase, so a key press skips the remaining time.
        if (this.elapsed >= 20 || GameCanvas.isPressed(-1)) {
            if (GameCanvas.phase < this.frameCount - 1) {
                GameCanvas.setPendingPhase(GameCanvas.phase + 1);
            } else {
                GameCanvas.password = GameUtil.decodeText(GameUtil.readBytes(this.frameCount));
                GameUtil.closePack();
                GameUtil.unloadPack(this.logoPath);
                GameCanvas.switchScreen(2);
            }
        }
        this.elapsed++;
    }

    public final void render(Graphics g) {
        // Nothing is drawn until enterState has loaded an image.
        if (this.logoImage != null) {
            GameCanvas.fillScreen(g, this.logoColor);
            GameUtil.drawImageInBox(g, this.logoImage, GameCanvas.offsetX, GameCanvas.offsetY,
                    GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 3);
        }
    }
}
