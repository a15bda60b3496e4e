package zhs.betalee.ccCallBlocker.liteorm.util;

/**
 * Exception that carries the IabResult describing the failure.
 * Call {@link #getResult()} to get it.
 */
public class IabException extends Exception {

    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }

    /**
     * Wraps the code and message in an IabResult, whose constructor builds the final message text.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * The exception message is taken from r.message, so r must not be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.message, cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the result that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
}
