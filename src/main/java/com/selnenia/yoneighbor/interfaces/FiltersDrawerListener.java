/*
 * Lets a caller open, close and ask whether a drawer is open.
 */
package com.selnenia.yoneighbor.interfaces;

public interface FiltersDrawerListener {

    void openDrawer();

    void closeDrawer();

    boolean isDrawerOpen();

}
