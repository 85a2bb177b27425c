package ua.quamedex.app.search2;

/** The key of the card that last had the focus (AnimatedViewHolder); null before the first. */
public final class PendingKey {
    public String key;
}
