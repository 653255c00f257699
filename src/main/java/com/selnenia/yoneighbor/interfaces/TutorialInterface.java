/*
 * Shared constants that pair three zero-based tutorial positions with the string tags for three
 * tutorial fragments.
 */
package com.selnenia.yoneighbor.interfaces;

public interface TutorialInterface {
    int FIRST_POSITION = 0;
    int SECOND_POSITION = 1;
    int THIRD_POSITION = 2;

    String FIRST_TUTORIAL_FRAGMENT = "FIRST_TUTORIAL_FRAGMENT";
    String SECOND_TUTORIAL_FRAGMENT = "SECOND_TUTORIAL_FRAGMENT";
    String THIRD_TUTORIAL_FRAGMENT = "THIRD_TUTORIAL_FRAGMENT";
}
