package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class AccountApi {
    private AccountApi() {
    }

    static void register(StubServer server) {
    }
}
