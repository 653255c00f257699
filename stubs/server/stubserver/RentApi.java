package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class RentApi {
    private RentApi() {
    }

    static void register(StubServer server) {
    }
}
