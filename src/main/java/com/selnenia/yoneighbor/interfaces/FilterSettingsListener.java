package com.selnenia.yoneighbor.interfaces;

/**
 * Receives the chosen distance and location when filters are applied.
 */
public interface FilterSettingsListener {

    void applyFilters(int distance, String location);

}
