/*
 * Plays a keyframe script over twelve short channels to move and draw one vector shape. Each
 * script row starts with a mask word whose low 12 bits pick channels and whose top two bits pick
 * an operation, followed by the data those channels consume. update first applies motion from the
 * channels (shape stepping, damping, acceleration, position), then runs keyframes, holding each
 * for the count in channel 0. paint draws the current shape at the fixed-point position, or skips
 * the frame at random.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationScript {
    private ShapeSprite sprites;
    private short frameIndex;
    private short keyIndex;
    /**
     * One row per keyframe: element 0 is the mask, and the data values follow in ascending channel
     * order, one or two per selected channel depending on the mode.
     */
    private short[][] script;
    private short subTick;
    /**
     * Channels as the code uses them: 0 hold count, 1 and 2 position in 1/16 pixels, 3 and 4
     * velocity, 5 and 6 acceleration, 8 damping percent, 9 draw chance, 10 shape index, 11 shape
     * step rate in 1/16 per update.
     */
    private short[] values;

    public AnimationScript() {
        this.values = new short[12];
        initialize();
    }

    private void reset() {
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = 0;
        }
        this.keyIndex = 0;
        this.frameIndex = 0;
        this.subTick = 0;
    }

    private void executeKeyframe() {
        short[] frame = this.script[this.keyIndex];
        short mask = frame[0];
        // Top two bits select the operation, the low 12 bits select the channels
        int mode = mask & -16384;
        int dataIdx = 1;

        for (int ch = 0; ch < 12; ch++) {
            if ((mask & 1 << ch) != 0) {
                switch (mode) {
                    case 0:
                        this.values[ch] = frame[dataIdx];
                        dataIdx++;
                        break;
                    case 16384:
                        this.values[ch] += frame[dataIdx];
                        dataIdx++;
                        break;
                    case -32768:
                        // Random mode reads a lower and an upper bound, so it consumes two data
                        // values per channel.
                        this.values[ch] = (short) GameUtil.random(frame[dataIdx], frame[dataIdx + 1]);
                        dataIdx += 2;
                        break;
                    // Zero mode reads no data, so later channels in the same row start at the same
                    // data index.
                    case -16384:
                        this.values[ch] = 0;
                        break;
                }
            }
        }
    }

    public final boolean isFinished() {
        return this.keyIndex >= this.script.length;
    }

    private void initialize() {
        this.script = new short[0][];
        this.sprites = null;
        reset();
    }

    // Moves current toward zero by step, clamping at zero
    private static int stepValue(int current, int step) {
        // Only called with a nonzero current; e.g. current 10, step 3 gives 7, while current 2,
        // step 5 would cross zero and returns 0.
        int dir = current > 0 ? 1 : -1;
        int result = current - dir * Math.abs(step);
        if (current > 0 && result >= 0 || current < 0 && result <= 0) {
            return result;
        }
        return 0;
    }

    public final void update() {
        if (this.keyIndex >= this.script.length) return;

        // The sub-tick accumulates the rate, and each full 16 advances the shape index; e.g. rate
        // 8 advances one shape every second update. Past the last image, the index wraps to 0.
        this.subTick += this.values[11];
        this.values[10] += this.subTick >> 4;
        if (this.values[10] >= this.sprites.images.length) {
            this.values[10] = 0;
        }
        this.subTick %= 16;

        if (this.values[3] != 0) {
            // Damping removes values[8] percent of the velocity per update, e.g. 50 at 10% becomes
            // 45. Integer division gives a step of 0 once the velocity is small, so decay then
            // stops.
            this.values[3] = (short) stepValue(this.values[3], this.values[3] * this.values[8] / 100);
        }
        if (this.values[4] != 0) {
            this.values[4] = (short) stepValue(this.values[4], this.values[4] * this.values[8] / 100);
        }

        // Acceleration is added to velocity before velocity is added to position, so a new
        // acceleration affects position in the same update.
        this.values[3] += this.values[5];
        this.values[4] += this.values[6];
        this.values[1] += this.values[3];
        this.values[2] += this.values[4];

        // A keyframe runs when frameIndex is 0 and stays for values[0] further updates, so a hold
        // of 2 covers three updates. Channel 0 is zeroed before the next key, so keys that leave
        // it unset chain within one update.
        do {
            if (this.frameIndex == 0) {
                if (this.keyIndex < this.script.length) {
                    executeKeyframe();
                } else {
                    break;
                }
            }
            this.frameIndex++;
            if (this.frameIndex <= this.values[0]) break;
            this.frameIndex = 0;
            this.values[0] = 0;
            this.keyIndex++;
        } while (true);
    }

    public final void paint(Graphics g, int baseX, int baseY) {
        // A negative shape index hides the shape without ending the script.
        if (this.keyIndex >= this.script.length || this.values[10] < 0) return;
        // values[9] acts as a percentage against GameUtil.random(1, 100); at 100 the shape is
        // drawn on every paint.
        if (GameUtil.random(1, 100) <= this.values[9]) {
            this.sprites.drawScaledShape(g,
                    this.values[10],
                    (this.values[1] >> 4) + baseX,
                    (this.values[2] >> 4) + baseY, 0, 0, 0, 3);
        }
    }
}
