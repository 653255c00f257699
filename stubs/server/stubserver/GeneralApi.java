package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class GeneralApi {
    private GeneralApi() {
    }

    static void register(StubServer server) {
    }
}
