/*
 * Mutable wrapper around one int, so everyone holding the same reference sees each other's
 * updates.
 */
package ua.quamedex.app.search2;

public final class IntHolder {

    public int value;

}
