package ua.quamedex.app.search2;

/** Progress of the internal ADB setup, reported from its worker thread. */
public interface SetupCallback {
    void onStatus(String output);

    void onDone();

    void onFailure(String error);
}
