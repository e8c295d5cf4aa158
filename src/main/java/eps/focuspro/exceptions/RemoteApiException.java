package eps.focuspro.exceptions;

/**
 * A failed call to a remote translation service, with the HTTP status to report.
 */
public class RemoteApiException extends Exception {
    private final int status;

    public RemoteApiException(final int status, final String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
