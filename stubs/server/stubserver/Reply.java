package stubserver;

/** A successful answer with its own message text. */
public class Reply {
    final Object data;
    final String message;

    private Reply(Object data, String message) {
        this.data = data;
        this.message = message;
    }

    public static Reply ok(Object data, String message) {
        return new Reply(data, message);
    }
}
