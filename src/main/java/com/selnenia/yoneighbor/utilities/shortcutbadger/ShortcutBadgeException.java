package com.selnenia.yoneighbor.utilities.shortcutbadger;

/**
 * The launcher icon's badge could not be set.
 */
public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }
}
