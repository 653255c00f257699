package stubserver;

/** A failure answer: Response 0 (or the given code) with a message for the user. */
public class ApiError extends Exception {
    final int code;
    final Object data;

    public ApiError(String message) {
        this(0, message, null);
    }

    public ApiError(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
