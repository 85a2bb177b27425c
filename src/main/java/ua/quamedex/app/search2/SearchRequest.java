package ua.quamedex.app.search2;

import java.util.List;

/** The running search in the installed apps: its search generation and the apps that answered in time. */
public final class SearchRequest {
    public final int generation;
    public final List<SearchSuggestion> providers;

    public SearchRequest(int generation, List<SearchSuggestion> providers) {
        this.generation = generation;
        this.providers = providers;
    }
}
