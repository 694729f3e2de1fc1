/*
 * Stores vector shapes as int arrays and draws them with the platform Graphics and GameUtil
 * helpers. addShape appends, drawShape dispatches on the kind in element 0, and drawScaledShape
 * first aligns the shape's bounding size against a reference box.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeSprite extends SpriteSet {
    /**
     * Shape arrays, each laid out as described above drawShape.
     */
    private int[][] shapes;

    public ShapeSprite() {
        clear();
    }

    public final int getShapeWidth(int index) {
        // Width and height may be negative, e.g. a line drawn leftward, so the size is the
        // absolute value plus 1; width -5 gives 6.
        return Math.abs(this.shapes[index][2]) + 1;
    }

    public final int getShapeHeight(int index) {
        return Math.abs(this.shapes[index][3]) + 1;
    }

    public final void clear() {
        this.shapes = new int[0][];
    }

    /**
     * Grows the array by one, copying references, so the new shape gets the next index.
     */
    public final void addShape(int[] data) {
        int idx = this.shapes.length;
        int[][] newArr = new int[idx + 1][];
        System.arraycopy(this.shapes, 0, newArr, 0, idx);
        this.shapes = newArr;
        this.shapes[idx] = data;
    }

    public final void drawShapeAt(Graphics g, int index, int x, int y) {
        drawShape(g, index, x, y, 0);
    }

    // Shape data: [0] = kind, [1] = color, [2] = width, [3] = height, then kind-specific values
    public final void drawShape(Graphics g, int index, int x, int y, int transform) {
        // The colour is set on g for the line and arc kinds; the rectangle and polygon helpers
        // also receive it.
        g.setColor(this.shapes[index][1]);
        int w = this.shapes[index][2];
        int h = this.shapes[index][3];
        int n = 4;

        switch (this.shapes[index][0]) {
            case 0:
                g.drawLine(x, y, x + w, y + h);
                break;

            case 1:
                // Adding 1 makes rectangles cover the same extent getShapeWidth and getShapeHeight
                // report.
                GameUtil.drawRect(g, x, y, w + 1, h + 1, 1, this.shapes[index][1]);
                break;

            case 2:
                GameUtil.fillRect(g, x, y, w + 1, h + 1, this.shapes[index][1]);
                break;

            case 3:
                // Elements 4 and 5 are the start angle and arc extent, passed straight to the
                // platform arc call.
                int startAngle = this.shapes[index][4];
                int arcAngle = this.shapes[index][5];
                g.drawArc(x, y, w, h, startAngle, arcAngle);
                break;

            case 4:
                int fillStart = this.shapes[index][4];
                int fillAngle = this.shapes[index][5];
                g.fillArc(x, y, w, h, fillStart, fillAngle);
                break;

            case 5:
                // Points follow element 4 as x,y pairs, read as (length - 4) >> 1; e.g. length 10
                // gives 3 points, and an odd trailing value is ignored.
                int pointCount = this.shapes[index].length - n >> 1;
                int[] px = new int[pointCount];
                int[] py = new int[pointCount];
                for (int p = 0; p < pointCount; p++) {
                    px[p] = x + this.shapes[index][n + p * 2];
                    py[p] = y + this.shapes[index][n + p * 2 + 1];
                }
                GameUtil.drawPolyline(g, px, py, this.shapes[index][1]);
                break;

            case 6:
                int polyCount = this.shapes[index].length - n >> 1;
                int[] fpx = new int[polyCount];
                int[] fpy = new int[polyCount];
                for (int fp = 0; fp < polyCount; fp++) {
                    fpx[fp] = x + this.shapes[index][n + fp * 2];
                    fpy[fp] = y + this.shapes[index][n + fp * 2 + 1];
                }
                GameUtil.fillPolygon(g, fpx, fpy, this.shapes[index][1]);
                break;
        }
    }

    public final void drawScaledShape(Graphics g, int index, int x, int y,
                                 int refW, int refH, int transform, int align) {
        // Transforms 4 and above swap width and height for alignment.
        int drawX = GameUtil.alignX(transform < 4 ? getShapeWidth(index) : getShapeHeight(index), x, refW, align);
        int drawY = GameUtil.alignY(transform < 4 ? getShapeHeight(index) : getShapeWidth(index), y, refH, align);
        drawShape(g, index, drawX, drawY, transform);
    }
}
