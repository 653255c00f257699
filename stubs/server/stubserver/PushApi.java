package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class PushApi {
    private PushApi() {
    }

    static void register(StubServer server) {
    }
}
