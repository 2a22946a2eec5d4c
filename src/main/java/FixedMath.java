/**
 * Fixed-point arithmetic on ints with 12 fraction bits, so 4096 stands for 1.0. multiply and
 * divide split off the sign, work on magnitudes and shift large operands down to stay inside 32
 * bits. exp, ln, sqrt and power are built on them, and power goes through powInt or exp of ln.
 * Overflow and bad input throw ArithmeticException, which hypot turns into a result of 0.
 */
public abstract class FixedMath
{
	private static final int SIN[] = 
	{
		0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711,
		781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
		1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
		2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
		2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
		3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
		3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
		3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
		4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };
	
	private FixedMath()
	{
    }
    
	// 定点乘法
	public static int multiply(int p, int q) 
	{
		// Magnitudes are multiplied and the sign is restored at the end. A whole-number operand
		// takes an early return instead: multiply(8192, 6144) gives 2 * 6144 = 12288, which is
		// 3.0.
		boolean negative = false;

		// p mod 4096 == 0 的情况
		if ((p & 0xFFF) == 0) 
		{
			return ((p >> 12) * q);
		}

		// q mod 4096 == 0 的情况
		if ((q & 0xFFF) == 0) 
		{
			return (p * (q >> 12));
		}

		if (p < 0 && q > 0 || p > 0 && q < 0) 
		{
			negative = true;
		}

		// 设置正数
		p = p < 0 ? -p : p;
		q = q < 0 ? -q : q;

		// 处理溢出
		int shift = 0;

		// From 101.0 (413696) upward, the cross-term operands are shifted down by 2, 4 or 6 bits
		// so their products fit an int, at the cost of low fraction bits.
		if (p > 413695 || q > 413695) 
		{
			shift = 2;
		}
		if (p > 4100095 || q > 4100095) 
		{
			shift = 4;
		}

		if (p > 41025535 || q > 41025535) 
		{
			shift = 6;
		}

		// 上圆
		if (shift > 0) 
		{
			p += 2 << (shift - 1);
			q += 2 << (shift - 1);
		}

		// 整数部分相乘
		int ans = ((p >> 12) * (q >> 12) << 12);

		// 小数部分
		int r3 = (p & 0x00000FFF) * (q & 0x00000FFF) >> 12;
		int r1 = ((p & 0xFFFFF000) >> shift) * ((q & 0x00000FFF) >> shift) >> (12 - (shift << 1));
		int r2 = ((p & 0x00000FFF) >> shift) * ((q & 0xFFFFF000) >> shift) >> (12 - (shift << 1));
		
		ans += (r3 + r1 + r2);
		// A sum that went negative has wrapped past the int range, so it throws rather than return
		// a wrong sign.
		if (ans < 0) 
		{
			throw new ArithmeticException("Overflow");
		}

		// 取反
		return negative ? -ans : ans;
	}

	// 定点除法
	public static int divide(int p, int q) 
	{
		// A divisor of 1.0 returns p, and a whole-number divisor uses plain integer division:
		// divide(12288, 8192) = 6144, i.e. 1.5.
		boolean negative = false;

		// 分母为 1 的情况
		if (q == 0x00001000) 
		{
			return p;
		}
		// 分母 mod 4096 == 0 的情况
		if ((q & 4095) == 0) 
		{
			return (p / (q >> 12));
		}

		if (p < 0) 
		{
			p = -p;
			negative = true;
		}

		if (q < 0) 
		{
			q = -q;
			negative = !negative;
		}

		// p is shifted left by 12 - shift and q right by shift, and larger dividends take a larger
		// shift so p << (12 - shift) stays in range. With shift 0, divide(4096, 6144) = 16777216 /
		// 6144 = 2730, about 0.667.
		int shift = 0;
		if (p > 413695) 
		{
			shift = 3;
		}
		if (p > 4100095) 
		{
			shift = 4;
		}
		if (p > 8257535) 
		{
			shift = 6;
		}
		if (p > 32833535) 
		{
			shift = 8;
		}

		if (p > 132120575) 
		{
			shift = 10;

		}

		if (shift > 0) 
		{
			p += (2 << (shift - 1));
			q += (2 << (shift - 1));
		}

		// 相除
		int ans = ((p << (12 - shift)) / (q >> shift));

		// 取反
		return negative ? -ans : ans;
	}

	// 定点转换
	public static int toFixed(int i) 
	{
		return i << 12;
	}

	// 四舍五入
	public static int round(int i) 
	{
		// Rounds half away from zero to a plain integer: 6144 (1.5) becomes 2 and -6144 becomes
		// -2.
		if (i >= 0) 
		{
			i += toFixed(1) >> 1; // 0.5
		} 
		else 
		{
			return -((-i + (toFixed(1) >> 1)) >> 12); // 0.5
		}

		return i >> 12;
	}

	// 绝对值
	public static int abs(int i) 
	{
		if (i < 0) 
		{
			return -i;
		}
		
		return i;
	}

