package ua.quamedex.app.search2;

import java.math.BigInteger;

/**
 * Abstract class with only static members, so it cannot be instantiated directly.
 */
public abstract class Constants {

    public static final int DEFAULT_MODE = 0;

    static {
        BigInteger.valueOf(0L);
        BigInteger.valueOf(1L);
        BigInteger.valueOf(2L);
        BigInteger.valueOf(4L);
    }
}
