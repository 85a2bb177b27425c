/*
 * Holds one shared constant, a default mode value of zero.
 */
package ua.quamedex.app.search2;

public abstract class Constants {

    public static final int DEFAULT_MODE = 0;
}
