/*
 * Provides six fixed KeyLevel instances with no fields, so they can only be told apart by identity
 * and are compared with ==. All six are created once, in declaration order, when the class is
 * first initialized. A HashState is constructed just before each one: the first two use the
 * two-argument form and the other four the one-argument form.
 */
package ua.quamedex.app.search2;

public final class KeyLevel {

    public static final KeyLevel LEVEL_ONE;
    public static final KeyLevel LEVEL_TWO;
    public static final KeyLevel LEVEL_THREE;
    public static final KeyLevel LEVEL_FOUR;
    public static final KeyLevel LEVEL_FIVE;
    public static final KeyLevel LEVEL_SIX;

    static {
        new HashState(128, 0);
        LEVEL_ONE = new KeyLevel();
        new HashState(128, 0);
        LEVEL_TWO = new KeyLevel();
        new HashState(256);
        LEVEL_THREE = new KeyLevel();
        new HashState(256);
        LEVEL_FOUR = new KeyLevel();
        new HashState(256);
        LEVEL_FIVE = new KeyLevel();
        new HashState(256);
        LEVEL_SIX = new KeyLevel();
    }
}
