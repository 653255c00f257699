/*
 * Contract for launcher badge writers: executeBadge sets a component's count, and
 * getSupportLaunchers lists the handled launchers.
 */
package com.selnenia.yoneighbor.utilities.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {

    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();

}
