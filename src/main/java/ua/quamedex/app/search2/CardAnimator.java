package ua.quamedex.app.search2;

import java.util.function.Consumer;

/** Takes each value of a card animation (FloatUpdateListener). */
public interface CardAnimator extends Consumer<Float> {
}
