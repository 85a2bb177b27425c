package ua.quamedex.app.search2;

import java.util.Collections;
import java.util.List;

public final class SearchResultSet {
    public final SearchSuggestion query;
    public final List results;

    /**
     * A null list becomes an immutable empty list, so results is never null.
     */
    public SearchResultSet(SearchSuggestion query, List list) {
        this.query = query;
        this.results = list == null ? Collections.emptyList() : list;
    }
}
