/*
 * Runs one provider search as a Callable in one of two modes chosen by the constructor. Mode 0
 * queries the repository for each query variant in order, keeps the fresh results, and wraps them
 * in a SearchResultSet; a RuntimeException yields an empty set instead. Mode 1 asks a
 * ProviderLauncher for a single query and returns a ResultList, or null when nothing is found.
 */
package ua.quamedex.app.search2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ua.quamedex.app.MainActivity;

public final class SearchTask implements Callable {
    /**
     * Selects the branch in call. In mode 0, input is the variant list and context is the
     * activity. In mode 1, input is the launcher and context is the query string.
     */
    public final int mode;
    public final Object input;
    public final SearchSuggestion provider;
    public final Object context;

    public SearchTask(ProviderLauncher providerLauncher, SearchSuggestion provider, String originalQuery) {
        this.mode = 1;
        this.input = providerLauncher;
        this.provider = provider;
        this.context = originalQuery;
    }

    public SearchTask(MainActivity context, SearchSuggestion provider, List variants) {
        this.mode = 0;
        this.context = context;
        this.provider = provider;
        this.input = variants;
    }

    @Override
    public final Object call() {
        List list;
        switch (this.mode) {
            case 0:
                MainActivity context = (MainActivity) this.context;
                SearchSuggestion provider = this.provider;
                try {
                    ArrayList results = new ArrayList();
                    for (String variant : (List<String>) this.input) {
                        // Interruption stops before the next variant and returns what has been
                        // gathered so far.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        results.addAll(MainActivity.filterFreshResultsFor(variant, MainActivity.getRepository(context).queryProvider(provider, variant, false), context));
                        // Stops after the variant that brings the total to 24 or more, so the list
                        // can exceed 24. For example, 20 hits then 10 hits gives 30.
                        if (results.size() >= 24) {
                            break;
                        }
                    }
                    return new SearchResultSet(provider, results);
                } catch (RuntimeException e) {
                    // Failures are logged with the provider name and an error summary, and yield
                    // an empty set rather than propagating.
                    TzDiagnosticsUtil.appendDiagnosticLog(context, "movie_provider_exact_error provider=" + MainActivity.logProviderName(provider) + " error=" + MainActivity.exceptionSummaryOf(e));
                    return new SearchResultSet(provider, Collections.emptyList());
                }
            default:
                ProviderLauncher launcher = (ProviderLauncher) this.input;
                list = launcher.queryProvider(this.provider, (String) this.context, false);
                if (list == null || list.isEmpty()) {
                    return null;
                }
                return new ResultList(list);
        }
    }
}
