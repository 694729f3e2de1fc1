/*
 * Draws framed rectangular panels from two images loaded from the pack, a corner piece and an edge
 * piece. drawAligned turns an anchor point into a top-left corner, and drawPanel then fills the
 * interior, tiles edge pieces along all four sides and places the corners last. The pack is opened
 * before the images load and closed after.
 */
import javax.microedition.lcdui.Graphics;

public final class BubbleRenderer implements Config {
    public SpriteSet sprites;

    public BubbleRenderer() {
        GameUtil.openPack("/playing.pak");
        this.sprites = new SpriteSet();
        for (int i = 13; i <= 14; i++) {
            this.sprites.add(GameUtil.loadImage(i));
        }
        GameUtil.closePack();
    }

    /**
     * With isFrame false, color is only the outline around a fixed fill, and sizes below 1 are
     * raised to 1. With isFrame true, color fills the interior inside a 2-pixel margin.
     */
    private void drawPanel(Graphics g, int width, int height, int x, int y, int color, boolean isFrame) {
        if (!isFrame) {
            int h = height < 1 ? 1 : height;
            int w = width < 1 ? 1 : width;
            GameUtil.fillRect(g, x, y, w, h, -9860679);
            GameUtil.drawRect(g, x, y, w, h, 1, color);
            return;
        }

        int cornerW = this.sprites.images[0].getWidth();
        int edgeW = this.sprites.images[1].getWidth();
        // Edge tiles fit between the two corners plus a 1-pixel gap at each end; e.g. width 100,
        // corner 8, edge 4 gives (100 - 16 - 2) / 4 = 20 tiles.
        int hSegs = (width - (cornerW << 1) - 2) / edgeW;
        int vSegs = (height - (cornerW << 1) - 2) / edgeW;

        GameUtil.fillRect(g, x + 2, y + 2, width - 4, height - 4, color);

        for (int i = 0; i < hSegs; i++) {
            GameUtil.drawImageFlip(g, this.sprites.images[1], x + 1 + cornerW + i * edgeW, y, 0);
            GameUtil.drawImageFlip(g, this.sprites.images[1], x + 1 + cornerW + i * edgeW, y + height - edgeW, 1);
            // Integer division can leave a gap before the far corner, so an extra tile is placed
            // flush against that corner to cover it.
            if (edgeW * hSegs < width) {
                GameUtil.drawImageFlip(g, this.sprites.images[1], x + width - 1 - cornerW - edgeW, y, 0);
                GameUtil.drawImageFlip(g, this.sprites.images[1], x + width - 1 - cornerW - edgeW, y + height - edgeW, 1);
            }
        }

        // The vertical sides use the same tiling as the top and bottom, with the edge image drawn
        // under rotated flip codes.
        for (int j = 0; j < vSegs; j++) {
            GameUtil.drawImageFlip(g, this.sprites.images[1], x, y + 1 + cornerW + j * edgeW, 6);
            GameUtil.drawImageFlip(g, this.sprites.images[1], x + width - edgeW, y + 1 + cornerW + j * edgeW, 5);
            if (edgeW * vSegs < height) {
                GameUtil.drawImageFlip(g, this.sprites.images[1], x, y + height - 1 - cornerW - edgeW, 6);
                GameUtil.drawImageFlip(g, this.sprites.images[1], x + width - edgeW, y + height - 1 - cornerW - edgeW, 5);
            }
        }

        // Corners are drawn after the edges so they cover the tile ends that meet them.
        GameUtil.drawImageFlip(g, this.sprites.images[0], x + 1, y + 1, 0);
        GameUtil.drawImageFlip(g, this.sprites.images[0], x + 1, y + height - cornerW - 1, 1);
        GameUtil.drawImageFlip(g, this.sprites.images[0], x + width - cornerW - 1, y + 1, 2);
        GameUtil.drawImageFlip(g, this.sprites.images[0], x + width - cornerW - 1, y + height - cornerW - 1, 3);
    }

    /**
     * Anchor bits: 4 keeps x, 1 centres horizontally and 32 subtracts the width. On the vertical
     * axis 16 keeps y, 2 centres and 32 subtracts the height. E.g. anchor 33, width 100 at x 120
     * gives left 70 and a panel whose bottom sits on y.
     */
    public final void drawAligned(Graphics g, int width, int height, int x, int y, int color, int anchor) {
        int ox = 0, oy = 0;
        if ((anchor & 4) != 0) ox = x;
        else if ((anchor & 1) != 0) ox = x - (width >> 1);
        else if ((anchor & 32) != 0) ox = x - width;

        if ((anchor & 16) != 0) oy = y;
        else if ((anchor & 2) != 0) oy = y - (height >> 1);
        else if ((anchor & 32) != 0) oy = y - height;

        drawPanel(g, width, height, ox, oy, color, true);
    }
}
