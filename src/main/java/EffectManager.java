/*
 * Keeps a static list of short-lived visual effects, each an int array of type, remaining lifetime
 * and type-specific values. Most types are drawn relative to a shared origin. addEffect appends,
 * and paintEffects both draws and ages the list, so it acts as the update step and must run once
 * per frame. The static tables supply star outlines and colour ramps indexed by remaining
 * lifetime, which limits the lifetime each type may start with.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectManager {
    /**
     * Point order for the star outline: the first five entries trace the five points around, and
     * the last five skip every other point.
     */
    public static byte[] vertexOrder;
    /**
     * Four shrinking five-point outlines, chosen by 4 minus lifetime, so a type 3 effect must
     * start with lifetime 1 to 4; e.g. lifetime 4 uses the largest.
     */
    public static byte[][][] offsetTable;
    private static int originX;
    private static int originY;
    private static int[][] effectList;
    public static int[] clearColors;
    private SpriteSet statusBar;
    public static int[] gradientColors;
    public static int[] sparkColors;

    public final void initStatusBar(int mode) {
        // The status bar image is loaded only when mode has flag 2; without it, type 9 falls back
        // to coloured squares.
        if (GameUtil.hasFlag(mode, 2)) {
            GameUtil.openPack("/statusBar.pak");
            this.statusBar = new SpriteSet();
            this.statusBar.add(GameUtil.loadImage(6));
            GameUtil.closePack();
        }
    }

    public static void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public static void addEffect(int[] effect) {
        int idx = effectList.length;
        effectList = GameUtil.resizeArray(effectList, idx, 1);
        effectList[idx] = effect;
    }

    public final void paintEffects(Graphics g) {
        // Each effect: [0] = type, [1] = remaining lifetime, the rest depends on the type
        for (int i = effectList.length - 1; i >= 0; i--) {
            int[] eff = effectList[i];
            // While freezeEffects is set, nothing ages or is removed.
            if (!GameCanvas.freezeEffects && eff[1] <= 0) {
                // An entry is dropped when its lifetime reaches 0, so an effect added with
                // lifetime n is drawn n times.
                effectList = GameUtil.resizeArray(effectList, i, -1);
            } else {
                switch (eff[0]) {
                    // Line colour follows gradientColors[lifetime / 2], so lifetime may start at
                    // 13 at most.
                    case 0:
                        GameUtil.drawLine(g, originX + eff[2], originY + eff[3],
                                originX + eff[4], originY + eff[5], gradientColors[eff[1] / 2]);
                        break;

                    case 3:
                        int bx = originX + eff[2];
                        int by = originY + eff[3];
                        int ti = 4 - eff[1];
                        byte[][] curve = offsetTable[ti];
                        for (int v = 0; v < vertexOrder.length; v++) {
                            GameUtil.drawBolt(g,
                                    bx + curve[vertexOrder[v]][0],
                                    by + curve[vertexOrder[v]][1],
                                    bx + curve[vertexOrder[(v + 1) % 10] % 5][0],
                                    by + curve[vertexOrder[(v + 1) % 10] % 5][1],
                                    3, 5, 3, 0x0FFFFFFF);
                        }
                        break;

                    case 6:
                        // Three parallel bolts, 3 pixels apart horizontally.
                        for (int k = 2; k >= 0; k--) {
                            GameUtil.drawBolt(g,
                                    originX + eff[2] + k * 3, originY + eff[3],
                                    originX + eff[4] + k * 3, originY + eff[5],
                                    7, 12, 10, 0x0FFFFFFF);
                        }
                        break;

                    case 7:
                        // Moves the centre by the velocity in 4 and 5. The width uses the value
                        // before growth and the height the value after.
                        eff[2] += eff[4];
                        eff[3] += eff[5];
                        int arcWidth = eff[6];
                        eff[6] += eff[7];
                        GameUtil.drawArc(g,
                                originX + eff[2], originY + eff[3],
                                arcWidth, eff[6], 0, 360, clearColors[eff[1]]);
                        break;

                    case 8:
                        // On even frames each radius grows by 1 before x and again before y, so
                        // the y offset uses a radius one larger than x.
                        eff[4] += GameUtil.frameCount % 2 == 0 ? 1 : 0;
                        int x1 = eff[2] - MathUtil.mul(eff[4], MathUtil.cos(eff[5]));
                        eff[4] += GameUtil.frameCount % 2 == 0 ? 1 : 0;
                        int y1 = eff[3] - MathUtil.mul(eff[4], MathUtil.sin(eff[5]));
                        eff[6] += GameUtil.frameCount % 2 == 0 ? 1 : 0;
                        int x2 = eff[2] - MathUtil.mul(eff[6], MathUtil.cos(eff[7]));
                        eff[6] += GameUtil.frameCount % 2 == 0 ? 1 : 0;
                        int y2 = eff[3] - MathUtil.mul(eff[6], MathUtil.sin(eff[7]));
                        GameUtil.drawLine(g,
                                originX + x1, originY + y1,
                                originX + x2, originY + y2,
                                gradientColors[eff[1] / 2]);
                        break;

                    case 9:
                        // Spark: 5 and 6 are the position, 7 and 8 the velocity in 1/256 pixels, 9
                        // is added to the y velocity each frame, and 10 holds flags. Once lifetime
                        // falls to 2, the velocity halves every frame. These coordinates ignore
                        // the origin.
                        if (eff[1] > eff[2]) {
                            eff[5] += eff[7] >> 8;
                            eff[6] += eff[8] >> 8;
                            if (GameUtil.hasFlag(eff[10], 8)) {
                                GameUtil.drawLine(g, eff[3], eff[4], eff[5], eff[6], -196864);
                            }
                        } else {
                            eff[7] >>= 1;
                            eff[8] >>= 1;
                            eff[5] += eff[7] >> 8;
                            eff[6] += eff[8] >> 8;
                        }
                        eff[8] += eff[9];
                        if (GameUtil.hasFlag(eff[10], 2) && this.statusBar != null) {
                            GameUtil.drawImageInBox(g, this.statusBar.images[0],
                                    eff[5], eff[6], 0, 0, 0, 3);
                        } else {
                            // The last colours are used as the lifetime runs out; e.g. lifetime 3
                            // picks index 0 and lifetime 0 picks index 3.
                            int ci = eff[1] > sparkColors.length - 1 ? 0 : sparkColors.length - 1 - eff[1];
                            GameUtil.fillRect(g, eff[5], eff[6], 2, 2, sparkColors[ci]);
                        }
                        break;
                }
                // Aging happens after drawing, and not at all while frozen.
                if (!GameCanvas.freezeEffects) {
                    eff[1]--;
                }
            }
        }
    }

    static {
        // Unassigned entries 0 and 5 stay 0, so the outline starts from point 0 and returns to it
        // at the middle.
        vertexOrder = new byte[10];
        vertexOrder[1] = 1;
        vertexOrder[2] = 2;
        vertexOrder[3] = 3;
        vertexOrder[4] = 4;
        vertexOrder[6] = 2;
        vertexOrder[7] = 4;
        vertexOrder[8] = 1;
        vertexOrder[9] = 3;

        offsetTable = new byte[][][]{
            {{-10, 0}, {-3, 9}, {8, 6}, {8, -6}, {-3, -9}},
            {{-8, 0}, {-2, 8}, {6, 5}, {6, -5}, {-2, -7}},
            {{-5, 0}, {-1, 5}, {4, 3}, {4, -3}, {-1, -5}},
            {{-2, 0}, {-1, 2}, {2, 1}, {2, -1}, {-1, -2}}
        };

        effectList = new int[0][];
        clearColors = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        gradientColors = new int[]{-16760662, -16758305, -16612383, -16721437, -1, -16758305, -16760662};
        sparkColors = new int[]{-1, -81471, -37266, -54295};
    }
}
