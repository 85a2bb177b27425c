/*
 * Empty marker interface: implementing it adds no methods or state.
 */
package ua.quamedex.app.search2;

public interface ProtocolMarker {

}
