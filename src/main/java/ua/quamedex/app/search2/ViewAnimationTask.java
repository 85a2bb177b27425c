/*
 * Posted as a task, it starts a view slightly scaled, tilted and shifted, then animates it back to
 * rest over 240 ms.
 */
package ua.quamedex.app.search2;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Plays a short tilt-in animation on a view; skipped when the token is stale or the view
 * is not attached.
 */
public final class ViewAnimationTask implements Runnable {
    public final AnimatedViewHolder host;
    public final long token;
    public final View target;
    public final boolean intoView;

    public ViewAnimationTask(final AnimatedViewHolder host, final long token, final View target, final boolean intoView) {
        this.host = host;
        this.token = token;
        this.target = target;
        this.intoView = intoView;
    }

    @Override
    public void run() {
        // The token is compared with the holder's current generation, so a task posted before a
        // newer one was scheduled does nothing.
        if (token != host.generation || !target.isAttachedToWindow()) {
            return;
        }
        final float density = target.getResources().getDisplayMetrics().density;
        // Camera distance and offset scale with density, so the 12 units of offset become 36
        // pixels at density 3.
        target.setCameraDistance(9000f * density);
        target.setPivotX(target.getWidth() / 2f);
        target.setPivotY(0f);
        target.setScaleX(0.985f);
        target.setScaleY(0.985f);
        // intoView sets the sign of both tilt and vertical offset, so the two directions mirror
        // each other.
        target.setRotationX(intoView ? -1.5f : 1.5f);
        target.setTranslationY((intoView ? -12f : 12f) * density);
        target.animate()
                .scaleX(1f).scaleY(1f).rotationX(0f).translationY(0f)
                .setDuration(240L)
                .setInterpolator(new DecelerateInterpolator(1.6f))
                .start();
    }
}
