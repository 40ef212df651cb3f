/*
 * Random subclass whose state is a single long, stepped by xorshift with shifts 21, 35 and 4.
 * Every other method takes its bits from nextLong, so a seed of 0 yields only zeros.
 */
import java.util.Random;

public class XorShiftRandom extends Random
{
	private long seed;

	public XorShiftRandom()
	{
		this.setSeed(System.currentTimeMillis());
	}

	public XorShiftRandom(long seed)
	{
		this.setSeed(seed);
	}

	protected int next(int numberOfBits)
	{
		if (numberOfBits <= 0)
		{
			throw new IllegalArgumentException("FastRandom.nextInt() numberOfBits must be positive");
		}
		return (int)(this.nextLong() & ((1L << numberOfBits) - 1L));
	}

	public int nextInt()
	{
		return (int)this.nextLong();
	}

	public long nextLong()
	{
		long x = this.seed;
		x ^= x << 21;
		x ^= x >>> 35;
		x ^= x << 4;
		this.seed = x;
		return x;
	}

	public void setSeed(long seed)
	{
		this.seed = seed;
	}

	public int nextInt(int upperBound)
	{
		return Math.abs(this.nextInt() % upperBound);
	}

	public double nextDouble()
	{
		// 26 plus 27 bits make 53, divided by 2^53 for a value in [0, 1).
		return (((long)this.next(26) << 27) + this.next(27)) / (double)(1L << 53);
	}

	public float nextFloat()
	{
		return this.next(24) / 1.6777216E7F;
	}
}
