package com.selnenia.yoneighbor.utilities.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the count shown on the app's launcher icon. The DefaultBadger's broadcast is the one way
 * known here (it names no launcher of its own, so it serves any).
 */
public class ShortcutBadger {

    private static final Badger BADGER = new DefaultBadger();

    /**
     * A count of 0 removes the badge. Throws when the app has no launcher activity or the badger
     * fails.
     */
    public static void applyCountOrThrow(Context context, int badgeCount) throws ShortcutBadgeException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            throw new ShortcutBadgeException("Unable to find the launch activity of " + context.getPackageName());
        }
        ComponentName component = launch.getComponent();
        BADGER.executeBadge(context, component, badgeCount);
    }
}
