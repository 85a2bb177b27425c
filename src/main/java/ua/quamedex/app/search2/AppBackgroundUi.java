package ua.quamedex.app.search2;

/** A media-source step handed to MainActivity (NetworkTask 3/4): title names the source's setting on its indexing dialog. */
public final class AppBackgroundUi {
    public final String title;

    public AppBackgroundUi(String title) {
        this.title = title;
    }
}
