package ua.quamedex.app.search2;

/** A DLNA container waiting to be browsed: its depth below the root and its ObjectID. */
public final class BrowseQueueItem {
    public final int depth;
    public final String objectId;

    public BrowseQueueItem(int depth, String objectId) {
        this.depth = depth;
        this.objectId = objectId;
    }
}
