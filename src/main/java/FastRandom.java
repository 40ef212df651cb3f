/*
 * Replaces Random's generator with a 64-bit xorshift using shifts 21, 35 and 4; the overridden
 * methods all draw from the single state word set by setSeed.
 */
import java.util.Random;

public class FastRandom extends Random {
  private long state;

  public FastRandom() {
    this.setSeed(System.currentTimeMillis());
  }

  public FastRandom(long seed) {
    this.setSeed(seed);
  }

  protected int next(int bits) {
    if (bits <= 0) {
      throw new IllegalArgumentException(
          "FastRandom.nextInt() numberOfBits must be positive");
    } else {
      // Keeps the low bits of a fresh 64-bit value.
      return (int) (this.nextLong() & (1L << bits) - 1L);
    }
  }

  public int nextInt() {
    return (int) nextLong();
  }

  public long nextLong() {
    long value = state;
    value ^= value << 21;
    value ^= value >>> 35;
    value ^= value << 4;
    state = value;
    return value;
  }

  public void setSeed(long seed) {
    this.state = seed;
  }

  public int nextInt(int limit) {
    // The remainder lies within -limit+1..limit-1, so the result is 0..limit-1.
    return Math.abs(this.nextInt() % limit);
  }

  public double nextDouble() {
    // Joins 26 and 27 random bits into a 53-bit fraction in [0, 1).
    return (((long) this.next(26) << 27) + this.next(27)) / (double) (1L << 53);
  }

  public float nextFloat() {
    return (float) this.next(24) / (float) (1 << 24);
  }
}
