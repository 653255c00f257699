package stubserver;

/** Endpoints of the replacement server: TODO area. */
final class NotificationsApi {
    private NotificationsApi() {
    }

    static void register(StubServer server) {
    }
}
