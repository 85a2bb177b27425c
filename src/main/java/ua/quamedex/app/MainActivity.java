package ua.quamedex.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ua.quamedex.app.internal.EditorActionHandler;
import ua.quamedex.app.search2.ActivityAnimationListener;
import ua.quamedex.app.search2.AiMode;
import ua.quamedex.app.search2.AnimatedViewHolder;
import ua.quamedex.app.search2.AppBackgroundUi;
import ua.quamedex.app.search2.CardOverlay;
import ua.quamedex.app.search2.DetachResetListener;
import ua.quamedex.app.search2.DialogClickHandler;
import ua.quamedex.app.search2.FlipAnimationListener;
import ua.quamedex.app.search2.FloatUpdateListener;
import ua.quamedex.app.search2.InputSource2;
import ua.quamedex.app.search2.LocalMediaItem;
import ua.quamedex.app.search2.MovieDetails;
import ua.quamedex.app.search2.MovieDetailsUpdater;
import ua.quamedex.app.search2.MovieSuggestion;
import ua.quamedex.app.search2.NamedSink;
import ua.quamedex.app.search2.NetworkTask;
import ua.quamedex.app.search2.SearchResult;
import ua.quamedex.app.search2.SearchSuggestion;
import ua.quamedex.app.search2.SearchTarget;
import ua.quamedex.app.search2.SourceConfig;
import ua.quamedex.app.search2.SourceType;
import ua.quamedex.app.search2.ThumbnailLoader;
import ua.quamedex.app.search2.TmdbSearcher;
import ua.quamedex.app.search2.TzDiagnosticsUtil;
import ua.quamedex.app.search2.ViewClickDispatcher;
import ua.quamedex.app.search2.WatchAvailabilityClient;

/**
 * The start: the main screen (query box, status line, search/voice/AI buttons, drawer) built in
 * code. Every member the other files call is a public static taking the activity.
 */
public final class MainActivity extends Activity {
    public static final String ACTION_WIDGET_SUBMIT = "ua.quamedex.app.WIDGET_SUBMIT";
    public static final String EXTRA_WIDGET_AI = "ua.quamedex.app.WIDGET_AI";

