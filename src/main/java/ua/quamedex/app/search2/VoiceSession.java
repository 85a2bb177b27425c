package ua.quamedex.app.search2;

/**
 * One voice attempt: MainActivity accepts recognizer callbacks only for its current session, and
 * only the first terminal callback (results or error) finishes it.
 */
public final class VoiceSession {
    public final long generation;
    /** The recognizer's answer goes to the assistant prompt instead of the search. */
    public final boolean aiMode;
    /** The recognizer in use: google, katniss or default; a retry takes the other one. */
    public String mode;
    public boolean finished;

    public VoiceSession(long generation, boolean aiMode, String mode) {
        this.generation = generation;
        this.aiMode = aiMode;
        this.mode = mode;
    }
}
