package com.selnenia.yoneighbor.interfaces;

/**
 * Receives the chosen filter and maximum distance when filters are applied.
 */
public interface FilterSettingsListener {

    void applyFilters(int selectedFilter, String maxDistance);

}
