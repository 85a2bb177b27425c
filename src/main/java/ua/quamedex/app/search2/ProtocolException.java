package ua.quamedex.app.search2;

import java.io.IOException;

/**
 * Data received does not follow its protocol.
 */
public class ProtocolException extends IOException {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
