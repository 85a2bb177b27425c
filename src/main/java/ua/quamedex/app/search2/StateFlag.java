/*
 * Six fixed StateFlag instances with no fields; they differ only by identity, so compare them with
 * ==.
 */
package ua.quamedex.app.search2;

public final class StateFlag {

    public static final StateFlag STATE_A = new StateFlag();
    public static final StateFlag STATE_B = new StateFlag();
    public static final StateFlag STATE_C = new StateFlag();
    public static final StateFlag STATE_D = new StateFlag();
    public static final StateFlag STATE_E = new StateFlag();
    public static final StateFlag STATE_F = new StateFlag();
}
