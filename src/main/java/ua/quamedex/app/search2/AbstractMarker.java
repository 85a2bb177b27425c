/*
 * Empty abstract base class with no fields or methods.
 */
package ua.quamedex.app.search2;

public abstract class AbstractMarker {
}
