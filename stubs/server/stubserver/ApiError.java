package stubserver;

/** A failure answer: Response 0 with a message for the user. */
public class ApiError extends Exception {
    public ApiError(String message) {
        super(message);
    }
}
