package stubhost;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.Db;
import stubserver.PushApi;
import stubserver.StubServer;

/**
 * The app's host here: Robolectric stands in for the device. Starts the replacement server, runs
 * the main looper while the app waits for it, opens the activities the app starts, and reads or
 * draws what a screen shows.
 */
public final class Host {
    private Host() {
    }

    /** Starts the replacement server (once per JVM) with no data in it. */
    public static void startServer() throws Exception {
        StubServer.start();
        Db.reset();
        giveDeviceIds();
    }

    /**
     * Gives the device the ids every real one has and Robolectric leaves unset: the ANDROID_ID
     * and, for apps granted READ_PHONE_STATE, the IMEI (the push libraries send them as the
     * device's id).
     */
    private static void giveDeviceIds() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
    }

    /**
     * Delivers the pushes the push server holds for the device's token as Firebase does: each
     * message's data as the extras of a com.google.firebase.MESSAGING_EVENT intent starting the
     * app's service for that action, one running service taking them in order. Returns how many.
     */
    public static int deliverPushes(String token) {
        List<Map<String, String>> pushes = PushApi.takePushes(token);
        Service service = null;
        for (int i = 0; i < pushes.size(); i++) {
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
            for (Map.Entry<String, String> e : pushes.get(i).entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
            if (service == null) {
                service = startService(intent);
            } else {
                service.onStartCommand(intent, 0, i + 1);
            }
        }
        return pushes.size();
    }

    /**
     * Sends a broadcast as Google's GCM service does (a registration answer or a push) and runs
     * the services the app's receivers start for it. (Robolectric registers the manifest's
     * receivers without their android:permission, so it is sent without one.)
     */
    public static void gcmBroadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        runStartedServices();
    }

    /**
     * Starts, as the system does, the app's services that the app asked to start and not yet
     * run (startService calls are only recorded here); intents for other apps are dropped.
     * Returns the services started.
     */
    public static List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = startService(next);
            if (service != null) {
                started.add(service);
            }
        }
        return started;
    }

    /** Starts the app's service the intent names, or resolves its action to; null if none. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(new Intent(intent).setPackage(app.getPackageName()), 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            return Robolectric.buildService(type, new Intent(intent).setComponent(component)).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, its clock going on as the real one does, until the condition holds or
     * the time is up; says whether it held.
     */
    public static boolean waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the main looper for a while, e.g. to let posted delays and answers come in. */
    public static void idle(long millis) {
        waitUntil(() -> false, millis);
    }

    /** Opens the manifest's launcher activity, as the device's launcher does. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** The next activity the given one started, created and resumed, or null. */
    public static Activity openNext(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = Shadows.shadowOf(from.getApplication()).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return open(next);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the activity to start another one and opens it. */
    public static Activity waitForNext(Activity from, long millis) {
        Activity[] next = new Activity[1];
        waitUntil(() -> (next[0] = openNext(from)) != null, millis);
        return next[0];
    }

    /** The texts of the shown text views (buttons and fields included) of a screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            } else if (((TextView) view).getHint() != null) {
                texts.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 320;
        int h = root.getHeight() > 0 ? root.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
