package com.crystal.crystalrangeseekbar.interfaces;

/**
 * Stand-in for the listener of CrystalRangeSeekbar (com.crystal:crystalrangeseekbar), which
 * can't be had here: it is published only on JCenter, which no longer serves it.
 */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
