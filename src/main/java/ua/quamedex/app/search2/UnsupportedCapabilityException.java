package ua.quamedex.app.search2;

import java.io.IOException;

/**
 * An operation cannot be performed because of the negotiated capabilities.
 */
public final class UnsupportedCapabilityException extends IOException {
    /**
     * With no arguments, a fixed default message is used.
     */
    public UnsupportedCapabilityException() {
        super("Operation is not supported with the negotiated capabilities");
    }

    public UnsupportedCapabilityException(String message) {
        super(message);
    }
}
