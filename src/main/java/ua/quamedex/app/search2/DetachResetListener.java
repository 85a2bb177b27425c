/*
 * When its view leaves the window, cancels the held animator and any view property animation, then
 * returns the view, its direct children and a CardOverlay to their rest state.
 */
package ua.quamedex.app.search2;

import android.view.ViewGroup;

public final class DetachResetListener implements android.view.View.OnAttachStateChangeListener {
    /**
     * Only slot 0 is read; it may be null, and whatever it holds at detach time is cancelled.
     */
    public final android.animation.ValueAnimator[] animators;
    public final CardOverlay drawable;

    public DetachResetListener(android.animation.ValueAnimator[] animators, CardOverlay drawable) {
        this.animators = animators;
        this.drawable = drawable;
    }

    @Override
    public final void onViewAttachedToWindow(android.view.View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(android.view.View view) {
        if (animators[0] != null) {
            animators[0].cancel();
        }
        view.animate().cancel();
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setRotationY(0.0f);
        view.setTranslationZ(0.0f);

        // Only direct children are reset, not deeper descendants.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int i = 0;
            while (i < vg.getChildCount()) {
                vg.getChildAt(i).setTranslationX(0.0f);
                vg.getChildAt(i).setTranslationZ(0.0f);
                ++i;
            }
        }

        drawable.progress = 0.0f;
        drawable.animating = false;
        drawable.invalidateSelf();
    }
}
