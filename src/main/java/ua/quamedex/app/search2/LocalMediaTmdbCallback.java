package ua.quamedex.app.search2;

/** The activity a local-media identification reports to (NetworkTask 9; J15, issue 10). */
public final class LocalMediaTmdbCallback {
    public Object activity;
}
