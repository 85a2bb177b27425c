package ua.quamedex.app.search2;

import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public final class AnimatedViewHolder {

    public View target;
    /** Монотонный счётчик анимаций, передаётся в запускаемую задачу. */
    public long generation;

    public final PendingKey pending = new PendingKey();

    public AnimatedViewHolder() {}

    /**
     * Запоминает ключ; если прежний ключ был и отличается, сбрасывает
     * прежний view и запускает анимацию нового view через {@link View#post},
     * когда анимации в системе включены.
     */
    public final void updateView(View view, String key, boolean dir) {
        PendingKey state = pending;
        // The first key ever set is only recorded and never animates. Repeating the same key does
        // nothing. Switching from a non-null key to null counts as a change.
        boolean changed = state.key != null && !state.key.equals(key);
        state.key = key;
        if (!changed) return;

        // The counter is incremented before the post, so tasks posted earlier carry an older value
        // than the latest one.
        long gen = ++generation;

        // The previous view is reset to its neutral transform before it is replaced, so an
        // interrupted animation cannot leave it scaled or shifted.
        if (target != null) {
            target.animate().cancel();
            target.setScaleX(1f);
            target.setScaleY(1f);
            target.setRotationX(0f);
            target.setTranslationY(0f);
        }
        target = view;
        // On API 26 and above, a disabled animator setting still updates target but posts nothing.
        // Below API 26 the task is always posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ValueAnimator.areAnimatorsEnabled()) return;
        }
        // view.post(Runnable) → ViewAnimationTask(this, gen, view, dir).
        view.post(new ViewAnimationTask(this, gen, view, dir));
    }
}
