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

    /** Set for an answer sent as it is, without the envelope (the legacy push library reads its own keys). */
    boolean bare;

    public static Reply bare(Object body) {
        Reply reply = new Reply(body, null);
        reply.bare = true;
        return reply;
    }
}
