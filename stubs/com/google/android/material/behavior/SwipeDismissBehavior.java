// Stand-in for material's SwipeDismissBehavior: the swipe direction (field c) and the check the
// app calls.
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior<V extends View> {
    public static final int SWIPE_DIRECTION_START_TO_END = 0;
    public static final int SWIPE_DIRECTION_END_TO_START = 1;

    public int c = SWIPE_DIRECTION_START_TO_END;

    public boolean canSwipeDismissView(View view) {
        return true;
    }
}
