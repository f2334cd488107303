/*
 * Fixed-point math helpers with 12 fractional bits, so the raw value 4096 means 1.0. fx_mul and
 * fx_div widen to long to rescale the result, and fx_atan2 and the vector helpers are built on
 * them. fx_sin and fx_cos look up a 4096-entry table that init must fill from an asset first;
 * until then they return 0.
 */
package com.valdeza.Rps05;

import java.io.InputStream;
import java.util.Random;

public class CMath {
	public static final int	FX32_SHIFT		= 12;
	public static final int	FX32_ONE		= 1 << FX32_SHIFT;
	public static final int	FX32_TWO		= 2 << FX32_SHIFT;
	public static final int	FX32_HALF		= 1 << (FX32_SHIFT - 1);
	public static final int	FX32_QUARTER	= 1 << (FX32_SHIFT - 2);
	public static final int	FX32_2PI		= 0x6488;
	public static final int	FX32_1_2PI		= 0x028C;
	public static final int	FX32_2_PI		= 0x0A2F;

	public static final int	fxPI			= FX32_2PI >> 1;
	public static final int	fx2PI			= FX32_2PI;

	public static int MATH_CLAMP(int x, int lower, int upper) {
		return ((x >= lower) ? ((x > upper) ? upper : x) : lower);
	}

	public static int MT_rand() {
		// The mask keeps the result nonnegative even when Math.abs(Integer.MIN_VALUE) stays
		// negative.
		return Math.abs(random.nextInt()) & 0x7FFFFFFF;
	}

	public static int fx2i(int x) {
		return (x >> FX32_SHIFT);
	}

	public static int fx_atan2(int y, int x) {
		int coeff_1 = fxPI / 4;
		int coeff_2 = 3 * coeff_1;
		int abs_y = Math.abs(y);

		int angle, r, fr0, fr1;

		// With y at 0 the result is 0 for positive x and -fxPI otherwise, including when x is also
		// 0.
		if (y != 0) {
			if (x >= 0) {
				r = fx_div((x - abs_y), (x + abs_y));
				fr1 = fx_mul(0x0324, fx_mul(fx_mul(r, r), r));
				fr0 = fx_mul(4021, r);
				angle = (fr1 - fr0 + coeff_1);
			} else {
				r = fx_div((x + abs_y), (abs_y - x));
				fr1 = fx_mul(0x0324, fx_mul(fx_mul(r, r), r));
				fr0 = fx_mul(4021, r);
				angle = (fr1 - fr0 + coeff_2);
			}

			if (y < 0) {
				// Negative y gives the mirror of the angle for positive y.
				angle = -angle;
			}
		} else {
			if (x > 0) {
				angle = 0;
			} else {
				angle = -fxPI;
			}
		}

		return angle;
	}

	public static int fx_cos(int rad) {
		int n;

		// Whole turns of fx2PI are added until the angle is nonnegative, which keeps the masked
		// table index in range.
		if (rad < 0) {
			do {
				rad += fx2PI;
			} while (rad < 0) ;
		}

		// the table holds a quarter wave; bit 0x1000 mirrors it, bit 0x2000 negates it
		rad = fx_mul(rad, FX32_2_PI) + FX32_ONE;
		// The FX32_ONE added above shifts the index by one quarter of the 0x4000-unit period, so
		// the same lookup as fx_sin yields cosine.
		if ((rad & FX32_ONE) > 0) {
			n = _sin_tab[0xfff - (rad & 0xfff)] >> 3;
		} else {
			n = _sin_tab[rad & 0xfff] >> 3;
		}
		if ((rad & FX32_TWO) > 0) {
			n = -n;
		}

		return n;
	}

	public static int fx_div(int a, int b) {
		// Shifting a into a long first keeps the fraction bits: fx_div(2048, 4096) is (2048 << 12)
		// / 4096 = 2048, which is 0.5. A zero b throws ArithmeticException.
		return (int) (((long) a << FX32_SHIFT) / b);
	}

	public static int fx_ease(int x) {
		// Computes 3x² - 2x³. For x = 2048 (0.5), x² is 1024 and the factor is 12288 - 4096 =
		// 8192, giving 2048. For x = 4096 the result is 4096.
		return fx_mul(fx_mul(x, x), 0x3000 - fx_mul(0x2000, x));
	}

	public static int fx_mul(int a, int b) {
		long x;

		x = (long) a * b;
		x >>= FX32_SHIFT;
		return (int) x;
	}

	public static int fx_sin(int rad) {
		int n;

		if (rad < 0) {
			do {
				rad += fx2PI;
			} while (rad < 0) ;
		}

		// the table holds a quarter wave; bit 0x1000 mirrors it, bit 0x2000 negates it
		rad = fx_mul(rad, FX32_2_PI);
		if ((rad & FX32_ONE) > 0) {
			n = _sin_tab[0xfff - (rad & 0xfff)] >> 3;
		} else {
			n = _sin_tab[rad & 0xfff] >> 3;
		}
		if ((rad & FX32_TWO) > 0) {
			n = -n;
		}

		return n;
	}

	public static int fx_sqrt(int x) {
		return (int) Math.sqrt(x);
	}

	public static int i2fx(int x) {
		return (x << FX32_SHIFT);
	}

	public static int sign(int x) {
		return x == 0 ? 0 : x < 0 ? -1 : 1;
	}

	public static int v2x_length(int x, int y) {
		return fx_sqrt((x * x) + (y * y));
	}

	public static int[] v2x_normalize(int x, int y) {
		int[] w = { x * x, y * y };
		int s = fx_sqrt(w[0] + w[1]);
		int[] z = new int[2];
		// A zero length leaves s at 0, so a zero vector yields (0, 0) without dividing.
		if (s > 0) {
			s = fx_div(FX32_ONE, s);
		}
		z[0] = fx_mul(x, s);
		z[1] = fx_mul(y, s);
		return z;
	}

	private static int		_sin_tab[]	= new int[0x1000];
	private static Random	random		= new Random();

	/**
	 * Reads 4096 big-endian 16-bit values into the shared table. On an exception it prints the
	 * error and leaves the unread entries unchanged.
	 */
	public void init() {
		try {
			InputStream fp = CUtil.m_pAm.open("sin.dat");
			for (int i = 0; i < 0x1000; i++) {
				_sin_tab[i] = fp.read() << 8 | fp.read();
			}
			fp.close();
		} catch (Exception e) {
			System.out.println("[ERR]CMath.init:" + e);
		}
	}
}
