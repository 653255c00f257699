package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** Endpoints of the replacement server: the app version check. */
public final class GeneralApi {
    /** Versions below this must update; below the latest may update. Set to close the service. */
    public static String minimumVersion = "1.0";
    public static String latestVersion = "1.0";
    public static boolean closed = false;

    private GeneralApi() {
    }

    static void register(StubServer server) {
        Db.onReset(() -> {
            minimumVersion = "1.0";
            latestVersion = "1.0";
            closed = false;
        });
        server.route("api/General/CheckAppVersion", r -> {
            Map<String, Object> check = new LinkedHashMap<>();
            String version = r.str("version");
            if (closed) {
                check.put("status", 3);
                return Reply.ok(check, "The service is closed for now");
            } else if (compare(version, minimumVersion) < 0) {
                check.put("status", 0);
                return Reply.ok(check, "Please update the app to go on");
            } else if (compare(version, latestVersion) < 0) {
                check.put("status", 2);
                return Reply.ok(check, "A new version of the app is available");
            }
            check.put("status", 1);
            return check;
        });
    }

    /** Compares dotted version numbers; a missing version counts as the oldest. */
    static int compare(String a, String b) {
        String[] x = a.isEmpty() ? new String[]{"0"} : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
