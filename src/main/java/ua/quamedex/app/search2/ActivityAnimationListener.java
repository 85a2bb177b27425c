/*
 * Passes each frame of a ValueAnimator to one of two static MainActivity handlers, so one listener
 * class serves two animations.
 */
package ua.quamedex.app.search2;

import android.animation.ValueAnimator;

import ua.quamedex.app.MainActivity;

public final class ActivityAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final MainActivity activity;

    public ActivityAnimationListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // Mode 0 goes to the ambient handler; any other value, negatives included, goes to the
        // search-progress handler.
        switch (this.mode) {
            case 0:
                MainActivity.onAmbientAnimationUpdate(activity, animator);
                break;
            default:
                MainActivity.onSearchProgressUpdate(activity, animator);
                break;
        }
    }
}
