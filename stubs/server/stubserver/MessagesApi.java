package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class MessagesApi {
    private MessagesApi() {
    }

    static void register(StubServer server) {
    }
}
