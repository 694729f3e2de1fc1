/**
 * Fixed point in 1/64 units. Angles are in 1/64 degree, clockwise from +x on screen, 23040 a
 * full turn; sin and cos return -64..64.
 */
public final class MathUtil {
	// sin of 0..90 whole degrees, times 64
	private static final byte[] SINE = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 39, 40, 41, 42, 43, 44, 44, 45, 46, 47, 48, 48, 49, 50, 50, 51, 52, 52, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 64, 64, 64, 64, 64, 64, 64, 64 };
	// atan of k / 16 for k = 0..16, in 1/64 degree
	private static final short[] ATAN = { 0, 229, 456, 680, 898, 1111, 1316, 1512, 1700, 1879, 2048, 2209, 2360, 2502, 2636, 2762, 2880 };

	public static int sin(int a) {
		// nearest whole degree
		int d = (normalizeAngle(a) + 32 >> 6) % 360;
		int s = d % 180;
		int v = SINE[s <= 90 ? s : 180 - s];
		return d < 180 ? v : -v;
	}

	public static int cos(int a) {
		return sin(normalizeAngle(a) + 5760);
	}

	public static int mul(int a, int b) {
		return (int)(((long)a * b) >> 6);
	}

	public static int toFixed(int whole, int thousandths) {
		return (whole << 6) + ((thousandths << 6) + 500) / 1000;
	}

	public static int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		long ax = Math.abs((long)x);
		long ay = Math.abs((long)y);
		// ratio of the shorter side to the longer in 1/4096, then the table interpolated
		int r = (int)((Math.min(ax, ay) << 12) / Math.max(ax, ay));
		int i = r >> 8;
		int a = i < 16 ? ATAN[i] + ((ATAN[i + 1] - ATAN[i]) * (r & 255) >> 8) : 2880;
		if (ay > ax) {
			a = 5760 - a;
		}
		if (x < 0) {
			a = 11520 - a;
		}
		if (y < 0) {
			a = 23040 - a;
		}
		return a % 23040;
	}

	public static int sqrt(int v) {
		if (v <= 0) {
			return 0;
		}
		// integer square root of v << 6, so the result stays in 1/64 units
		long n = (long)v << 6;
		long r = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int)r;
	}

	public static int normalizeAngle(int a) {
		a %= 23040;
		return a < 0 ? a + 23040 : a;
	}

	public static int toPixel(int v) {
		return v >> 6;
	}
}
