/*
 * Pairs a provider with its results. A null results list becomes an empty list, so the field is
 * never null.
 */
package ua.quamedex.app.search2;

import java.util.Collections;
import java.util.List;

public final class SearchResultSet {
    public final SearchSuggestion provider;
    public final List results;

    public SearchResultSet(SearchSuggestion provider, List results) {
        this.provider = provider;
        this.results = results == null ? Collections.emptyList() : results;
    }
}
