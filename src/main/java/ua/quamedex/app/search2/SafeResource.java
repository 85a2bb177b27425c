/*
 * An AutoCloseable that adds no members, so implementations can be used in try-with-resources.
 */
package ua.quamedex.app.search2;

public interface SafeResource extends AutoCloseable {
}
