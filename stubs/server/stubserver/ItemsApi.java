package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class ItemsApi {
    private ItemsApi() {
    }

    static void register(StubServer server) {
    }
}
