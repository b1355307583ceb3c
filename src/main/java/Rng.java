/**
 * Produces pseudo-random numbers with a 48-bit linear congruential generator: setSeed mixes the
 * seed with the multiplier, and next advances seed = seed*multiplier + 11 modulo 2^48 and returns
 * its top bits. nextInt scales 31 bits for powers of two, and otherwise rejects draws from the
 * uneven top range so that results stay uniform in [0, number).
 */
public final class Rng {

    private static final long multiplier = 0x5DEECE66DL;
    private static final long addend = 0xBL;
    private static final long mask = (1L << 48) - 1;

    public long seed = System.currentTimeMillis();

    public Rng() {
        setSeed(System.currentTimeMillis());
    }

    public final synchronized void setSeed(long seed) {
        this.seed = (seed ^ multiplier) & mask;
    }

    private synchronized int next(int bits) {
        seed = (seed * multiplier + addend) & mask;
        return (int) (seed >>> (48 - bits));
    }

    public final int nextInt(int number) {
        if (number <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }

        if ((number & -number) == number) {
            return (int) ((number * (long) next(31)) >> 31);
        }

        int bits, val;
        do {
            bits = next(31);
            val = bits % number;
        } while (bits - val + (number - 1) < 0);

        return val;
    }
}
