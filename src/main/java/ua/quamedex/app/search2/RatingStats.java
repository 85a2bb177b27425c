package ua.quamedex.app.search2;

/** An AI rating's running average and vote count (SearchResultParser.saveRatingStats): saved when stored. */
public final class RatingStats {
    public final boolean saved;
    public final double average;
    public final int count;

    public RatingStats(boolean saved, double average, int count) {
        this.saved = saved;
        this.average = average;
        this.count = count;
    }
}
