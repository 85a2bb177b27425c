/*
 * An AppException subtype that is built from either a message or a wrapped cause.
 */
package ua.quamedex.app.search2;

public final class SearchException extends AppException {

    public SearchException(String message) {
        super(message);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
