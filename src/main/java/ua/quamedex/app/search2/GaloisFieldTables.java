package ua.quamedex.app.search2;

/**
 * Precomputed lookup tables for GF(2^8) arithmetic, computed eight byte lanes at a time.
 *
 * <p>multTable[c][x] = GF_mult(c, x) (row 0 stays zero)
 * inverseTable[x]    = x^254 (0 for x = 0)
 */
public abstract class GaloisFieldTables {

    // Lane-wise product of the 4-bit nibbles packed in a and b.
    public static long clmulHalf(long a, long b) {
        long both = a & b;
        long low = ((((a << 1) & b) ^ ((b << 1) & a)) & 0xAAAAAAAAAAAAAAAAL)
                ^ both
                ^ ((both & 0xAAAAAAAAAAAAAAAAL) >>> 1);
        long lowPart = low & 0x3333333333333333L;
        long aHigh = ((a ^ (a << 2)) & 0xCCCCCCCCCCCCCCCCL) ^ ((low & 0xCCCCCCCCCCCCCCCCL) >>> 2);
        long bHigh = ((b ^ (b << 2)) & 0xCCCCCCCCCCCCCCCCL) ^ 0x2222222222222222L;
        long highBoth = aHigh & bHigh;
        return ((highBoth & 0xAAAAAAAAAAAAAAAAL) >>> 1)
                ^ (highBoth ^ ((((aHigh << 1) & bHigh) ^ ((bHigh << 1) & aHigh)) & 0xAAAAAAAAAAAAAAAAL))
                ^ (lowPart << 2)
                ^ lowPart;
    }

    // GF(2^8) multiply of 8 byte lanes simultaneously.
    public static long gfMultiply(long a, long b) {
        // Uses only shifts, masks and XOR, with no data-dependent branches or lookups, so timing
        // does not depend on the operands.
        long product = clmulHalf(a, b);
        long lower = product & 0x0F0F0F0F0F0F0F0FL;
        return clmulHalf(((a ^ (a << 4)) & 0xF0F0F0F0F0F0F0F0L) ^ ((product & 0xF0F0F0F0F0F0F0F0L) >>> 4),
                ((b ^ (b << 4)) & 0xF0F0F0F0F0F0F0F0L) ^ 0x0808080808080808L) ^ (lower << 4) ^ lower;
    }

    // GF(2^8) square of 8 byte lanes simultaneously.
    public static long gfSquare(long a) {
        // Squaring is linear over GF(2), so it reduces to fixed bit moves with no general
        // multiply.
        long i = a ^ ((a & 0xAAAAAAAAAAAAAAAAL) >>> 1);
        long z1 = i & 0x8888888888888888L;
        long z2 = i & 0x4444444444444444L;
        i = i ^ ((z1 ^ (z1 >>> 1) ^ (z2 << 1)) >>> 2);
        z1 = i & 0xC0C0C0C0C0C0C0C0L;
        z2 = i & 0x3030303030303030L;
        long mixed = (z2 << 2) ^ z1 ^ (z1 >>> 2);
        long oddBits = mixed & 0xAAAAAAAAAAAAAAAAL;
        return i ^ (((oddBits >>> 1) ^ ((mixed & 0x5555555555555555L) << 1) ^ oddBits ^ (z1 >>> 2)) >>> 4);
    }

    public static final byte[][] multTable;
    public static final byte[] inverseTable;

    static {
        // Row 0 stays all zero because 0 times anything is 0, which is why c starts at 1.
        multTable = new byte[256][256];
        inverseTable = new byte[256];

        // Build multiplication table: multTable[c][x] = GF_mult(c, x)
        long packed = 0x0101010101010101L; // c in every byte
        for (int c = 1; c <= 255; c++) {
            // Each pass covers x = i..i+7, one per byte lane, and adding 8 to every lane moves to
            // the next block. Lanes never carry while in use because the largest value reached is
            // 255.
            long x = 0x0706050403020100L; // bytes i .. i + 7
            for (int i = 0; i < 256; i += 8) {
                AiAdvisorHelper.writeLongAt(i, gfMultiply(packed, x), multTable[c]);
                x += 0x0808080808080808L;
            }
            // c reaches at most 255, so no lane carries into its neighbour.
            packed += 0x0101010101010101L;
        }

        // Build inverse table: inverseTable[x] = x^254 via a square-and-multiply chain.
        long x = 0x0706050403020100L;
        for (int i = 0; i < 256; i += 8) {
            long x2 = gfSquare(x);
            long x4 = gfSquare(x2);
            long x8 = gfSquare(x4);
            long x14 = gfMultiply(gfMultiply(x4, x2), x8);
            // Since x^2·x^4·x^8 = x^14: three squarings give x^112, times x^14 gives x^126,
            // squaring gives x^252, times x^2 gives x^254. For nonzero x this is x^-1 because
            // x^255 = 1, and 0 maps to 0.
            long inverse = gfMultiply(x2, gfSquare(gfMultiply(gfSquare(gfSquare(gfSquare(x14))), x14)));
            AiAdvisorHelper.writeLongAt(i, inverse, inverseTable);
            x += 0x0808080808080808L;
        }
    }
}
