package app.error;

/**
 * Exception that carries either a message or a wrapped throwable.
 *
 */
public final class WrappedException
    extends Exception
{

    protected Throwable cause;

    /**
     * Constructor which sets the error message.
     *
     * @param message The error message.
     */
    public WrappedException(
        String message)
    {
        super(message);
    }

    /**
     * Constructor which wraps another throwable.
     *
     * @param throwable The throwable to wrap.
     */
    public WrappedException(
        Throwable throwable)
    {
        cause = throwable;
        initCause(throwable);
    }

    /**
     * Method that returns the message of this exception.
     *
     * @return The own message, or the message of the wrapped throwable when
     *         there is no own message.
     */
    public final String getMessage()
    {
        String message;

        message = super.getMessage();

        if (message == null && cause != null)
        {
            message = cause.getMessage();
        }

        return message;
    }
}
