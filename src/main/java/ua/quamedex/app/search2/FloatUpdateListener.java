/*
 * Forwards each animation frame's value to a CardAnimator. Both mode branches call the same accept
 * method. The animator must produce Float values, as ofFloat does, or the cast throws.
 */
package ua.quamedex.app.search2;

import android.animation.ValueAnimator;

public final class FloatUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final CardAnimator target;

    public FloatUpdateListener(CardAnimator target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (mode) {
            case 0:
                target.accept((Float) valueAnimator.getAnimatedValue());
                break;
            default:
                target.accept((Float) valueAnimator.getAnimatedValue());
                break;
        }
    }
}
