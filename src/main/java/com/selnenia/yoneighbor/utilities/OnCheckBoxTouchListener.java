/*
 * Callback with one no-argument method that signals a checkbox touch to its implementer.
 */
package com.selnenia.yoneighbor.utilities;

public interface OnCheckBoxTouchListener {
    public void onCheckboxTouch();
}
