import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest
{
	@Test
	public void roundPowerAndLnKeepSignsAndSmallValues()
	{
		// Halves round away from zero; other values to the nearest whole.
		assertEquals(-1, FixedMath.round(-4096));
		// With 4096 per unit, -4915 is about -1.2 and -6144 is exactly -1.5.
		assertEquals(-1, FixedMath.round(-4915));
		assertEquals(-2, FixedMath.round(-6144));
		// An odd power of a negative base is negative; zero and negative fractions to the fourth.
		assertEquals(-32768, FixedMath.power(-8192, FixedMath.toFixed(3)));
		assertEquals(0, FixedMath.power(0, FixedMath.toFixed(4)));
		// 18432 is 4.5, so zero to a fractional power is zero too.
		assertEquals(0, FixedMath.power(0, 18432));
		assertEquals(256, FixedMath.power(-2048, FixedMath.toFixed(4)));
		// ln 0.05 is -2.995.
		assertEquals(-12266, FixedMath.ln(205), 41);
	}
}
