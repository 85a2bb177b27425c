package ua.quamedex.app.search2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A TMDB search on its own thread (TmdbSearcher.searchAsync), kind 1. Each distinct query (at most
 * three) is read as a SearchQuery: one that names a year or a genre, or only a type, goes to discover
 * (TMDB's title search takes neither), any other to the title search. The merged titles, best score
 * first and at most six as in TmdbSearcher.search, go to the sink; a failed request gives its error.
 */
public final class TmdbSearchTask implements Runnable {
    public final TmdbSearcher owner;
    public final List<String> queries;
    public final NamedSink callback;
    public final String language;
    public final int kind;

    public TmdbSearchTask(TmdbSearcher owner, List<String> queries, NamedSink callback, String language, int kind) {
        this.owner = owner;
        this.queries = queries;
        this.callback = callback;
        this.language = language;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            String normalizedLanguage = TmdbSearcher.normalizeLanguage(language);
            LinkedHashMap<String, CacheEntry2> found = new LinkedHashMap<>();
            for (String text : TmdbSearcher.distinctNames(queries, 3)) {
                SearchQuery query = new SearchQuery(text);
                ContentKind contentKind = ContentKind.classify(text);
                if (query.year > 0 || !TextUtils.isEmpty(query.genres) || TextUtils.isEmpty(query.title)) {
                    owner.searchByKeywords(query, normalizedLanguage, contentKind, found);
                } else {
                    owner.searchMulti(query.title, normalizedLanguage, contentKind, found);
                }
            }
            ArrayList<CacheEntry2> ranked = new ArrayList<>(found.values());
            Collections.sort(ranked, Comparator.comparingDouble(new FieldExtractor(1)).reversed());
            ArrayList<MovieSuggestion> titles = new ArrayList<>();
            for (int i = 0; i < ranked.size() && i < 6; i++) titles.add(ranked.get(i).suggestion);
            TzDiagnosticsUtil.appendDiagnosticLog(owner.appContext, "tmdb_search_done count=" + titles.size() + " candidates=" + ranked.size());
            callback.onResults(titles);
        } catch (Exception e) {
            TzDiagnosticsUtil.appendDiagnosticLog(owner.appContext, "tmdb_search_exception error=" + TmdbSearcher.errorMessage(e));
            callback.onError(TmdbSearcher.errorMessage(e));
        }
    }
}
