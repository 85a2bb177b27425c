/*
 * Runs on the main thread after the AI search could not merge its titles with title-lookup data.
 * It logs the failure, then shows the server's results unchanged through the usual answer path.
 */
package ua.quamedex.app.search2;

import java.util.ArrayList;

import ua.quamedex.app.MainActivity;

/** AI search: TMDB could not complete STEFANIA's titles; on the main thread they show as they came. */
public final class AiFailureTask implements Runnable {
    public final AuthKeyManager manager;
    public final int generation;
    public final String label;
    public final String message;
    public final SearchTarget target;
    public final ArrayList serverResults;
    public final String query;

    public AiFailureTask(AuthKeyManager manager, int generation, String label, String message, SearchTarget target, ArrayList serverResults, String query) {
        this.manager = manager;
        this.generation = generation;
        this.label = label;
        this.message = message;
        this.target = target;
        this.serverResults = serverResults;
        this.query = query;
    }

    @Override
    public void run() {
        // The main screen is reached through the manager's owner, a search-role callback whose
        // host holds the activity.
        MainActivity activity = (MainActivity) ((AiAnswerCallback) manager.owner).host;
        TzDiagnosticsUtil.appendDiagnosticLog(activity, "ai_search_merge_error generation=" + generation + " error=" + MainActivity.sanitizeForLog(message));
        MainActivity.applyAnswerResults(generation, label, query, serverResults, activity, target);
    }
}
