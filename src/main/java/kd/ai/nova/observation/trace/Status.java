/*
 * A span's outcome: a status code and, for an error, the throwable's message as description.
 */
package kd.ai.nova.observation.trace;

/**
 * Span 状态
 */
public final class Status {

    public static final Status OK = new Status(StatusCode.OK, null);

    private final StatusCode statusCode;
    private final String description;

    private Status(StatusCode statusCode, String description) {
        this.statusCode = statusCode;
        this.description = description;
    }

    /**
     * An ERROR status described by the throwable's message; a null throwable gives no description.
     */
    public static Status error(Throwable error) {
        return new Status(StatusCode.ERROR, error != null ? error.getMessage() : null);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }
}
