/*
 * Drives an animation from a ValueAnimator whose animated value is a float fraction. Each update
 * interpolates from start values captured at construction toward targets that depend on raised and
 * animateChildren. It moves the view's scale, Y rotation and Z translation, the X and Z
 * translation of the container's children, and the shadow overlay's fields, then resizes and
 * redraws the overlay.
 */
package ua.quamedex.app.search2;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class FlipAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final float startScale;
    public final float endScale;
    public final float startRotation;
    public final float startElevation;
    public final boolean raised;
    public final float density;
    public final float startAlpha;
    public final ViewGroup container;
    public final float[] childOffsets;
    public final boolean animateChildren;
    public final float childOffsetFactor;
    public final float[] childElevations;
    public final CardOverlay shadow;

    public FlipAnimationListener(View view, float startScale, float endScale, float startRotation, float startElevation, boolean raised, float density, float startAlpha, ViewGroup container, float[] childOffsets, boolean animateChildren, float childOffsetFactor, float[] childElevations, CardOverlay shadow) {
        this.view = view;
        this.startScale = startScale;
        this.endScale = endScale;
        this.startRotation = startRotation;
        this.startElevation = startElevation;
        this.raised = raised;
        this.density = density;
        this.startAlpha = startAlpha;
        this.container = container;
        this.childOffsets = childOffsets;
        this.animateChildren = animateChildren;
        this.childOffsetFactor = childOffsetFactor;
        this.childElevations = childElevations;
        this.shadow = shadow;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Float values; fraction 0 reproduces the start values and
        // fraction 1 the targets.
        float fraction = (float) animator.getAnimatedValue();

        // Update Scale
        float currentScale = startScale + (endScale - startScale) * fraction;
        view.setScaleX(currentScale);
        view.setScaleY(currentScale);

        // Update Rotation
        float currentRotation = startRotation * (1f - fraction);
        view.setRotationY(currentRotation);

        // Update Elevation
        float targetElevation = raised ? 12f * density : 0f;
        float currentElevation = startElevation + (targetElevation - startElevation) * fraction;
        view.setTranslationZ(currentElevation);

        // Update Alpha (for shadow)
        float targetAlpha = raised ? 1.0f : 0f;
        float currentAlpha = startAlpha + (targetAlpha - startAlpha) * fraction;

        // Update Children
        if (container != null) {
            // Only children with a recorded start offset move, so the loop stops at the shorter of
            // the child count and childOffsets; childElevations must be at least that long.
            for (int i = 0; i < Math.min(container.getChildCount(), childOffsets.length); i++) {
                View child = container.getChildAt(i);

                // When raised with children animating, the first child slides left and the others
                // slide right by 2 * childOffsetFactor dp, and they rise to 3 dp and 10 dp;
                // otherwise all return to zero.
                float targetOffset = (animateChildren && raised) ? (i == 0 ? -2.0f : 2.0f) * childOffsetFactor * density : 0f;
                float currentOffset = childOffsets[i] + (targetOffset - childOffsets[i]) * fraction;
                child.setTranslationX(currentOffset);

                float targetChildElevation = (animateChildren && raised) ? (i == 0 ? 3.0f : 10.0f) * density : 0f;
                float currentChildElevation = childElevations[i] + (targetChildElevation - childElevations[i]) * fraction;
                child.setTranslationZ(currentChildElevation);
            }
        }

        // Update Shadow
        shadow.progress = fraction;
        // The shadow alpha is interpolated only when children animate; otherwise it is held at
        // zero and the shadow is hidden.
        shadow.shadowAlpha = animateChildren ? currentAlpha : 0f;
        shadow.shadowVisible = shadow.shadowAlpha > 0;
        // Bounds follow the view's current size on each frame, before invalidateSelf asks for a
        // redraw.
        shadow.setBounds(0, 0, view.getWidth(), view.getHeight());
        shadow.invalidateSelf();
    }
}
