package ua.quamedex.app.search2;

/** The kind of an AI request ("assistant" or "advisor"): it names the request in its diagnostics. */
public final class AiMode {
    public final String name;

    public AiMode(String name) {
        this.name = name;
    }
}
