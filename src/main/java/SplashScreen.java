import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one full-screen logo per levelIndex from logo.pak, then switches to state 2 after the last
 * one.
 */
public final class SplashScreen implements Updatable {
    private String logoPath = "/logo.pak";
    private byte[] frameData;
    private Image logoImage;
    private int logoColor, elapsed, frameCount;

    public SplashScreen() {
        GameCanvas.delayTicks = 100;
        GameUtil.openPack(this.logoPath, 0, 0, 0);
        GameUtil.usePack(this.logoPath);
        // The last two pack entries are not logos. Entry frameCount holds page data and entry
        // frameCount + 1 holds the background colours, so with 5 entries the logos are 0 to 2.
        this.frameCount = GameUtil.packData.length - 2;
        this.frameData = GameUtil.readBytes(this.frameCount + 1);
    }

    public final void init() {
        this.logoImage = GameUtil.loadImage(GameCanvas.levelIndex);
        // Three bytes per logo, used as red, green, blue; logo 2 reads bytes 6, 7 and 8. If the
        // table is too short, logoColor keeps its previous value.
        int colorIdx = GameCanvas.levelIndex * 3;
        if (this.frameData.length > colorIdx) {
            this.logoColor = 0xff000000 | this.frameData[colorIdx] << 16
                    | this.frameData[colorIdx + 1] << 8 | this.frameData[colorIdx + 2];
        }
        this.elapsed = 0;
    }

    public final void update() {
        if (this.elapsed >= 20 || GameCanvas.pressed(-1)) {
            if (GameCanvas.levelIndex < this.frameCount - 1) {
                GameCanvas.loadLevel(GameCanvas.levelIndex + 1);
            } else {
                // Pages have to be read before closePack, while the pack is still open.
                GameCanvas.pages = GameUtil.parsePages(GameUtil.readBytes(this.frameCount));
                GameUtil.closePack();
                GameUtil.unloadPack(this.logoPath);
                GameCanvas.setState(2);
            }
        }
        this.elapsed++;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn until init has loaded an image.
        if (this.logoImage != null) {
            GameCanvas.fillBackground(g, this.logoColor);
            GameUtil.drawImage(g, this.logoImage, GameCanvas.viewX, GameCanvas.viewY,
                    GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 3);
        }
    }
}
