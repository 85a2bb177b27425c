/*
 * Declares a final class with no fields or methods of its own.
 */
package ua.quamedex.app.search2;

public final class EmptyHolder {
}