	// 求幂
	public static int power(int base, int exponent) 
	{
		// 指数部分是否为负
		boolean exNegative = false;
		
		int ret = 0;

		if (exponent < 0) 
		{
			exNegative = true;
			exponent = -exponent;
		}
		
		// Positive fractional bases with large exponents go through exp(ln) instead of repeated
		// multiplication; ln throws for a base of zero or below.
		if (base > 0 && base < FixedMath.toFixed(1) &&
				exponent > FixedMath.toFixed(3)) 
		{
			
			ret = FixedMath.exp(FixedMath.multiply(FixedMath.ln(base),
					exponent));
		}
		else
		{
			// Otherwise the whole part of the exponent goes to powInt, and any fraction bits
			// multiply in exp(ln(base) * fraction). A zero result skips that step.
			ret = powInt(base, exponent >> 12);
			if ((exponent & 0xFFF) != 0 && ret != 0)
			{
				ret = FixedMath.multiply(ret, FixedMath.exp(FixedMath.multiply(FixedMath.ln(base),
						exponent & 0xFFF)));
			}
		}
		if (exNegative)
		{
			return FixedMath.divide(FixedMath.toFixed(1), ret);		
		}
		
		return ret;
	}

	// Integer Power
	private static int powInt(int base, int exponent) 
	{
		// Starts from 1.0 and multiplies by base once per unit of exponent. A base of 0 returns 0
		// for every exponent, 0 included.
		if (base == 0) 
		{
			return 0;
		}

		int result = 1 << 12;

		for (int i = 0; i < exponent; i++) 
		{
			result = multiply(result, base);
		}

		// A sign other than the base's odd power would give means the product wrapped.
		if (result < 0 != (base < 0 && (exponent & 1) != 0)) 
		{
			throw new ArithmeticException("Overflow");
		}
		return result;
	}
	
	// 开方
	public static int sqrt(int i) 
	{
		int prec = 8;

		if (i > 409600) 
		{
			prec = 12;
		}

		if (i > 4096000)
		{ 
			prec = 16;
		}

		return sqrtIterative(i, prec);
	}

	// 迭代法求开方
	public static int sqrtIterative(int i, int iterCount) 
	{
		if (i < 0) 
		{
			throw new ArithmeticException("Input Error");
		}

		if (i == 0) 
		{
			return 0;
		}

		// The first guess is (i + 1.0) / 2. For 4.0 (16384) that is 10240 (2.5), and the first
		// step gives (10240 + 6553) / 2 = 8396, about 2.05, closing in on 8192.
		int x1 = (i + toFixed(1)) >> 1;
		
		// Heron's method
		for (int i1 = 0; i1 < iterCount; i1++) 
		{
			x1 = (x1 + divide(i, x1)) >> 1;
		}

		if (x1 < 0) 
		{
			throw new ArithmeticException("Overflow");
		}

		return x1;
	}

	public static int exp(int x) 
	{
		int[] expTable =
		{
			toFixed(1), 11134, 30266, 82270, 223634, 607900, 1652444,
					4491809, 12210004, 33190232, 90220404, 245244484,
					666643625, 1812125254
		};
		int ret = 0;
		// The whole part of |x|, at most 13, indexes expTable. The fraction f multiplies in the
		// six-term sum 1 + f + f^2/2! + ... + f^5/5!.
		int i = abs(x) >> 12;
		if (i > 13) 
		{
			throw new ArithmeticException("Overflow");
		}
		ret = expTable[i];
		
		i = abs(x) & 0xFFF;
		if (i > 0) 
		{
			int sum = 0;
			int term=toFixed(1);
			int factorial=1;
			for (int n = 0; n < 6; n++) 
			{
				sum += (term / factorial);
				term = multiply(term, i);
				factorial *= (n+1);
			}
			ret = multiply(ret, sum);
		}
		if (x < 0) 
		{
			ret = divide(toFixed(1), ret);
		}
		return ret;
	}

	public static int ln(int x) 
	{
		if (x <= 0) 
		{
			throw new ArithmeticException("Input error");
		}
		int nRight = 0;
		int result=0;
		// Halves x until it is at most 2.0 (8192), counting halvings in nRight; each net halving
		// later adds 2839 to the result.
		while (x > 8192) 
		{
			x>>=1;
			nRight++;
		}
		// Doubles x below 0.5 back up to it, taking off ln 2 per doubling.
		while (x < 2048) 
		{
			x<<=1;
			nRight--;
		}
		if (nRight != 0) 
		{
			result=nRight * 2839;
		}
		int maxTime=11;
		int valueLn=0;
		// With i = x - 1.0, sums i - i^2/2 + i^3/3 ... for up to ten terms, stopping once a power
		// rounds to 0. ln(4096) is 0 because i is 0 on the first pass.
		int i=x-toFixed(1);
		int t;
		int e=0;
		for (int loop = 1; loop < maxTime; loop ++)
		{
			if (e==0)
			{
				t=i;
			}
			else
			{
				t=multiply(e, i);
			}
			if (t==0)
			{
				break;
			}
			valueLn+=((loop % 2 != 0)?1:-1) * t/loop;
			e = t;
		}
		result+=valueLn;
		return result;
	}
 
	public static int hypot(int x, int y) 
	{
		try
		{
			// Any exception from power, add or sqrt, overflow included, makes the result 0.
			return sqrt(add((power(x, toFixed(2))),(power(y, toFixed(2)))));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public static int add(int x, int y) 
	{
		return x+y;
	}
}
