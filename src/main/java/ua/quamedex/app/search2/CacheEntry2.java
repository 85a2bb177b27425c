package ua.quamedex.app.search2;

/** A ranked title: the suggestion and its score, higher first (FieldExtractor). */
public final class CacheEntry2 {
    public final MovieSuggestion suggestion;
    public final double value;

    public CacheEntry2(MovieSuggestion suggestion, double value) {
        this.suggestion = suggestion;
        this.value = value;
    }
}
