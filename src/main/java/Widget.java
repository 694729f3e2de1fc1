/*
 * A screen rectangle that can draw an image and a wrapped text box inside the same bounds. setSize
 * must come before setPosition, since alignment uses the stored size. paint switches the shared
 * GameUtil font to its own size and restores it afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {
    public static byte ALIGN_START = 0;
    public static byte ALIGN_MIDDLE = 1;
    public static byte ALIGN_END = 2;
    public byte anchor = ALIGN_START;
    public short screenX;
    public short screenY;
    public short width;
    public short height;
    public String text = null;
    public int fontSize = 8;
    /**
     * Wrap width passed to GameUtil.drawTextInBox.
     */
    public short wrapWidth = 495;
    public byte textAlign = 3;
    public int textColor = -1;
    public int backColor = 0xFF000000;
    public Image image = null;
    public byte imageFromFrame = 0;
    public byte imageToFrame = 3;
    public boolean visible = true;

    public Widget(int anchor, Image image) {
        this.anchor = (byte) anchor;
        this.image = image;
    }

    public final void setSize(int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
    }

    public final void setPosition(int baseX, int baseY, int refW, int refH, int align) {
        // Uses the stored width and height; changing the size later does not move the widget.
        this.screenX = (short) GameUtil.alignX(this.width, baseX, refW, align);
        this.screenY = (short) GameUtil.alignY(this.height, baseY, refH, align);
    }

    public final void paint(Graphics g) {
        if (!this.visible) return;

        if (this.image != null) {
            GameUtil.drawImageInBox(g, this.image,
                    this.screenX, this.screenY, this.width, this.height,
                    this.imageFromFrame, this.imageToFrame);
        }

        if (this.text != null) {
            // The font is shared by all drawing, so the previous size is restored after the text.
            int prevSize = GameUtil.font.getSize();
            if (this.fontSize != prevSize) {
                GameUtil.setFontSize(this.fontSize);
            }
            GameUtil.drawTextInBox(g, this.text, this.textColor, this.backColor,
                    this.screenX, this.screenY, this.width, this.height,
                    this.wrapWidth, this.textAlign);
            if (this.fontSize != prevSize) {
                GameUtil.setFontSize(prevSize);
            }
        }
    }

    // Inserts (count > 0) or removes (count < 0) slots at pos
    public static final Widget[] insertWidgets(Widget[] src, int pos, int count) {
        // E.g. length 5, pos 2, count 2 gives length 7 with slots 2 and 3 null; count -1 at pos 2
        // drops src[2], shifting src[3] and src[4] down.
        Widget[] arr = src;
        int oldLen = src.length;
        Widget[] copied = new Widget[oldLen + count];
        System.arraycopy(arr, 0, copied, 0, pos);
        System.arraycopy(arr, count > 0 ? pos : pos - count, copied, count > 0 ? pos + count : pos,
                (count > 0 ? oldLen : oldLen + count) - pos);
        return copied;
    }
}
