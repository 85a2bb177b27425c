/*
 * Creates an SmbConnection for a given SmbServer.
 */
package ua.quamedex.app.search2;

public interface ConnectionFactory extends ConnectionSourceBase {
    SmbConnection createConnection(SmbServer params);
}
