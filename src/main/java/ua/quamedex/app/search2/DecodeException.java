package ua.quamedex.app.search2;

/**
 * This only carries a detail message on to BaseException.
 */
public final class DecodeException extends BaseException
{
    /**
     * @param message
     *            The detail message.
     */
    public DecodeException(final String message)
    {
        super(message);
    }
}