    public final Handler handler = new Handler(Looper.getMainLooper());
    public FrameLayout root;
    public GradientDrawable ambient;
    public EditText queryInput;
    public TextView statusView;
    public TextView progressView;
    public LinearLayout drawer;
    public LinearLayout results;
    public ValueAnimator ambientAnimator;
    public ValueAnimator searchProgressAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildMainScreen();
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        if (ambientAnimator != null) ambientAnimator.cancel();
        if (searchProgressAnimator != null) searchProgressAnimator.cancel();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void buildMainScreen() {
        root = new FrameLayout(this);
        ambient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF0B1A20, 0xFF10232B, 0xFF16323C});
        root.setBackground(ambient);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(dp(this, 32), dp(this, 24), dp(this, 32), dp(this, 16));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(createButton(this, tr(this, "menu"), new ViewClickDispatcher(this, 0)));
        queryInput = new EditText(this);
        queryInput.setTextColor(0xFFFFFFFF);
        queryInput.setHintTextColor(0xFFB5C7CE);
        queryInput.setHint(tr(this, "query_hint"));
        queryInput.setSingleLine(true);
        queryInput.setTextSize(20f);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryInput.setOnEditorActionListener(new EditorActionHandler(this, 0));
        bar.addView(queryInput, new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(createButton(this, tr(this, "search"), v -> submitQuery(this, false)));
        bar.addView(createButton(this, tr(this, "voice"), v -> startVoiceInput(this)));
        bar.addView(createButton(this, tr(this, "ai"), v -> submitQuery(this, true)));
        main.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        statusView = createTextView(this, tr(this, "status_ready"));
        statusView.setTextColor(0xFFB5C7CE);
        main.addView(statusView);
        progressView = createTextView(this, "");
        progressView.setVisibility(View.GONE);
        main.addView(progressView);

        ScrollView scroll = new ScrollView(this);
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(results);
        main.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));

        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setPadding(dp(this, 16), dp(this, 24), dp(this, 16), dp(this, 16));
        drawer.setBackgroundColor(0xF0081418);
        String[] labels = {"drawer_search", "drawer_library", "drawer_history", "drawer_settings",
                "drawer_voice", "drawer_diagnostics", "drawer_updates", "drawer_close"};
        int[] actions = {2, 3, 22, 1, 25, 26, 5, 4};
        for (int i = 0; i < actions.length; i++) {
            drawer.addView(createButton(this, tr(this, labels[i]), new ViewClickDispatcher(this, actions[i])),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        drawer.setVisibility(View.GONE);
        root.addView(drawer, new FrameLayout.LayoutParams(dp(this, 300), -1, Gravity.START));
        setContentView(root);

        ambientAnimator = ValueAnimator.ofFloat(0f, 1f);
        ambientAnimator.setDuration(12000);
        ambientAnimator.setRepeatMode(ValueAnimator.REVERSE);
        ambientAnimator.setRepeatCount(ValueAnimator.INFINITE);
        ambientAnimator.addUpdateListener(new ActivityAnimationListener(this, 0));
        ambientAnimator.start();
        queryInput.requestFocus();
    }

    /** WIDGET_SUBMIT carries the widget's query; WIDGET_AI sends it to the assistant instead. */
    public void handleIntent(Intent intent) {
        if (intent == null || !ACTION_WIDGET_SUBMIT.equals(intent.getAction())) return;
        String query = intent.getStringExtra("query");
        if (TextUtils.isEmpty(query)) return;
        queryInput.setText(query);
        queryInput.setSelection(query.length());
        submitQuery(this, intent.getBooleanExtra(EXTRA_WIDGET_AI, false));
    }

    // ---- common infrastructure -------------------------------------------------------------

    public static Handler getMainHandler(MainActivity act) { return act.handler; }

    public static EditText getQueryInput(MainActivity act) { return act.queryInput; }

    public static TextView getStatusView(MainActivity act) { return act.statusView; }

    public static TextView getStatusText(MainActivity act) { return getStatusView(act); }

    public static void setStatus(MainActivity act, String text) { act.statusView.setText(text); }

    /** Localised text of string resource {@code key} in the app's language; the key if it has none. */
    public static String invokeTr(MainActivity act, String key) { return tr(act, key); }

    public static String tr(Context ctx, String key) {
        int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
        if (id == 0) return key;
        String language = getLanguage(ctx);
        if (language.isEmpty()) return ctx.getString(id);
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return ctx.createConfigurationContext(config).getString(id);
    }

    /** The language chosen in the settings ("uk", "ru", "en"), or "" for the device's. */
    public static String getLanguage(Context ctx) {
        return ctx.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", "");
    }

    public static int invokeDp(MainActivity act, int dp) { return dp(act, dp); }

    public static int dp(Context ctx, int dp) { return Math.round(dp * ctx.getResources().getDisplayMetrics().density); }

    public static TextView createTextView(MainActivity act, String text) {
        TextView view = new TextView(act);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(16f);
        view.setPadding(0, dp(act, 6), 0, dp(act, 6));
        return view;
    }

    public static Button createButton(MainActivity act, String text, View.OnClickListener listener) {
        Button button = new Button(act);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    /** A dialog whose custom view ends with a Close button (ViewClickDispatcher's default action). */
    public static AlertDialog showPanel(MainActivity act, String title, LinearLayout content) {
        AlertDialog[] holder = new AlertDialog[1];
        content.addView(createButton(act, tr(act, "close"), new ViewClickDispatcher(holder, -1)));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(content);
        holder[0] = new AlertDialog.Builder(act).setTitle(title).setView(scroll).create();
        holder[0].show();
        return holder[0];
    }

    public static LinearLayout panelLayout(MainActivity act) {
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(act, 24), dp(act, 12), dp(act, 24), dp(act, 12));
        return layout;
    }

    public static void closeDialog(AlertDialog[] holder, View view) {
        if (holder[0] != null) holder[0].dismiss();
    }

    /** Placeholder of a job that is not joined yet: names the job in the status line. */
    public static void pending(MainActivity act, String job) { setStatus(act, tr(act, "not_available") + " (" + job + ")"); }

    // ---- J1 main screen: drawer, animations, query entry ------------------------------------

    public static void openPrimary(MainActivity act, View view) {
        boolean open = act.drawer.getVisibility() != View.VISIBLE;
        act.drawer.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open) act.drawer.getChildAt(0).requestFocus();
    }

    public static void closeDrawer(MainActivity act, View view) {
        act.drawer.setVisibility(View.GONE);
        act.queryInput.requestFocus();
    }

    public static void openSearch(MainActivity act, View view) {
        closeDrawer(act, view);
        act.queryInput.selectAll();
    }

    /** Settings panel: one button per setting, each wired to its ViewClickDispatcher action. */
    public static void openSettings(MainActivity act, View view) {
        closeDrawer(act, view);
        LinearLayout layout = panelLayout(act);
        String[] labels = {"settings_language", "settings_tmdb_key", "settings_tmdb_toggle", "settings_clear_caches",
                "settings_recents", "settings_media_folder", "settings_storage", "settings_samba", "settings_media_server",
                "settings_disconnect_dlna", "settings_renderer", "settings_scan", "settings_archive", "settings_random",
                "settings_partner_qr", "settings_version", "settings_update", "settings_reset"};
        int[] actions = {11, 19, 14, 20, 21, 8, 13, 15, 23, 12, 9, 16, 7, 18, 17, 24, 10, 6};
        for (int i = 0; i < actions.length; i++) {
            layout.addView(createButton(act, tr(act, labels[i]), new ViewClickDispatcher(act, actions[i])));
        }
        showPanel(act, tr(act, "drawer_settings"), layout);
    }

    /** Ambient background: the gradient's middle colour drifts slowly between two shades. */
    public static void onAmbientAnimationUpdate(MainActivity act, ValueAnimator animator) {
        float f = (Float) animator.getAnimatedValue();
        int mid = 0xFF000000 | (Math.round(0x10 + 0x08 * f) << 16) | (Math.round(0x23 + 0x10 * f) << 8) | Math.round(0x2B + 0x12 * f);
        act.ambient.setColors(new int[]{0xFF0B1A20, mid, 0xFF16323C});
    }

    /** Search progress: a row of dots that fills while a search runs. */
    public static void invokeAnimateSimpleSearchProgress(MainActivity act, ValueAnimator animator) {
        int dots = 1 + Math.round(((Float) animator.getAnimatedValue()) * 4);
        act.progressView.setText(tr(act, "searching") + " " + "●●●●●".substring(0, dots));
    }

    public static void startSearchProgress(MainActivity act) {
        act.progressView.setVisibility(View.VISIBLE);
        if (act.searchProgressAnimator == null) {
            act.searchProgressAnimator = ValueAnimator.ofFloat(0f, 1f);
            act.searchProgressAnimator.setDuration(1200);
            act.searchProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            act.searchProgressAnimator.addUpdateListener(new ActivityAnimationListener(act, 1));
        }
        act.searchProgressAnimator.start();
    }

    public static void stopSearchProgress(MainActivity act) {
        if (act.searchProgressAnimator != null) act.searchProgressAnimator.cancel();
        act.progressView.setVisibility(View.GONE);
    }

    /** Search button, IME action and WIDGET_SUBMIT: the query goes to the title search or the assistant. */
    public static void submitQuery(MainActivity act, boolean ai) {
        String query = act.queryInput.getText().toString().trim();
        if (query.isEmpty()) { act.queryInput.requestFocus(); return; }
        if (ai) sendAiPrompt(act, query); else runSearchQuery(act, query);
    }

    // ---- J2 title search -------------------------------------------------------------------

    public int searchGeneration;
    public TmdbSearcher tmdbSearcher;
    public final AnimatedViewHolder cardFocus = new AnimatedViewHolder();
    public int focusedPosition;

    /** A title search on TMDB (through the signed proxy) off the main thread; its cards replace the list. */
    public static void runSearchQuery(MainActivity act, String query) {
        int generation = ++act.searchGeneration;
        act.results.removeAllViews();
        setStatus(act, query);
        startSearchProgress(act);
        getTmdbSearcher(act).searchAsync(Collections.singletonList(query), searchLanguage(act), new NamedSink() {
            @Override
            public void onResults(List results) { act.handler.post(() -> showSearchResults(act, generation, query, results)); }

            @Override
            public void onError(String message) { act.handler.post(() -> showSearchError(act, generation, message)); }
        });
    }

    public static TmdbSearcher getTmdbSearcher(MainActivity act) {
        if (act.tmdbSearcher == null) act.tmdbSearcher = new TmdbSearcher(act);
        return act.tmdbSearcher;
    }

    /** The language TMDB answers in: the app's setting, else the device's. */
    public static String searchLanguage(MainActivity act) {
        String language = getLanguage(act);
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

    /** The cards of the latest search (an older search's reply is dropped), fading in together. */
    public static void showSearchResults(MainActivity act, int generation, String query, List<MovieSuggestion> titles) {
        if (generation != act.searchGeneration) return;
        stopSearchProgress(act);
        act.results.removeAllViews();
        if (titles.isEmpty()) {
            setStatus(act, String.format(tr(act, "no_results"), query));
            return;
        }
        setStatus(act, String.format(tr(act, "results_count"), titles.size(), query));
        for (int i = 0; i < titles.size(); i++) act.results.addView(createResultCard(act, titles.get(i), i));
        ValueAnimator appear = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
        appear.addUpdateListener(new FloatUpdateListener(value -> {
            act.results.setAlpha(value);
            act.results.setTranslationY((1f - value) * dp(act, 16));
        }, 0));
        appear.start();
        act.results.getChildAt(0).requestFocus();
    }

    public static void showSearchError(MainActivity act, int generation, String message) {
        if (generation != act.searchGeneration) return;
        stopSearchProgress(act);
        setStatus(act, String.format(tr(act, "search_failed"), message));
    }

    /** A result card: poster, title, year and type, genres; a click opens the details (J3). */
    public static LinearLayout createResultCard(MainActivity act, MovieSuggestion title, int position) {
        LinearLayout card = new LinearLayout(act);
        card.setPadding(dp(act, 8), dp(act, 8), dp(act, 8), dp(act, 8));
        card.setBackgroundColor(0x33FFFFFF);
        card.setFocusable(true);
        ImageView poster = new ImageView(act);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackgroundColor(0xFF24434E);
        card.addView(poster, new LinearLayout.LayoutParams(dp(act, 80), dp(act, 120)));
        LinearLayout texts = new LinearLayout(act);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(act, 16), 0, 0, 0);
        TextView name = createTextView(act, title.title);
        name.setTextSize(20f);
        texts.addView(name);
        texts.addView(createTextView(act, joinNonEmpty(" · ", title.year, typeLabel(act, title.type), title.rating)));
        if (!TextUtils.isEmpty(title.genres)) texts.addView(createTextView(act, title.genres));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(act, 8);
        card.setLayoutParams(params);
        card.setOnClickListener(v -> openMovieDetails(act, title));
        animateCardFocus(act, card, poster, title.mediaType + ":" + title.tmdbId, position);
        if (!TextUtils.isEmpty(title.posterUrl)) loadPosterAsync(act, position, Uri.parse(title.posterUrl), poster, card);
        return card;
    }

    /** Focus: the card rises with its glow (FlipAnimationListener, CardOverlay), its poster tilts in (AnimatedViewHolder). */
    public static void animateCardFocus(MainActivity act, LinearLayout card, View poster, String key, int position) {
        float density = act.getResources().getDisplayMetrics().density;
        CardOverlay overlay = new CardOverlay(density);
        card.setForeground(overlay);
        ValueAnimator[] animators = new ValueAnimator[1];
        card.addOnAttachStateChangeListener(new DetachResetListener(animators, overlay));
        card.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                act.cardFocus.updateView(poster, key, position >= act.focusedPosition);
                act.focusedPosition = position;
            }
            if (animators[0] != null) animators[0].cancel();
            float[] offsets = new float[card.getChildCount()];
            float[] elevations = new float[card.getChildCount()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = card.getChildAt(i).getTranslationX();
                elevations[i] = card.getChildAt(i).getTranslationZ();
            }
            overlay.animating = focused;
            animators[0] = ValueAnimator.ofFloat(0f, 1f).setDuration(220);
            animators[0].addUpdateListener(new FlipAnimationListener(card, card.getScaleX(), focused ? 1.04f : 1f,
                    focused ? -6f : card.getRotationY(), card.getTranslationZ(), focused, density, overlay.shadowAlpha, card,
                    offsets, true, 1f, elevations, overlay));
            animators[0].start();
        });
    }

    /** Downloads and decodes a poster off the main thread; ThumbnailLoader 0 puts it in its card. */
    public static void loadPosterAsync(MainActivity act, int position, Uri uri, ImageView img, View row) {
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                TzDiagnosticsUtil.appendDiagnosticLog(act, "poster_error uri=" + uri + " message=" + e.getMessage());
            }
            act.handler.post(new ThumbnailLoader(act, position, uri, img, bitmap, row, 0));
        }, "tz-poster").start();
    }

    /** A loaded poster goes into its card while that card still holds its place in the list. */
    public static void invokeLoadPosterAsync(MainActivity act, int position, Uri uri, ImageView img, Bitmap bitmap, View row) {
        if (bitmap != null && act.results.getChildAt(position) == row) img.setImageBitmap(bitmap);
    }

    /** "Film" or "Series" for a type ("movie", "series") or TMDB media type ("movie", "tv"); "" for another. */
    public static String typeLabel(MainActivity act, String type) {
        if ("movie".equalsIgnoreCase(type)) return tr(act, "type_movie");
        return "tv".equalsIgnoreCase(type) || "series".equalsIgnoreCase(type) ? tr(act, "type_series") : "";
    }

    public static String joinNonEmpty(String separator, String... parts) {
        ArrayList<String> kept = new ArrayList<>();
        for (String part : parts) if (!TextUtils.isEmpty(part)) kept.add(part);
        return TextUtils.join(separator, kept);
    }

    // ---- J3 title details ------------------------------------------------------------------

    public int detailsGeneration;
    public MovieDetailsUpdater details;

    /**
     * The details dialog: the card's own data at once, then TMDB's details (NetworkTask 11), similar
     * and recommended titles (NetworkTask 10) and where to watch (NetworkTask 12, J4).
     */
    public static void openMovieDetails(MainActivity act, MovieSuggestion title) {
        MovieDetailsUpdater details = new MovieDetailsUpdater(act, title, ++act.detailsGeneration);
        LinearLayout layout = panelLayout(act);
        details.text = createTextView(act, "");
        layout.addView(details.text);
        details.watch = detailsSection(act, layout, "details_watch");
        details.similar = detailsSection(act, layout, "details_similar");
        act.details = details;
        details.dialog = showPanel(act, title.title, layout);
        details.dialog.setOnDismissListener(dialog -> handleMovieDetailsDismiss(act, details.dialog, dialog));
        showMovieDetails(act, details, TmdbSearcher.toCard(title));
        String language = searchLanguage(act);
        new Thread(new NetworkTask(getTmdbSearcher(act), title, language, details, 11), "tz-tmdb-details").start();
        new Thread(new NetworkTask(getTmdbSearcher(act), title, language, new InputSource2(act, title.title, details.generation), 10), "tz-tmdb-similar").start();
        new Thread(new NetworkTask(getWatchClient(act), title, installedApps(act), details, 12), "tz-watch-cache").start();
    }

    /** A heading and, under it, the list a reply fills ("loading" until then). */
    public static LinearLayout detailsSection(MainActivity act, LinearLayout layout, String heading) {
        TextView title = createTextView(act, tr(act, heading));
        title.setTextColor(0xFF4FC3F7);
        layout.addView(title);
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(createTextView(act, tr(act, "details_loading")));
        layout.addView(list);
        return list;
    }

    public static void showMovieDetails(MainActivity act, MovieDetailsUpdater details, MovieDetails d) {
        if (act.details != details) return;
        if (!TextUtils.isEmpty(d.title)) details.dialog.setTitle(d.title);
        details.text.setText(joinNonEmpty("\n\n", joinNonEmpty(" · ", d.year, typeLabel(act, d.mediaType), d.runtime, d.rating),
                d.genres, d.tagline, d.overview, labelled(act, "details_director", d.director),
                labelled(act, "details_writers", d.writers), labelled(act, "details_cast", d.cast),
                labelled(act, "details_countries", d.countries)));
    }

    public static String labelled(MainActivity act, String key, String value) {
        return TextUtils.isEmpty(value) ? "" : tr(act, key) + ": " + value;
    }

    /** NetworkTask 10's titles, each opening its own details in place of these. */
    public static void onSimilarLoaded(MainActivity act, int generation, List<MovieSuggestion> titles) {
        if (act.details == null || act.details.generation != generation) return;
        MovieDetailsUpdater details = act.details;
        details.similar.removeAllViews();
        if (titles.isEmpty()) details.similar.addView(createTextView(act, tr(act, "details_similar_none")));
        for (MovieSuggestion title : titles) {
            details.similar.addView(createButton(act, joinNonEmpty(" · ", title.title, title.year), v -> {
                details.dialog.dismiss();
                openMovieDetails(act, title);
            }));
        }
    }

    public static void onSimilarError(MainActivity act, int generation, String message) {
        if (act.details == null || act.details.generation != generation) return;
        act.details.similar.removeAllViews();
        act.details.similar.addView(createTextView(act, String.format(tr(act, "details_unavailable"), message)));
    }

    /** DismissListener 0: the details dialog closed; replies still on their way are dropped. */
    public static void handleMovieDetailsDismiss(MainActivity act, AlertDialog dialog, DialogInterface dismissed) {
        if (act.details != null && act.details.dialog == dialog) act.details = null;
    }

    // ---- J4 where to watch -----------------------------------------------------------------

    public WatchAvailabilityClient watchClient;

    public static WatchAvailabilityClient getWatchClient(MainActivity act) {
        if (act.watchClient == null) act.watchClient = new WatchAvailabilityClient(act);
        return act.watchClient;
    }

    /** The apps a TV or phone launcher lists, but this one: the packages the watch lookup asks about. */
    public static List<SearchSuggestion> installedApps(MainActivity act) {
        PackageManager pm = act.getPackageManager();
        LinkedHashMap<String, SearchSuggestion> apps = new LinkedHashMap<>();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String name = info.activityInfo.packageName;
                if (name.equals(act.getPackageName()) || apps.containsKey(name)) continue;
                apps.put(name, new SearchSuggestion(name, String.valueOf(info.loadLabel(pm)), null, null, null, info.loadIcon(pm), 2, false, apps.size()));
            }
        }
        return new ArrayList<>(apps.values());
    }

    /** NetworkTask 12's matches: a button for each installed app that opens the title. */
    public static void showWatchOptions(MainActivity act, MovieDetailsUpdater details, List<SearchResult> results) {
        if (act.details != details) return;
        details.watch.removeAllViews();
        if (results.isEmpty()) details.watch.addView(createTextView(act, tr(act, "details_watch_none")));
        for (SearchResult result : results) {
            String app = result.suggestion.action;
            String label = TextUtils.isEmpty(result.subtitle) || result.subtitle.equals(app) ? app : app + " · " + result.subtitle;
            details.watch.addView(createButton(act, label, v -> openWatchOption(act, details, result)));
        }
    }

    public static void showWatchError(MainActivity act, MovieDetailsUpdater details, String message) {
        if (act.details != details) return;
        details.watch.removeAllViews();
        details.watch.addView(createTextView(act, String.format(tr(act, "details_unavailable"), message)));
    }

    /** Opens the title in the app; a launch that worked is stored for later lookups (BackgroundTask 9). */
    public static void openWatchOption(MainActivity act, MovieDetailsUpdater details, SearchResult result) {
        try {
            act.startActivity(result.intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            setStatus(act, tr(act, "watch_open_failed"));
            return;
        }
        getWatchClient(act).storeInCache(result, details.suggestion);
    }

    // ---- J5 search in installed apps ---------------------------------------------------------

    public static void openAppForQuery(MainActivity act, SearchSuggestion provider, String query, AlertDialog dialog) { pending(act, "J5"); }

    public static void applyDialogList(MainActivity act, AlertDialog dialog, List items, String query) { pending(act, "J5"); }

    // ---- J6 AI assistant -------------------------------------------------------------------

    public static void sendAiPrompt(MainActivity act, String prompt) { setStatus(act, prompt); } // J6 placeholder

    public static List mergeResults(MainActivity act, ArrayList server, List tmdb) { return tmdb; } // J6 placeholder

    public static boolean isAnswerPending(MainActivity act, SearchTarget target, String label, List merged) { return false; } // J6 placeholder

    public static void applyAnswerResults(int generation, String label, String query, List merged, MainActivity act, SearchTarget target) { } // J6 placeholder

    public static void applySearchResults(int generation, String label, String query, List merged, MainActivity act, SearchTarget target) { } // J6 placeholder

    public static void renderAiResultsFrom(int generation, String query, String anchor, List results, MainActivity act, AiMode mode) { } // J6 placeholder

    public static void loadAiPosterAsyncFrom(MainActivity act, int position, Uri uri, ImageView img, Bitmap bitmap, View row) { } // J6 placeholder

    // ---- J9 voice input ----------------------------------------------------------------------

    public static void startVoiceInput(MainActivity act) { pending(act, "J9"); }

    public static void openVoiceSettings(MainActivity act, View view) { pending(act, "J10"); }

    public static void handleVoiceModeSwitchClick(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    public static void voiceModeSwitchChosen(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    // ---- J11 weather ----------------------------------------------------------------------------

    public static String sanitizeForLog(String text) { return text; } // J11 placeholder

    // ---- J12-J15 media library ----------------------------------------------------------------

    public static void confirmBackgroundUi(MainActivity act, AppBackgroundUi ui, AlertDialog dialog, Runnable next) { pending(act, "J12"); }

    public static void applySourceSelection(MainActivity act, AppBackgroundUi ui, SourceType type, SourceConfig config) { pending(act, "J12"); }

    public static void onMediaIdentified(MainActivity act, SourceType type, String text, List items) { pending(act, "J15"); }

    public static Map<String, LocalMediaItem> getLocalMediaMap(MainActivity act) { return new HashMap<>(); } // J15 placeholder

    public static String keyFor(MainActivity act, MovieSuggestion title) { return ""; } // J15 placeholder

    public static void refreshSuggestion(MainActivity act, MovieSuggestion title) { pending(act, "J15"); }

    public static void openLibrary(MainActivity act, View view) { pending(act, "J15"); }

    public static void archiveNow(MainActivity act, View view) { pending(act, "J15"); }

    public static void changeMediaFolder(MainActivity act, View view) { pending(act, "J14"); }

    public static void openRenderPicker(MainActivity act, View view) { pending(act, "J15"); }

    public static void disconnectDlna(MainActivity act, View view) { pending(act, "J13"); }

    public static void openStorageSettings(MainActivity act, View view) { pending(act, "J14"); }

    public static void editSambaPassword(MainActivity act, View view) { pending(act, "J12"); }

    public static void scan(MainActivity act, View view) { pending(act, "J15"); }

    public static void playRandomPick(MainActivity act, View view) { pending(act, "J15"); }

    public static void changeMediaServer(MainActivity act, View view) { pending(act, "J13"); }

    // ---- J16 history ------------------------------------------------------------------------

    public static void changeRecents(MainActivity act, View view) { pending(act, "J16"); }

    public static void showHistory(MainActivity act, View view) { pending(act, "J16"); }

    // ---- J17 app update ---------------------------------------------------------------------

    public static void checkForUpdates(MainActivity act, View view) { pending(act, "J17"); }

    public static void openUpdateDialog(MainActivity act, View view) { pending(act, "J17"); }

    public static void refreshAppVersion(MainActivity act, View view) { pending(act, "J17"); }

    // ---- J18 announcements ------------------------------------------------------------------

    public static void showAnnouncements(MainActivity act, ArrayList items) { pending(act, "J18"); }

    public static void refreshAnnouncements(MainActivity act, ArrayList items) { pending(act, "J18"); }

    // ---- J19 diagnostics --------------------------------------------------------------------

    /** The voice-setup report in a dialog; Upload and Share go to handleDiagnosticsClick (DialogClickHandler 0). */
    public static void showDiagnostics(MainActivity act, View view) {
        closeDrawer(act, view);
        String report = TzDiagnosticsUtil.buildDiagnosticReport(act);
        TextView text = createTextView(act, report);
        text.setTextSize(12f);
        text.setPadding(dp(act, 24), dp(act, 12), dp(act, 24), dp(act, 12));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(text);
        DialogClickHandler handler = new DialogClickHandler(0, report, act);
        new AlertDialog.Builder(act).setTitle(tr(act, "drawer_diagnostics")).setView(scroll)
                .setPositiveButton(tr(act, "diagnostics_upload"), handler)
                .setNeutralButton(tr(act, "diagnostics_share"), handler)
                .setNegativeButton(tr(act, "close"), null)
                .show();
    }

    /** Share hands the report to an ACTION_SEND chooser; Upload posts a fresh report off the main thread. */
    public static void handleDiagnosticsClick(MainActivity act, String report, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            act.startActivity(TzDiagnosticsUtil.buildShareIntent(report));
            return;
        }
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        setStatus(act, tr(act, "diagnostics_uploading"));
        new Thread(() -> {
            String status;
            try {
                TzDiagnosticsUtil.uploadDiagnostics(act);
                status = tr(act, "diagnostics_uploaded");
            } catch (Exception e) {
                status = tr(act, "diagnostics_upload_failed") + ": " + e.getMessage();
            }
            String shown = status;
            act.handler.post(() -> setStatus(act, shown));
        }, "tz-diagnostics-upload").start();
    }

    // ---- J20 settings -----------------------------------------------------------------------

    public static void resetApp(MainActivity act, View view) { pending(act, "J20"); }

    public static void changeLanguage(MainActivity act, View view) { pending(act, "J20"); }

    public static void toggleTmdbKey(MainActivity act, View view) { pending(act, "J20"); }

    public static void editTmdbKey(MainActivity act, View view) { pending(act, "J20"); }

    public static void resetCachesSettings(MainActivity act, View view) { pending(act, "J20"); }

    // ---- J21 licence --------------------------------------------------------------------------

    public static void togglePartnerQr(MainActivity act, View view) { pending(act, "J21"); }
}
