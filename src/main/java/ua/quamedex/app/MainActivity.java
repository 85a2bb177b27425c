package ua.quamedex.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntFunction;

import ua.quamedex.app.internal.BackgroundExecutors;
import ua.quamedex.app.internal.EditorActionHandler;
import ua.quamedex.app.internal.HistoryArtworkStore;
import ua.quamedex.app.search2.ActivityAnimationListener;
import ua.quamedex.app.search2.ActivityRunnable;
import ua.quamedex.app.search2.ActivityTask2;
import ua.quamedex.app.search2.AdbVoiceKey;
import ua.quamedex.app.search2.AiAdvisorCallback;
import ua.quamedex.app.search2.AiAnswerCallback;
import ua.quamedex.app.search2.AiMode;
import ua.quamedex.app.search2.AnimatedViewHolder;
import ua.quamedex.app.search2.Announcement;
import ua.quamedex.app.search2.AppBackgroundUi;
import ua.quamedex.app.search2.AppUpdater;
import ua.quamedex.app.search2.AuthKeyManager;
import ua.quamedex.app.search2.AuthKeyStore;
import ua.quamedex.app.search2.BinaryCodec;
import ua.quamedex.app.search2.CardOverlay;
import ua.quamedex.app.search2.ClickDispatcher;
import ua.quamedex.app.search2.DailyForecast;
import ua.quamedex.app.search2.DetachResetListener;
import ua.quamedex.app.search2.DeviceProfile;
import ua.quamedex.app.search2.DialogClickHandler;
import ua.quamedex.app.search2.DismissListener;
import ua.quamedex.app.search2.FlipAnimationListener;
import ua.quamedex.app.search2.FloatUpdateListener;
import ua.quamedex.app.search2.InputSource2;
import ua.quamedex.app.search2.KeyCaptureListener;
import ua.quamedex.app.search2.LocalMediaItem;
import ua.quamedex.app.search2.LocalMediaTmdbCallback;
import ua.quamedex.app.search2.MediaLibraryScanner;
import ua.quamedex.app.search2.MovieDetails;
import ua.quamedex.app.search2.MovieDetailsUpdater;
import ua.quamedex.app.search2.MovieSuggestion;
import ua.quamedex.app.search2.NamedSink;
import ua.quamedex.app.search2.NetworkTask;
import ua.quamedex.app.search2.ProgressDialog;
import ua.quamedex.app.search2.ProviderAnnouncementCallback;
import ua.quamedex.app.search2.ProviderLauncher;
import ua.quamedex.app.search2.RatingCallback;
import ua.quamedex.app.search2.RatingRequest;
import ua.quamedex.app.search2.RatingStats;
import ua.quamedex.app.search2.RatingSubmitTask;
import ua.quamedex.app.search2.RecognizerTask;
import ua.quamedex.app.search2.ResultList;
import ua.quamedex.app.search2.SearchCallback;
import ua.quamedex.app.search2.SearchQuery;
import ua.quamedex.app.search2.SearchRequest;
import ua.quamedex.app.search2.SearchResult;
import ua.quamedex.app.search2.SearchResultParser;
import ua.quamedex.app.search2.SearchResultSet;
import ua.quamedex.app.search2.SearchSuggestion;
import ua.quamedex.app.search2.SearchTarget;
import ua.quamedex.app.search2.SearchTask;
import ua.quamedex.app.search2.SecurityDescriptor;
import ua.quamedex.app.search2.SetupCallback;
import ua.quamedex.app.search2.SourceConfig;
import ua.quamedex.app.search2.SourceType;
import ua.quamedex.app.search2.StatusReporter;
import ua.quamedex.app.search2.StorageType;
import ua.quamedex.app.search2.ThumbnailLoader;
import ua.quamedex.app.search2.TimeoutTask;
import ua.quamedex.app.search2.TmdbSearcher;
import ua.quamedex.app.search2.TzDiagnosticsUtil;
import ua.quamedex.app.search2.UpdateInfo;
import ua.quamedex.app.search2.ViewClickDispatcher;
import ua.quamedex.app.search2.VoiceRecognitionListener;
import ua.quamedex.app.search2.VoiceSession;
import ua.quamedex.app.search2.WatchAvailabilityClient;
import ua.quamedex.app.search2.WeatherReport;
import ua.quamedex.app.search2.WeatherService;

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
    /** The progress line's label in the app's language, looked up when a search starts. */
    public String searchingText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildMainScreen();
        fetchAnnouncements(this, 0);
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
        if (speechRecognizer != null) speechRecognizer.destroy();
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
        bar.addView(queryInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(createButton(this, tr(this, "search"), v -> submitQuery(this, false)));
        bar.addView(createButton(this, tr(this, "voice"), v -> startVoiceInput(this)));
        bar.addView(createButton(this, tr(this, "ai"), v -> submitQuery(this, true)));
        main.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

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
        main.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setPadding(dp(this, 16), dp(this, 24), dp(this, 16), dp(this, 16));
        drawer.setBackgroundColor(0xF0081418);
        String[] labels = {"drawer_search", "drawer_library", "drawer_history", "drawer_settings",
                "drawer_voice", "drawer_diagnostics", "drawer_updates", "drawer_close"};
        int[] actions = {2, 3, 22, 1, 25, 26, 5, 4};
        addActionButtons(this, drawer, labels, actions);
        drawer.setVisibility(View.GONE);
        root.addView(drawer, new FrameLayout.LayoutParams(dp(this, 300), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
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
        if (intent != null && ACTION_INSTALL_STATUS.equals(intent.getAction())) { handleInstallStatus(this, intent); return; }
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

    /** Runs work on its own thread; the status it returns, or failureKey's text and the error, goes to the status line. */
    public static void runForStatus(MainActivity act, String threadName, String failureKey, Callable<String> work) {
        new Thread(() -> {
            String status;
            try {
                status = work.call();
            } catch (Exception e) {
                status = tr(act, failureKey) + ": " + AppUpdater.errorMessage(e);
            }
            String shown = status;
            act.handler.post(() -> setStatus(act, shown));
        }, threadName).start();
    }

    /** Localised text of string resource {@code key} in the app's language; the key if it has none. */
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

    /** The language the requests send and TMDB answers in: the one chosen in the settings, else the device's. */
    public static String requestLanguage(Context ctx) {
        String language = getLanguage(ctx);
        return language.isEmpty() ? Locale.getDefault().getLanguage() : language;
    }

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

    /** A button per label key, each wired to its ViewClickDispatcher action (the drawer, the settings panel); full width in a vertical layout. */
    public static void addActionButtons(MainActivity act, LinearLayout layout, String[] labels, int[] actions) {
        for (int i = 0; i < actions.length; i++) {
            layout.addView(createButton(act, tr(act, labels[i]), new ViewClickDispatcher(act, actions[i])));
        }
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

    // ---- main screen: drawer, animations, query entry ------------------------------------

    public static void toggleDrawer(MainActivity act, View view) {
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
        addActionButtons(act, layout, labels, actions);
        layout.addView(createButton(act, tr(act, "settings_pro_code"), v -> openProCodeDialog(act)));
        showPanel(act, tr(act, "drawer_settings"), layout);
    }

    /** Ambient background: the gradient's middle colour drifts slowly between two shades. */
    public static void onAmbientAnimationUpdate(MainActivity act, ValueAnimator animator) {
        float f = (Float) animator.getAnimatedValue();
        int mid = 0xFF000000 | (Math.round(0x10 + 0x08 * f) << 16) | (Math.round(0x23 + 0x10 * f) << 8) | Math.round(0x2B + 0x12 * f);
        act.ambient.setColors(new int[]{0xFF0B1A20, mid, 0xFF16323C});
    }

    /** Search progress: a row of dots that fills while a search runs. */
    public static void onSearchProgressUpdate(MainActivity act, ValueAnimator animator) {
        int dots = 1 + Math.round(((Float) animator.getAnimatedValue()) * 4);
        act.progressView.setText(act.searchingText + " " + "●●●●●".substring(0, dots));
    }

    public static void startSearchProgress(MainActivity act) {
        act.searchingText = tr(act, "searching");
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
        if (query.isEmpty()) { if (ai) startAiPromptListening(act); else act.queryInput.requestFocus(); return; }
        if (ai) sendAiPrompt(act, query); else runSearchQuery(act, query);
    }

    // ---- title search -------------------------------------------------------------------

    public int searchGeneration;
    public TmdbSearcher tmdbSearcher;
    public final AnimatedViewHolder cardFocus = new AnimatedViewHolder();
    public int focusedPosition;

    /** A title search on TMDB (through the signed proxy) off the main thread; its cards replace the list. A weather query gets the weather instead. */
    public static void runSearchQuery(MainActivity act, String query) {
        if (act.weatherCityPromptListening || isWeatherQuery(query)) { runWeatherQuery(act, query); return; }
        int generation = ++act.searchGeneration;
        act.results.removeAllViews();
        setStatus(act, query);
        startSearchProgress(act);
        searchLibrary(act, query);
        searchApps(act, query, generation);
        getTmdbSearcher(act).searchAsync(Collections.singletonList(query), requestLanguage(act), new NamedSink() {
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

    /** The cards of the latest search (an older search's reply is dropped), fading in together. */
    public static void showSearchResults(MainActivity act, int generation, String query, List<MovieSuggestion> titles) {
        if (generation != act.searchGeneration) return;
        stopSearchProgress(act);
        // The library's and the apps' hits (searchLibrary, searchApps) stay on top of the cards
        for (int i = act.results.getChildCount() - 1; i >= 0; i--) {
            Object tag = act.results.getChildAt(i).getTag();
            if (!"library".equals(tag) && !"apps".equals(tag)) act.results.removeViewAt(i);
        }
        if (titles.isEmpty()) {
            setStatus(act, String.format(tr(act, "no_results"), query));
            return;
        }
        setStatus(act, String.format(tr(act, "results_count"), titles.size(), query));
        for (int i = 0; i < titles.size(); i++) act.results.addView(createResultCard(act, titles.get(i), i, 0));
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

    /** A result card: poster, title, year and type, genres; a click opens the details. Mode 1: an AI card. */
    public static LinearLayout createResultCard(MainActivity act, MovieSuggestion title, int position, int mode) {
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
        LocalMediaItem local = getLocalMediaMap(act).get(keyFor(act, title));
        if (local != null) texts.addView(createButton(act, tr(act, "available_locally"), v -> playMedia(act, new MediaLibraryScanner(act).buildViewIntent(local), local.title)));
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.setTag(title);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(act, 8);
        card.setLayoutParams(params);
        card.setOnClickListener(v -> openMovieDetails(act, title));
        animateCardFocus(act, card, poster, title.mediaType + ":" + title.tmdbId, position);
        if (!TextUtils.isEmpty(title.posterUrl)) loadPosterAsync(act, position, Uri.parse(title.posterUrl), poster, card, mode);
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

    /** Downloads and decodes a poster off the main thread; ThumbnailLoader (0: result card, 1: AI card) puts it in its card. */
    public static void loadPosterAsync(MainActivity act, int position, Uri uri, ImageView img, View row, int mode) {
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
            act.handler.post(new ThumbnailLoader(act, position, uri, img, bitmap, row, mode));
        }, "tz-poster").start();
    }

    /** A loaded poster goes into its card while that card is still in the list (the library's and the apps' hits may sit above it). */
    public static void showResultPoster(MainActivity act, int position, Uri uri, ImageView img, Bitmap bitmap, View row) {
        if (bitmap != null && row.getParent() == act.results) img.setImageBitmap(bitmap);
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

    // ---- title details ------------------------------------------------------------------

    public int detailsGeneration;
    public MovieDetailsUpdater details;

    /**
     * The details dialog: the card's own data at once, then TMDB's details (NetworkTask 11), similar
     * and recommended titles (NetworkTask 10) and where to watch (NetworkTask 12).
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
        details.dialog.setOnDismissListener(new DismissListener(act, details.dialog, 0));
        showMovieDetails(act, details, TmdbSearcher.toCard(title));
        String language = requestLanguage(act);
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

    // ---- where to watch -----------------------------------------------------------------

    public WatchAvailabilityClient watchClient;

    public static WatchAvailabilityClient getWatchClient(MainActivity act) {
        if (act.watchClient == null) act.watchClient = new WatchAvailabilityClient(act);
        return act.watchClient;
    }

    /** The apps a TV or phone launcher lists, but this one: the packages the watch lookup asks about (no icons: no screen shows one). */
    public static List<SearchSuggestion> installedApps(MainActivity act) {
        PackageManager pm = act.getPackageManager();
        LinkedHashMap<String, SearchSuggestion> apps = new LinkedHashMap<>();
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
                String name = info.activityInfo.packageName;
                if (name.equals(act.getPackageName()) || apps.containsKey(name)) continue;
                apps.put(name, new SearchSuggestion(name, String.valueOf(info.loadLabel(pm)), null, null, null, null, 2, false, apps.size()));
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
            String app = result.suggestion.label;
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
        if (openApp(act, result.intent)) getWatchClient(act).storeInCache(result, details.suggestion);
    }

    // ---- search in installed apps ---------------------------------------------------------

    public static final long PROVIDER_TIMEOUT_MS = 4000L;
    public ProviderLauncher repository;

    public static ProviderLauncher getRepository(MainActivity act) {
        if (act.repository == null) act.repository = new ProviderLauncher(act);
        return act.repository;
    }

    /**
     * runSearchQuery's search in the installed apps, beside the title search: each app found on the
     * device (but those the user skipped after a time-out) is asked for the query and its title words
     * (SearchTask 0) on the background executor; the hits go to ActivityRunnable's default kind.
     */
    public static void searchApps(MainActivity act, String query, int generation) {
        ProviderLauncher repository = getRepository(act);
        Set<String> skipped = act.getSharedPreferences("ui", MODE_PRIVATE).getStringSet("skipped_providers", Collections.emptySet());
        BackgroundExecutors.executor.execute(() -> {
            ArrayList<SearchSuggestion> providers = new ArrayList<>();
            for (SearchSuggestion provider : repository.findProviders()) if (!skipped.contains(provider.getKey())) providers.add(provider);
            if (providers.isEmpty()) return;
            ArrayList<String> variants = new ArrayList<>(Collections.singletonList(query));
            String title = new SearchQuery(query).title;
            if (!title.isEmpty() && !title.equals(TmdbSearcher.normalize(query))) variants.add(title);
            LinkedHashMap<SearchSuggestion, Future> asked = new LinkedHashMap<>();
            for (SearchSuggestion provider : providers) asked.put(provider, BackgroundExecutors.executor.submit(new SearchTask(act, provider, variants)));
            ArrayList candidates = new ArrayList();
            for (Object answer : awaitProviders(act, generation, asked, providers).values()) candidates.addAll(((SearchResultSet) answer).results);
            act.handler.post(new ActivityRunnable(new SearchCallback(act), candidates, new SearchRequest(generation, providers), query, variants, 3));
        });
    }

    /**
     * The asked apps' answers, each awaited until PROVIDER_TIMEOUT_MS after the asking; an app still
     * silent then is stopped, left out of providers and named in the time-out dialog.
     */
    public static Map<SearchSuggestion, Object> awaitProviders(MainActivity act, int generation, Map<SearchSuggestion, Future> asked, List<SearchSuggestion> providers) {
        LinkedHashMap<SearchSuggestion, Object> answers = new LinkedHashMap<>();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PROVIDER_TIMEOUT_MS);
        for (Map.Entry<SearchSuggestion, Future> entry : asked.entrySet()) {
            SearchSuggestion provider = entry.getKey();
            try {
                answers.put(provider, entry.getValue().get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS));
            } catch (TimeoutException e) {
                entry.getValue().cancel(true);
                providers.remove(provider);
                TzDiagnosticsUtil.appendDiagnosticLog(act, "movie_provider_timeout provider=" + logProviderName(provider));
                act.handler.post(() -> showProviderTimeout(act, generation, provider));
            } catch (InterruptedException | ExecutionException e) {
                TzDiagnosticsUtil.appendDiagnosticLog(act, "movie_provider_error provider=" + logProviderName(provider) + " error=" + exceptionSummaryOf(e));
            }
        }
        return answers;
    }

    public static String logProviderName(SearchSuggestion provider) { return provider.getKey(); }

    public static String exceptionSummaryOf(Throwable e) {
        Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
        return cause.getClass().getSimpleName() + ": " + cause.getMessage();
    }

    /** SearchTask 0: of an app's answer for a variant, the hits that can be opened and share a word with it (an app also suggests its favourites). */
    public static List filterFreshResultsFor(String variant, List results, MainActivity act) {
        List<String> words = Arrays.asList(TzDiagnosticsUtil.normalizeTitle(variant).split(" "));
        ArrayList<SearchResult> fresh = new ArrayList<>();
        for (SearchResult hit : results == null ? Collections.<SearchResult>emptyList() : (List<SearchResult>) results) {
            if (hit.intent == null || TextUtils.isEmpty(hit.title)) continue;
            for (String word : TzDiagnosticsUtil.normalizeTitle(hit.title).split(" ")) {
                if (!word.isEmpty() && words.contains(word)) { fresh.add(hit); break; }
            }
        }
        return fresh;
    }

    /**
     * The hits whose title holds the query or a variant (extra) whole, one per app and title: the apps in
     * their order, a pinned one first, and within an app a title equal to the query or a variant first.
     */
    public static List matchResults(MainActivity act, String query, List candidates, List extra) {
        ArrayList<String> wanted = new ArrayList<>();
        for (Object text : extra) wanted.add(TzDiagnosticsUtil.normalizeTitle((String) text));
        LinkedHashMap<String, SearchResult> matches = new LinkedHashMap<>();
        for (SearchResult hit : (List<SearchResult>) candidates) {
            String title = TzDiagnosticsUtil.normalizeTitle(hit.title);
            for (String text : wanted) {
                if (!text.isEmpty() && (" " + title + " ").contains(" " + text + " ")) matches.putIfAbsent(hit.suggestion.getKey() + "\n" + title, hit);
            }
        }
        ArrayList<SearchResult> ordered = new ArrayList<>(matches.values());
        ordered.sort(Comparator.comparing((SearchResult hit) -> !hit.suggestion.isPinned).thenComparingInt(hit -> hit.suggestion.position)
                .thenComparing(hit -> !wanted.contains(TzDiagnosticsUtil.normalizeTitle(hit.title))));
        return ordered;
    }

    /** The apps' hits above the title cards, each opening its title in its app. */
    public static void showResults(MainActivity act, SearchRequest request, List matches) {
        if (request.generation != act.searchGeneration) return;
        for (int i = matches.size() - 1; i >= 0; i--) {
            SearchResult hit = (SearchResult) matches.get(i);
            Button button = createButton(act, joinNonEmpty(" · ", hit.title, hit.subtitle, hit.suggestion.label), v -> openApp(act, hit.intent));
            button.setTag("apps");
            act.results.addView(button, 0);
        }
    }

    /** Opens a title or search in another app; false (and the reason in the status line) when it cannot be opened. */
    public static boolean openApp(MainActivity act, Intent intent) {
        try {
            act.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            setStatus(act, tr(act, "watch_open_failed"));
            return false;
        }
    }

    /**
     * Nothing in the apps matched: each app is asked once more for the query as typed (SearchTask 1), and
     * the chooser offers those with anything for it and those that can only be opened with it (type 2);
     * NetworkTask 6 fills and shows it, NetworkTask 5 opens the chosen app. No chooser when none.
     */
    public static void fallbackSearch(MainActivity act, SearchRequest request, String query, List extra) {
        if (request == null || request.generation != act.searchGeneration) return;
        LinearLayout list = panelLayout(act);
        list.setTag("apps_list");
        AlertDialog dialog = new AlertDialog.Builder(act).setTitle(String.format(tr(act, "apps_chooser_title"), query))
                .setView(list).setNegativeButton(tr(act, "close"), null).create();
        ProviderLauncher repository = getRepository(act);
        BackgroundExecutors.executor.execute(() -> {
            LinkedHashMap<SearchSuggestion, Future> asked = new LinkedHashMap<>();
            for (SearchSuggestion provider : request.providers) asked.put(provider, BackgroundExecutors.executor.submit(new SearchTask(repository, provider, query)));
            Map<SearchSuggestion, Object> answers = awaitProviders(act, request.generation, asked, new ArrayList<>(request.providers));
            ArrayList<SearchSuggestion> apps = new ArrayList<>();
            for (SearchSuggestion provider : request.providers) {
                Object answer = answers.get(provider);
                if (answer instanceof ResultList) provider.suggestionText = ((SearchResult) ((ResultList) answer).items.get(0)).title;
                if (answer instanceof ResultList || provider.type == 2) apps.add(provider);
            }
            if (!apps.isEmpty()) act.handler.post(new NetworkTask(act, dialog, apps, query, 6));
        });
    }

    /** NetworkTask 6: the chooser shows an entry per app (with the first title it has for the query), each opening that app (NetworkTask 5). */
    public static void applyDialogList(MainActivity act, AlertDialog dialog, List items, String query) {
        dialog.show();
        LinearLayout list = dialog.getWindow().getDecorView().findViewWithTag("apps_list");
        for (SearchSuggestion app : (List<SearchSuggestion>) items) {
            list.addView(createButton(act, joinNonEmpty(" · ", app.label, app.suggestionText), v -> act.handler.post(new NetworkTask(act, app, query, dialog, 5))));
        }
    }

    /** NetworkTask 5: the chosen app opens its search for the query; the chooser closes. */
    public static void openAppForQuery(MainActivity act, SearchSuggestion provider, String query, AlertDialog dialog) {
        dialog.dismiss();
        openApp(act, new Intent(Intent.ACTION_SEARCH).setComponent(provider.component).putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An app that did not answer in time: the dialog names it and offers to leave it out of later searches (ClickDispatcher 0). */
    public static void showProviderTimeout(MainActivity act, int generation, SearchSuggestion provider) {
        if (generation != act.searchGeneration) return;
        new AlertDialog.Builder(act).setTitle(String.format(tr(act, "provider_timeout_title"), provider.label))
                .setMessage(String.format(tr(act, "provider_timeout_message"), PROVIDER_TIMEOUT_MS / 1000))
                .setPositiveButton(tr(act, "provider_skip"), new ClickDispatcher(act, provider, 0))
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** ClickDispatcher 0: the app is recorded as skipped; searches no longer ask it. */
    public static void skipProvider(MainActivity act, SearchSuggestion provider, DialogInterface dialog, int which) {
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        Set<String> skipped = new HashSet<>(prefs.getStringSet("skipped_providers", Collections.emptySet()));
        skipped.add(provider.getKey());
        prefs.edit().putStringSet("skipped_providers", skipped).apply();
        setStatus(act, String.format(tr(act, "provider_skipped"), provider.label));
    }

    // ---- AI assistant -------------------------------------------------------------------

    public SearchResultParser aiParser;
    /** STEFANIA's answer and titles for the current prompt, and the list applyAiRerankFor made of them. */
    public String aiAnswer;
    public ArrayList aiItems;
    public List aiRanked;
    public SearchTarget aiTarget;

    public static SearchResultParser getAiParser(MainActivity act) {
        if (act.aiParser == null) act.aiParser = new SearchResultParser(act);
        return act.aiParser;
    }

    /**
     * The AI button, WIDGET_SUBMIT with WIDGET_AI and a spoken AI prompt. TMDB's titles for the prompt
     * come first (AuthKeyStore), STEFANIA answers and re-ranks them (NetworkTask 0, AiAdvisorCallback 1),
     * then TMDB completes her titles (AuthKeyManager 2).
     */
    public static void sendAiPrompt(MainActivity act, String prompt) {
        int generation = ++act.searchGeneration;
        act.results.removeAllViews();
        setStatus(act, tr(act, "ai_thinking"));
        startSearchProgress(act);
        AiAnswerCallback request = new AiAnswerCallback(act, generation, prompt, new AiMode("assistant"));
        getTmdbSearcher(act).searchAsync(Collections.singletonList(prompt), requestLanguage(act), new AuthKeyStore(request, ""));
    }

    /**
     * An empty anchor marks TMDB's titles for the prompt: STEFANIA is asked to re-rank them. Otherwise
     * her answer shows with the ranked titles and TMDB is asked for her titles' queries; if she failed,
     * TMDB's titles show unranked.
     */
    public static void renderAiResultsFrom(int generation, String query, String anchor, List results, MainActivity act, AiMode mode) {
        act.handler.post(() -> {
            if (generation != act.searchGeneration) return;
            if (anchor.isEmpty()) {
                new Thread(new NetworkTask(getAiParser(act), requestLanguage(act), query,
                        new AiAdvisorCallback(generation, query, query, results, act, mode), 0), "tz-ai").start();
                return;
            }
            boolean answered = results == act.aiRanked;
            showAiResults(act, query, answered ? act.aiAnswer : "", results);
            if (answered) {
                AiAnswerCallback search = new AiAnswerCallback(generation, act, act.aiAnswer, act.aiTarget);
                getTmdbSearcher(act).searchAsync(tmdbQueries(act.aiItems), requestLanguage(act), new AuthKeyManager(search, new ArrayList(results), query, 2));
                return;
            }
            stopSearchProgress(act);
            setStatus(act, tr(act, "ai_unavailable"));
            TzDiagnosticsUtil.logError(act, query, mode.name, act.statusView.getText().toString());
        });
    }

    /** STEFANIA's reply re-ranks TMDB's titles: hers first, in her order, then the ones she did not name. */
    public static List applyAiRerankFor(MainActivity act, List candidates, String answer, ArrayList ranked) {
        List selected = mergeResults(act, ranked, candidates);
        act.aiAnswer = answer;
        act.aiItems = ranked;
        act.aiRanked = selected;
        return selected;
    }

    /** STEFANIA's titles first, in her order (one she gave no poster takes TMDB's twin), then TMDB's others. */
    public static List mergeResults(MainActivity act, ArrayList server, List tmdb) {
        ArrayList<MovieSuggestion> merged = new ArrayList<>();
        for (Object item : server) {
            MovieSuggestion title = (MovieSuggestion) item, twin = sameTitle(tmdb, title);
            merged.add(twin != null && TextUtils.isEmpty(title.posterUrl) ? twin : title);
        }
        for (Object item : tmdb) if (sameTitle(merged, (MovieSuggestion) item) == null) merged.add((MovieSuggestion) item);
        return merged;
    }

    public static MovieSuggestion sameTitle(List titles, MovieSuggestion title) {
        for (Object item : titles) if (TmdbSearcher.isSameTitle((MovieSuggestion) item, title)) return (MovieSuggestion) item;
        return null;
    }

    /** What TMDB is asked for STEFANIA's titles: each title's tmdbQuery, else its title. */
    public static List<String> tmdbQueries(List items) {
        ArrayList<String> queries = new ArrayList<>();
        for (Object item : items) {
            MovieSuggestion title = (MovieSuggestion) item;
            queries.add(TextUtils.isEmpty(title.tmdbQuery) ? title.title : title.tmdbQuery);
        }
        return queries;
    }

    /** The merged titles go under the answer while it is on screen and has words; else they show as search results. */
    public static boolean isAnswerPending(MainActivity act, SearchTarget target, String label, List merged) {
        return act.aiTarget == target && !TextUtils.isEmpty(label);
    }

    public static void applyAnswerResults(int generation, String label, String query, List merged, MainActivity act, SearchTarget target) {
        act.handler.post(() -> {
            if (generation != act.searchGeneration || act.aiTarget != target) return;
            showAiCards(act, target, query, merged);
            stopSearchProgress(act);
            setStatus(act, merged.isEmpty() ? String.format(tr(act, "no_results"), query) : String.format(tr(act, "results_count"), merged.size(), query));
        });
    }

    public static void applySearchResults(int generation, String label, String query, List merged, MainActivity act, SearchTarget target) {
        act.handler.post(() -> showSearchResults(act, generation, query, merged));
    }

    /** The answer with its rating row, the advisor's button and card, then the AI cards. */
    public static void showAiResults(MainActivity act, String query, String answer, List titles) {
        act.results.removeAllViews();
        LinearLayout cards = new LinearLayout(act);
        cards.setOrientation(LinearLayout.VERTICAL);
        SearchTarget target = act.aiTarget = new SearchTarget(cards);
        if (!answer.isEmpty()) {
            TextView text = createTextView(act, answer);
            text.setTextSize(18f);
            act.results.addView(text);
            act.results.addView(ratingRow(act, "ai_rate_answer", rating -> new RatingSubmitTask(getAiParser(act), query, requestLanguage(act),
                    rating, target.cards.getChildCount(), new RatingCallback(act, "answer:" + TmdbSearcher.normalize(query)))));
            act.results.addView(createButton(act, tr(act, "ai_advisor"), v -> requestAdvisor(act, query)));
            act.advisorCard = new LinearLayout(act);
            act.advisorCard.setOrientation(LinearLayout.VERTICAL);
            act.results.addView(act.advisorCard);
        }
        act.results.addView(cards);
        showAiCards(act, target, query, titles);
    }

    /** A card per title, each with its own rating row (RatingRequest); the posters load in mode 1. */
    public static void showAiCards(MainActivity act, SearchTarget target, String query, List titles) {
        target.cards.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            MovieSuggestion title = (MovieSuggestion) titles.get(i);
            LinearLayout card = createResultCard(act, title, i, 1);
            ((LinearLayout) card.getChildAt(1)).addView(ratingRow(act, "ai_rate_title", rating -> new RatingRequest(getAiParser(act), query,
                    requestLanguage(act), rating, titles.size(), title, new RatingCallback(act, "item:" + title.mediaType + ":" + title.tmdbId))));
            target.cards.addView(card);
        }
    }

    /** An AI card's poster goes in while the card still holds its place in the answer's list. */
    public static void showAiPoster(MainActivity act, int position, Uri uri, ImageView img, Bitmap bitmap, View row) {
        if (bitmap != null && act.aiTarget != null && act.aiTarget.cards.getChildAt(position) == row) img.setImageBitmap(bitmap);
    }

    // ---- AI advisor card ------------------------------------------------------------------

    public LinearLayout advisorCard;
    public final Map<String, List> aiAdvisorSuggestions = new ConcurrentHashMap<>();

    public static Map<String, List> getAiAdvisorSuggestions(MainActivity act) { return act.aiAdvisorSuggestions; }

    /** The advisor button on an answer: STEFANIA's advice for the same prompt (NetworkTask 1) fills the card under it. */
    public static void requestAdvisor(MainActivity act, String prompt) {
        act.advisorCard.removeAllViews();
        act.advisorCard.addView(createTextView(act, tr(act, "ai_thinking")));
        AiAnswerCallback advisor = new AiAnswerCallback(act, act.searchGeneration, prompt, new AiMode("advisor"));
        new Thread(new NetworkTask(getAiParser(act), requestLanguage(act), prompt, advisor, 1), "tz-ai-advisor").start();
    }

    /** The card shows STEFANIA's picks at once, and again once TMDB has completed them (AiAdvisorCallback 0). */
    public static void showAdvisorAnswer(MainActivity act, int generation, String prompt, String answer, ArrayList<MovieSuggestion> items) {
        String cacheKey = TmdbSearcher.normalize(prompt);
        if (!items.isEmpty()) getAiAdvisorSuggestions(act).put(cacheKey, items);
        act.handler.post(() -> showAdvisorCard(act, generation, cacheKey, prompt, answer));
        getTmdbSearcher(act).searchAsync(tmdbQueries(items), requestLanguage(act), new AiAdvisorCallback(act, items, cacheKey, generation, prompt, answer));
    }

    public static List mergeAiSuggestionLists(MainActivity act, List server, List tmdb) {
        return mergeResults(act, server == null ? new ArrayList() : new ArrayList(server), tmdb == null ? Collections.emptyList() : tmdb);
    }

    /** The advice and a button per title (opening its details), for the answer still on screen. */
    public static void showAdvisorCard(MainActivity act, int generation, String cacheKey, String query, String answer) {
        if (generation != act.searchGeneration || act.advisorCard == null) return;
        act.advisorCard.removeAllViews();
        TextView advice = createTextView(act, answer);
        advice.setTextColor(0xFF4FC3F7);
        act.advisorCard.addView(advice);
        List titles = getAiAdvisorSuggestions(act).get(cacheKey);
        for (Object item : titles == null ? Collections.emptyList() : titles) {
            MovieSuggestion title = (MovieSuggestion) item;
            act.advisorCard.addView(createButton(act, joinNonEmpty(" · ", title.title, title.year, title.rating), v -> openMovieDetails(act, title)));
        }
    }

    public static void showAdvisorError(MainActivity act, int generation, String prompt, String message, AiMode mode) {
        TzDiagnosticsUtil.logError(act, prompt, mode.name, message);
        act.handler.post(() -> {
            if (generation != act.searchGeneration || act.advisorCard == null) return;
            act.advisorCard.removeAllViews();
            setStatus(act, message);
        });
    }

    // ---- AI ratings -------------------------------------------------------------------------

    /** A label and buttons 1 to 5; a click sends that rating on its own thread. */
    public static LinearLayout ratingRow(MainActivity act, String label, IntFunction<Runnable> task) {
        LinearLayout row = new LinearLayout(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(createTextView(act, tr(act, label)));
        for (int i = 1; i <= 5; i++) {
            int rating = i;
            row.addView(createButton(act, String.valueOf(rating), v -> new Thread(task.apply(rating), "tz-ai-rating").start()));
        }
        return row;
    }

    /** The stats SearchResultParser.saveRatingStats stored for a rating key (prefs ai_rating_stats). */
    public static RatingStats loadRatingStatsFor(MainActivity act, String key) {
        SharedPreferences prefs = act.getSharedPreferences("ai_rating_stats", Context.MODE_PRIVATE);
        int count = prefs.getInt("count_" + key, 0);
        return new RatingStats(count > 0, prefs.getFloat(BinaryCodec.join("avg_", key), 0f), count);
    }

    public static String aiRatingStatsText(MainActivity act, RatingStats stats) {
        return String.format(tr(act, "ai_rating_stats"), stats.average, stats.count);
    }

    // ---- voice input ----------------------------------------------------------------------

    public static final String[] VOICE_MODES = {"auto", "google", "katniss", "default", "intent"};
    public static final int REQUEST_VOICE_INTENT = 9;
    public static final int REQUEST_RECORD_AUDIO = 10;

    public VoiceSession voiceSession;
    public SpeechRecognizer speechRecognizer;
    public long voiceGeneration;
    /** The other recognizer's mode while its one retry runs; null otherwise. */
    public String voiceFallbackMode;
    public int voiceFailureCount;
    public boolean aiPromptListening;
    public boolean weatherCityPromptListening;

    /** Voice button: the stored voice mode (by default the device profile's recognizer) picks the recognizer. */
    public static void startVoiceInput(MainActivity act) {
        if (act.speechRecognizer != null) resetSpeechRecognizerFor(act, act.speechRecognizer);
        act.voiceFallbackMode = null;
        String mode = getVoiceMode(act);
        if ("intent".equals(mode)) { startVoiceIntent(act); return; }
        if ("auto".equals(mode)) mode = recognizerFor(act, "google") != null ? "google" : recognizerFor(act, "katniss") != null ? "katniss" : "default";
        startRecognizer(act, new VoiceSession(++act.voiceGeneration, act.aiPromptListening, mode));
    }

    /** AI button with an empty box: the spoken question goes to the assistant prompt. */
    public static void startAiPromptListening(MainActivity act) {
        act.aiPromptListening = true;
        setStatus(act, tr(act, "ai_listening"));
        startVoiceInput(act);
    }

    /** The stored voice mode; the device profile (many system properties and package checks) is detected only when none is stored. */
    public static String getVoiceMode(MainActivity act) {
        String mode = act.getSharedPreferences("ui", MODE_PRIVATE).getString("voice_mode", null);
        return mode != null ? mode : DeviceProfile.detectProfile(act).recognizerType;
    }

    /** The installed recognition service a mode names (the Google app's or Android TV's Katniss); null: the system default. */
    public static ComponentName recognizerFor(MainActivity act, String mode) {
        String pkg = "google".equals(mode) ? "com.google.android.googlequicksearchbox" : "katniss".equals(mode) ? "com.google.android.katniss" : "";
        for (ResolveInfo info : act.getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0)) {
            if (info.serviceInfo.packageName.equals(pkg)) return new ComponentName(pkg, info.serviceInfo.name);
        }
        return null;
    }

    /** A recognizer and its listener for the session; RecognizerTask hands them to onVoiceInputStarted on the main thread. */
    public static void startRecognizer(MainActivity act, VoiceSession session) {
        ComponentName component = recognizerFor(act, session.mode);
        SpeechRecognizer recognizer = component == null ? SpeechRecognizer.createSpeechRecognizer(act) : SpeechRecognizer.createSpeechRecognizer(act, component);
        act.voiceSession = session;
        act.speechRecognizer = recognizer;
        VoiceRecognitionListener listener = new VoiceRecognitionListener(act, session, recognizer, session.aiMode);
        act.handler.post(new FutureTask<Object>(new RecognizerTask(act, session, recognizer, session.generation, listener, DeviceProfile.detectProfile(act), component)));
    }

    public static Object onVoiceInputStarted(MainActivity act, VoiceSession session, SpeechRecognizer recognizer, long generation,
                                             VoiceRecognitionListener listener, DeviceProfile profile, ComponentName component) {
        if (session != act.voiceSession || recognizer != act.speechRecognizer || generation != session.generation) return Boolean.FALSE;
        recognizer.setRecognitionListener(listener);
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_start requested mode=" + session.mode + " component="
                + (component == null ? "default" : component.flattenToShortString()) + " profile=" + profile.profileId + " tier=" + profile.tier + " aiMode=" + session.aiMode);
        act.handler.post(new ActivityRunnable(act, session, listener, recognizer, component, 1));
        // A recognizer that never gets ready hands over to the system voice window; one that listens too long is stopped.
        act.handler.postDelayed(() -> voiceWatchdog(act, listener, false), 6000);
        act.handler.postDelayed(() -> voiceWatchdog(act, listener, true), 15000);
        return Boolean.TRUE;
    }

    public static void startSpeechRecognition(MainActivity act, VoiceSession session, VoiceRecognitionListener listener, SpeechRecognizer recognizer, ComponentName component) {
        if (acceptVoiceCallback(act, session, recognizer, "start", true)) recognizer.startListening(voiceIntent(act));
    }

    public static Intent voiceIntent(MainActivity act) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, act.getPackageName());
        if (!getLanguage(act).isEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguage(act));
        return intent;
    }

    public static void voiceWatchdog(MainActivity act, VoiceRecognitionListener listener, boolean ready) {
        if (!acceptVoiceCallback(act, listener.session, listener.recognizer, "watchdog", false) || listener.readyForSpeech != ready) return;
        if (ready) {
            TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_watchdog_ready_timeout mode=" + listener.session.mode + " heard=" + listener.heardSpeech);
            listener.recognizer.stopListening();
            return;
        }
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_watchdog_no_ready mode=" + listener.session.mode);
        resetSpeechRecognizerFor(act, listener.recognizer);
        startVoiceIntent(act);
    }

    /** The system's voice window (RECOGNIZE_SPEECH activity); its answer comes back in onActivityResult. */
    public static void startVoiceIntent(MainActivity act) {
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_intent_fallback_start aiMode=" + act.aiPromptListening);
        try {
            act.startActivityForResult(voiceIntent(act).putExtra(RecognizerIntent.EXTRA_PROMPT, tr(act, "speak_now")), REQUEST_VOICE_INTENT);
            setStatus(act, tr(act, "speak_now"));
        } catch (ActivityNotFoundException e) {
            onVoiceIntentResult(act, RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VOICE_INTENT) onVoiceIntentResult(this, resultCode, data);
    }

    public static void onVoiceIntentResult(MainActivity act, int resultCode, Intent data) {
        ArrayList<String> matches = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        int count = matches == null ? 0 : matches.size();
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_intent_result resultCode=" + resultCode + " count=" + count);
        String spoken = count > 0 && matches.get(0) != null ? matches.get(0).trim() : "";
        if (resultCode != RESULT_OK || spoken.isEmpty()) {
            TzDiagnosticsUtil.logVoiceError(act, "intent", resultCode, "RESULT_" + resultCode, false, 0f);
            stopAiPromptListening(act);
            clearWeatherCityPromptListening(act);
            setStatus(act, tr(act, "voice_error"));
            return;
        }
        resetVoiceFailureCount(act);
        act.queryInput.setText(spoken);
        TzDiagnosticsUtil.logVoiceSuccess(act, "intent", spoken);
        if (act.aiPromptListening) deliverAiPromptResult(act, spoken); else runSearchQuery(act, spoken);
    }

    /** Callbacks count only for the current session and recognizer, until its terminal callback. */
    public static boolean acceptVoiceCallback(MainActivity act, VoiceSession session, SpeechRecognizer recognizer, String event, boolean log) {
        boolean current = session == act.voiceSession && recognizer == act.speechRecognizer && !session.finished;
        if (!current && log) TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_callback_ignored event=" + event + " generation=" + session.generation);
        return current;
    }

    public static boolean claimVoiceTerminal(MainActivity act, VoiceSession session, SpeechRecognizer recognizer, String what) {
        if (!acceptVoiceCallback(act, session, recognizer, what, true)) return false;
        session.finished = true;
        return true;
    }

    /** Frees the recognizer; the session that replaces the current one is what a retry starts. */
    public static VoiceSession resetSpeechRecognizerFor(MainActivity act, SpeechRecognizer recognizer) {
        VoiceSession old = act.voiceSession;
        recognizer.destroy();
        if (act.speechRecognizer == recognizer) act.speechRecognizer = null;
        act.voiceSession = new VoiceSession(++act.voiceGeneration, old != null && old.aiMode, old == null ? "default" : old.mode);
        return act.voiceSession;
    }

    /** One retry per voice input, with the other recognizer: Katniss after Google, Google after any other. */
    public static boolean retryVoiceWithAlternateRecognizer(MainActivity act, int error, String reason, VoiceSession replacement) {
        if (act.voiceFallbackMode != null) return false;
        replacement.mode = "google".equals(replacement.mode) ? "katniss" : "google";
        act.voiceFallbackMode = replacement.mode;
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_retry reason=" + reason + " error=" + speechErrorName(act, error) + " mode=" + replacement.mode);
        startRecognizer(act, replacement);
        return true;
    }

    /** The recognizer that answered after a retry becomes the stored voice mode. */
    public static void persistFallbackVoiceMode(MainActivity act, String how) {
        if (act.voiceFallbackMode == null) return;
        act.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("voice_mode", act.voiceFallbackMode).apply();
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_mode_pinned mode=" + act.voiceFallbackMode + " via=" + how);
    }

    public static void clearVoiceFallbackFlag(MainActivity act) { act.voiceFallbackMode = null; }

    public static void resetVoiceFailureCount(MainActivity act) { act.voiceFailureCount = 0; }

    public static void deliverAiPromptResult(MainActivity act, String text) {
        act.aiPromptListening = false;
        sendAiPrompt(act, text);
    }

    public static void stopAiPromptListening(MainActivity act) { act.aiPromptListening = false; }

    public static void clearWeatherCityPromptListening(MainActivity act) { act.weatherCityPromptListening = false; }

    public static String speechErrorName(MainActivity act, int error) {
        String[] names = {"", "ERROR_NETWORK_TIMEOUT", "ERROR_NETWORK", "ERROR_AUDIO", "ERROR_SERVER", "ERROR_CLIENT",
                "ERROR_SPEECH_TIMEOUT", "ERROR_NO_MATCH", "ERROR_RECOGNIZER_BUSY", "ERROR_INSUFFICIENT_PERMISSIONS"};
        return error > 0 && error < names.length ? names[error] : "ERROR_" + error;
    }

    public static String voiceFailureClassOf(MainActivity act, int error, boolean heardSpeech, float maxRms) {
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) return "permission";
        if (error == SpeechRecognizer.ERROR_AUDIO) return "audio";
        if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_SERVER) return "network";
        if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) return "recognizer";
        return heardSpeech || maxRms > 1.5f ? "not_understood" : "no_speech";
    }

    /** An input device is there and the microphone is not muted. */
    public static boolean checkMicrophoneAccess(MainActivity act) {
        AudioManager audio = (AudioManager) act.getSystemService(AUDIO_SERVICE);
        return audio != null && !audio.isMicrophoneMute() && audio.getDevices(AudioManager.GET_DEVICES_INPUTS).length > 0;
    }

    /** Without the grant the app asks for it; with it, the app's system settings page. */
    public static void requestMicrophoneAccess(MainActivity act) {
        if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { showMicrophoneSettings(act); return; }
        setStatus(act, tr(act, "voice_mic_permission"));
        act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) indexStorage(this);
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startVoiceInput(this); else showMicrophoneSettings(this);
    }

    public static void showMicrophoneSettings(MainActivity act) {
        setStatus(act, tr(act, "voice_mic_settings"));
        try {
            act.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.getPackageName(), null)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /** Counts failures in a row; the third shows the support message (true: the caller shows nothing itself). */
    public static boolean noteVoiceFailureAndMaybeSupport(MainActivity act, String reason, int error, boolean heardSpeech, float maxRms) {
        act.voiceFailureCount++;
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_failure reason=" + reason + " error=" + speechErrorName(act, error) + " count=" + act.voiceFailureCount);
        if (act.voiceFailureCount < 3) return false;
        act.voiceFailureCount = 0;
        DeviceProfile profile = DeviceProfile.detectProfile(act);
        setStatus(act, tr(act, "voice_support_title"));
        new AlertDialog.Builder(act).setTitle(tr(act, "voice_support_title"))
                .setMessage(tr(act, "voice_support_message") + "\n\n" + profile.displayName + ": " + profile.description)
                .setPositiveButton(tr(act, "close"), null).show();
        return true;
    }

    /** In auto mode a recognizer that keeps failing: offer the system voice window or another mode. */
    public static boolean suggestVoiceModeSwitchFor(MainActivity act, int error) {
        DialogClickHandler handler = new DialogClickHandler(1, "intent", act);
        new AlertDialog.Builder(act).setTitle(tr(act, "voice_mode_switch_title"))
                .setMessage(tr(act, "voice_mode_switch_message") + " (" + speechErrorName(act, error) + ")")
                .setPositiveButton(tr(act, "voice_mode_intent"), handler)
                .setNeutralButton(tr(act, "voice_mode_other"), handler)
                .setNegativeButton(tr(act, "cancel"), null).show();
        return true;
    }

    public static void handleVoiceModeSwitchClick(MainActivity act, String mode, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) showVoiceModeChooser(act);
        else if (which == DialogInterface.BUTTON_POSITIVE) setVoiceMode(act, mode);
    }

    public static void showVoiceModeChooser(MainActivity act) {
        String[] labels = new String[VOICE_MODES.length];
        for (int i = 0; i < labels.length; i++) labels[i] = tr(act, "voice_mode_" + VOICE_MODES[i]);
        new AlertDialog.Builder(act).setTitle(tr(act, "voice_mode_title"))
                .setSingleChoiceItems(labels, Arrays.asList(VOICE_MODES).indexOf(getVoiceMode(act)), new DialogClickHandler(2, TextUtils.join(",", VOICE_MODES), act))
                .setNegativeButton(tr(act, "cancel"), null).show();
    }

    /** A mode picked from the chooser: modes is the list the items were made from. */
    public static void voiceModeSwitchChosen(MainActivity act, String modes, DialogInterface dialog, int which) {
        setVoiceMode(act, modes.split(",")[which]);
        dialog.dismiss();
    }

    public static void setVoiceMode(MainActivity act, String mode) {
        act.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("voice_mode", mode).apply();
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_mode_set mode=" + mode);
        setStatus(act, tr(act, "voice_mode_title") + ": " + tr(act, "voice_mode_" + mode));
    }

    /**
     * No speech heard again and again on this device profile: past 1 + tier times (a trusted profile
     * waits longer) its voice mode becomes the system voice window, which opens the remote's audio route.
     */
    public static boolean switchNoSpeechProfileModeIfNeeded(int error, MainActivity act, boolean heardSpeech) {
        if (heardSpeech || (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) return false;
        DeviceProfile profile = DeviceProfile.detectProfile(act);
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        String key = "voice_no_speech_count_" + profile.profileId;
        int count = prefs.getInt(key, 0) + 1;
        if (count <= 1 + profile.tier) { prefs.edit().putInt(key, count).apply(); return false; }
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_no_speech_switch profile=" + profile.profileId + " from=" + getVoiceMode(act) + " to=intent count=" + count);
        prefs.edit().putInt(key, 0).putString("voice_mode", "intent").apply();
        TzDiagnosticsUtil.logVoiceError(act, "recognizer_no_speech_switch", error, speechErrorName(act, error), false, 0f);
        setStatus(act, tr(act, "voice_no_speech_switched"));
        Toast.makeText(act, tr(act, "voice_no_speech_switched"), Toast.LENGTH_LONG).show();
        stopAiPromptListening(act);
        clearWeatherCityPromptListening(act);
        return true;
    }

    // ---- voice settings and the remote's voice key ----------------------------------------

    public boolean capturingVoiceKey;

    /** Voice settings (drawer): the voice mode, and the capture of the remote's voice key. */
    public static void openVoiceSettings(MainActivity act, View view) {
        closeDrawer(act, view);
        LinearLayout layout = panelLayout(act);
        AlertDialog[] panel = new AlertDialog[1];
        layout.addView(createButton(act, tr(act, "voice_mode_title") + ": " + tr(act, "voice_mode_" + getVoiceMode(act)), v -> {
            panel[0].dismiss();
            showVoiceModeChooser(act);
        }));
        String keys = act.getSharedPreferences("voice_key", MODE_PRIVATE).getString("key_codes", "");
        layout.addView(createTextView(act, tr(act, "voice_key_current") + ": " + (keys.isEmpty() ? "—" : keys)));
        layout.addView(createButton(act, tr(act, "voice_key_capture"), v -> {
            panel[0].dismiss();
            act.capturingVoiceKey = true;
            setStatus(act, tr(act, "voice_key_press"));
        }));
        panel[0] = showPanel(act, tr(act, "drawer_voice"), layout);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && onVoiceKey(this, event) || super.dispatchKeyEvent(event);
    }

    /** While capturing, the next key is offered as the voice key; afterwards that key starts voice input. */
    public static boolean onVoiceKey(MainActivity act, KeyEvent event) {
        if (act.capturingVoiceKey) {
            act.capturingVoiceKey = false;
            AdbVoiceKey key = new AdbVoiceKey(event.getKeyCode(), event.getScanCode());
            TzDiagnosticsUtil.appendDiagnosticLog(act, "capture_voice_key keyCode=" + key.keyCode + " scanCode=" + key.scanCode);
            new AlertDialog.Builder(act).setTitle(tr(act, "voice_key_confirm_title"))
                    .setMessage(tr(act, "voice_key_confirm_message") + "\n" + KeyEvent.keyCodeToString(key.keyCode) + " (" + key.keyCode + "), scan " + key.scanCode)
                    .setPositiveButton(tr(act, "voice_key_save"), new ClickDispatcher(act, key, 2))
                    .setNegativeButton(tr(act, "cancel"), null).show();
            return true;
        }
        SharedPreferences prefs = act.getSharedPreferences("voice_key", MODE_PRIVATE);
        if (!hasCode(prefs.getString("key_codes", ""), event.getKeyCode()) && !hasCode(prefs.getString("scan_codes", ""), event.getScanCode())) return false;
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_key_pressed keyCode=" + event.getKeyCode() + " scanCode=" + event.getScanCode());
        startVoiceInput(act);
        return true;
    }

    public static boolean hasCode(String codes, int code) { return code > 0 && ("," + codes + ",").contains("," + code + ","); }

    /** Stores the confirmed key in prefs voice_key and writes the secure settings through the internal ADB link. */
    public static void onAdbVoiceKeyConfirm(MainActivity act, AdbVoiceKey key, DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        SharedPreferences prefs = act.getSharedPreferences("voice_key", MODE_PRIVATE);
        String keyCodes = prefs.getString("key_codes", ""), scanCodes = prefs.getString("scan_codes", "");
        if (key.keyCode > 0 && !hasCode(keyCodes, key.keyCode)) keyCodes = keyCodes.isEmpty() ? "" + key.keyCode : keyCodes + "," + key.keyCode;
        if (key.scanCode > 0 && !hasCode(scanCodes, key.scanCode)) scanCodes = scanCodes.isEmpty() ? "" + key.scanCode : scanCodes + "," + key.scanCode;
        prefs.edit().putString("key_codes", keyCodes).putString("scan_codes", scanCodes)
                .putInt("last_key_code", key.keyCode).putInt("last_scan_code", key.scanCode).apply();
        TzDiagnosticsUtil.appendDiagnosticLog(act, "voice_key_saved keyCodes=" + keyCodes + " scanCodes=" + scanCodes);
        ArrayList<String[]> settings = new ArrayList<>();
        if (!keyCodes.isEmpty()) settings.add(new String[]{"ua_tv_search_voice_keycodes", keyCodes});
        if (!scanCodes.isEmpty()) settings.add(new String[]{"ua_tv_search_voice_scancodes", scanCodes});
        // The outcome and the time-out share one flag: whichever comes first is shown.
        AtomicBoolean done = new AtomicBoolean();
        TimeoutTask timeout = new TimeoutTask(act, done);
        SetupCallback callback = new SecurityDescriptor(new KeyCaptureListener(act, done, timeout));
        String address = prefs.getString("adb_address", "localhost:5555");
        setStatus(act, tr(act, "internal_adb_running"));
        act.handler.postDelayed(timeout, 20000);
        new Thread(() -> {
            try {
                writeSecureSettings(act, address, settings, callback);
                callback.onDone();
            } catch (Exception e) {
                String error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                TzDiagnosticsUtil.appendDiagnosticLog(act, "internal_adb_failed " + error);
                callback.onFailure(error);
                act.handler.post(new NetworkTask(new StatusReporter(act), done, error, timeout, 7));
            }
        }, "tz-internal-adb").start();
    }

    /**
     * The internal ADB link: the device's own adb daemon (adb over TCP at prefs voice_key
     * adb_address, this device) runs "settings put secure" for each setting, read back to check.
     */
    public static void writeSecureSettings(MainActivity act, String address, List<String[]> settings, SetupCallback callback) throws Exception {
        int colon = address.lastIndexOf(':');
        AdbCrypto crypto = internalAdbKey(act);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            socket.setSoTimeout(15000);
            try (AdbConnection connection = AdbConnection.create(socket, crypto)) {
                if (!connection.connect(15, TimeUnit.SECONDS, false)) throw new IOException("adb connection timed out");
                for (String[] setting : settings) {
                    String output = adbShell(connection, "settings put secure " + setting[0] + " " + setting[1]);
                    callback.onStatus(output);
                    if (!output.isEmpty()) throw new IOException(output.trim());
                    if (!setting[1].equals(adbShell(connection, "settings get secure " + setting[0]).trim())) throw new IOException(setting[0] + " not written");
                }
            }
        }
    }

    public static String adbShell(AdbConnection connection, String command) throws Exception {
        AdbStream stream = connection.open("shell:" + command);
        StringBuilder output = new StringBuilder();
        try {
            while (true) output.append(new String(stream.read(), StandardCharsets.UTF_8));
        } catch (IOException closed) {
            return output.toString();
        }
    }

    /** The app's adb key pair (files adbkey, adbkey.pub), made once so the device asks to allow it only once. */
    public static AdbCrypto internalAdbKey(MainActivity act) throws Exception {
        File key = new File(act.getFilesDir(), "adbkey"), pub = new File(act.getFilesDir(), "adbkey.pub");
        AdbBase64 base64 = data -> Base64.encodeToString(data, Base64.NO_WRAP);
        if (key.exists() && pub.exists()) return AdbCrypto.loadAdbKeyPair(base64, key, pub);
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(base64);
        crypto.saveAdbKeyPair(key, pub);
        return crypto;
    }

    /** PostTask 1: the secure settings are written, so the separate key binder reads the voice key. */
    public static void onInternalAdbDone(MainActivity act, KeyCaptureListener listener) {
        act.getSharedPreferences("voice_key", MODE_PRIVATE).edit().putBoolean("separate_binder_enabled", true).apply();
        TzDiagnosticsUtil.appendDiagnosticLog(act, "internal_adb_done");
        if (!listener.done.compareAndSet(false, true)) return;
        act.handler.removeCallbacks(listener.timeout);
        setStatus(act, tr(act, "internal_adb_done"));
    }

    public static String internalAdbFailureText(MainActivity act, String error) {
        return tr(act, "internal_adb_failed") + ": " + error + ". " + tr(act, "internal_adb_hint");
    }

    // ---- weather ----------------------------------------------------------------------------

    /** One log line: runs of whitespace (line breaks too) become one space; at most 120 characters. */
    public static String sanitizeForLog(String text) {
        String line = WeatherService.normalizeSpaces(text);
        return line.length() > 120 ? line.substring(0, 120) : line;
    }

    /** A weather query opens with the words parseLocationQuery reads: "погода в Києві", "яка погода завтра", "weather in Lviv this week". */
    public static boolean isWeatherQuery(String query) {
        return WeatherService.normalizeKey(query).matches("((покажи|показати|какая|яка|прогноз) )?(погода|погоду|погоды|погоди|weather|forecast)( .*)?");
    }

    /** The weather off the main thread (NetworkTask's default kind); the answer to the city prompt is the city itself. */
    public static void runWeatherQuery(MainActivity act, String query) {
        clearWeatherCityPromptListening(act);
        int generation = ++act.searchGeneration;
        act.results.removeAllViews();
        setStatus(act, query);
        startSearchProgress(act);
        // Its third argument a String, the call binds NetworkTask's third constructor: first = query, second = language.
        new Thread(new NetworkTask(new WeatherService(act), requestLanguage(act), query, new InputSource2(act, query, generation), -1), "tz-weather").start();
    }

    /** ActivityTask 4, for the latest request only: place, the weather now, then today, two days (tomorrow) or the week. */
    public static void showWeatherReport(MainActivity act, int generation, String label, WeatherReport report) {
        if (generation != act.searchGeneration) return;
        stopSearchProgress(act);
        String language = requestLanguage(act);
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(act, 16), dp(act, 12), dp(act, 16), dp(act, 12));
        card.setBackgroundColor(0x33FFFFFF);
        TextView place = createTextView(act, WeatherService.weatherIcon(report.weatherCode, report.temperature) + " "
                + joinNonEmpty(" · ", joinNonEmpty(", ", report.city, report.country), report.detected ? tr(act, "weather_here") : ""));
        place.setTextSize(24f);
        card.addView(place);
        if (!Double.isNaN(report.temperature)) {
            card.addView(createTextView(act, String.format(tr(act, "weather_now"), WeatherService.describeWeather(report.weatherCode, language),
                    degrees(report.temperature), degrees(report.apparentTemperature), report.humidity, Math.round(report.windSpeed))));
        }
        int days = Math.min(report.days.size(), report.weekly ? 7 : report.tomorrow ? 2 : 1);
        for (int i = 0; i < days; i++) {
            DailyForecast day = report.days.get(i);
            card.addView(createTextView(act, (i == 0 ? tr(act, "weather_today") : i == 1 ? tr(act, "weather_tomorrow") : day.date) + "  "
                    + WeatherService.weatherIcon(day.weatherCode, day.maxTemperature) + " " + WeatherService.describeWeather(day.weatherCode, language)
                    + "  " + degrees(day.minTemperature) + " … " + degrees(day.maxTemperature) + (day.precipitationChance < 0 ? "" : "  💧" + day.precipitationChance + "%")));
        }
        act.results.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addWeatherCityButton(act);
        setStatus(act, label);
    }

    /** ActivityTask 5, for the latest request only: the error in the status line, and the city prompt. */
    public static void showWeatherError(MainActivity act, int generation, String label, String message) {
        if (generation != act.searchGeneration) return;
        stopSearchProgress(act);
        String key = "city not found".equals(message) ? "weather_city_not_found" : "location unavailable".equals(message) ? "weather_no_location" : "";
        setStatus(act, label + ": " + (key.isEmpty() ? String.format(tr(act, "weather_failed"), message) : tr(act, key)));
        addWeatherCityButton(act);
    }

    public static String degrees(double value) { return Double.isNaN(value) ? "—" : Math.round(value) + "°"; }

    /** "Say a city": the next spoken text is the weather's city (runSearchQuery hands it to runWeatherQuery). */
    public static void addWeatherCityButton(MainActivity act) {
        Button button = createButton(act, tr(act, "weather_say_city"), v -> {
            act.weatherCityPromptListening = true;
            setStatus(act, tr(act, "weather_city_prompt"));
            startVoiceInput(act);
        });
        act.results.addView(button);
        button.requestFocus();
    }

    // ---- media library ----------------------------------------------------------------

    public static final int REQUEST_STORAGE = 13;

    /** NetworkTask 3, a source dialog's Save: the dialog closes and the source's step (ActivityRunnable 0) runs. */
    public static void confirmBackgroundUi(MainActivity act, AppBackgroundUi ui, AlertDialog dialog, Runnable next) {
        dialog.dismiss();
        next.run();
    }

    /** NetworkTask 4: the chosen source is indexed under the indexing dialog, then its videos are looked up on TMDB. */
    public static void applySourceSelection(MainActivity act, AppBackgroundUi ui, SourceType type, SourceConfig config) {
        ProgressDialog dlg = showIndexing(act, ui.title);
        new Thread(() -> finishIndexing(act, dlg, type, () -> new MediaLibraryScanner(act).scanSource(config)), "tz-source-index").start();
    }

    /**
     * NetworkTask 9, on the indexing thread: each library video of the type (every type when null) is
     * looked up on TMDB in the language, one after another; AuthKeyManager's default role posts the
     * titles found to NetworkTask 8, which marks the video's title as available locally.
     */
    public static void identifyMedia(MainActivity act, SourceType type, String language, List items) {
        for (LocalMediaItem item : (List<LocalMediaItem>) items) {
            if (type != null && item.sourceType != type) continue;
            // Without a TMDB match the video is still known by its own name
            MovieSuggestion own = new MovieSuggestion(item.title, item.originalTitle, "", "", "", "", item.title, "", "", "", item.title, "");
            NamedSink sink = new AuthKeyManager(act, own, item, 3);
            try {
                sink.onResults(getTmdbSearcher(act).search(item.title, language));
            } catch (Exception e) {
                sink.onError(TmdbSearcher.errorMessage(e));
            }
        }
    }

    /** The library's videos by the title they were found as on TMDB (keyFor); the cards read it. */
    public final Map<String, LocalMediaItem> localMedia = new HashMap<>();

    public static Map<String, LocalMediaItem> getLocalMediaMap(MainActivity act) { return act.localMedia; }

    /** TMDB's media type and id, or the lower-case title of a title without an id. */
    public static String keyFor(MainActivity act, MovieSuggestion title) {
        return TextUtils.isEmpty(title.tmdbId) ? String.valueOf(title.title).toLowerCase(Locale.ROOT) : title.mediaType + ":" + title.tmdbId;
    }

    /** The cards of that title are drawn again, now with their local video. */
    public static void refreshSuggestion(MainActivity act, MovieSuggestion title) {
        for (int i = 0; i < act.results.getChildCount(); i++) {
            Object shown = act.results.getChildAt(i).getTag();
            if (!(shown instanceof MovieSuggestion) || !keyFor(act, title).equals(keyFor(act, (MovieSuggestion) shown))) continue;
            act.results.removeViewAt(i);
            act.results.addView(createResultCard(act, (MovieSuggestion) shown, i, 0), i);
        }
    }

    /** Library screen: the video count per source kind, each saved source, then every item; an item plays. */
    public static void openLibrary(MainActivity act, View view) {
        closeDrawer(act, view);
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        LinearLayout layout = panelLayout(act);
        layout.addView(createTextView(act, String.format(tr(act, "library_counts"), scanner.countBySource(SourceType.SAMBA),
                scanner.countBySource(SourceType.DLNA), scanner.countBySource(SourceType.STORAGE))));
        for (SourceConfig source : (List<SourceConfig>) scanner.loadSources()) {
            layout.addView(createTextView(act, String.format(tr(act, "library_source"), source.name, source.lastCount)));
        }
        List<LocalMediaItem> items = scanner.loadItems();
        if (items.isEmpty()) layout.addView(createTextView(act, tr(act, "library_empty")));
        for (LocalMediaItem item : items) {
            layout.addView(createButton(act, item.title + " · " + item.details, v -> playMedia(act, scanner.buildViewIntent(item), item.title)));
        }
        showPanel(act, tr(act, "drawer_library"), layout);
    }

    /** Starts the external player for a library item: the app chosen under "Play on", else Android's choice. */
    public static void playMedia(MainActivity act, Intent intent, String title) {
        String player = act.getSharedPreferences("ui", MODE_PRIVATE).getString("media_player", "");
        if (!player.isEmpty()) intent.setPackage(player);
        try {
            act.startActivity(intent);
            setStatus(act, tr(act, "library_playing") + ": " + title);
        } catch (ActivityNotFoundException e) {
            setStatus(act, tr(act, "library_no_player"));
        }
    }

    /** The main screen's search also searches the library (runSearchQuery); its hits go on top of the results. */
    public static void searchLibrary(MainActivity act, String query) {
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        String label = tr(act, "drawer_library");
        new Thread(() -> {
            List<SearchResult> hits = scanner.searchItems(query, label);
            act.handler.post(() -> {
                for (int i = act.results.getChildCount() - 1; i >= 0; i--) {
                    if ("library".equals(act.results.getChildAt(i).getTag())) act.results.removeViewAt(i);
                }
                for (int i = hits.size() - 1; i >= 0; i--) {
                    SearchResult hit = hits.get(i);
                    Button button = createButton(act, hit.title + " · " + hit.subtitle, v -> playMedia(act, hit.intent, hit.title));
                    button.setTag("library");
                    act.results.addView(button, 0);
                }
            });
        }, "tz-library-search").start();
    }

    /** Archive now: the library's list (kind, title, details, address of each video) goes to the share sheet, to be kept elsewhere. */
    public static void archiveNow(MainActivity act, View view) {
        StringBuilder text = new StringBuilder();
        for (LocalMediaItem item : (List<LocalMediaItem>) new MediaLibraryScanner(act).loadItems()) {
            text.append(item.sourceType).append(" · ").append(item.title).append(" · ").append(item.details).append(" · ").append(item.url).append('\n');
        }
        if (text.length() == 0) { setStatus(act, tr(act, "library_empty")); return; }
        act.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, tr(act, "drawer_library")).putExtra(Intent.EXTRA_TEXT, text.toString()), tr(act, "settings_archive")));
    }

    /** Media folder: the library's folders are the device's storage volumes, so it indexes device storage. */
    public static void changeMediaFolder(MainActivity act, View view) { indexDeviceStorage(act, view); }

    /** Play on: the player app for library items, among those that open videos; "ask" leaves the choice to Android. */
    public static void openRenderPicker(MainActivity act, View view) {
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> players = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://" + act.getPackageName() + ".files/local-media"), "video/*"), 0);
        String[] labels = new String[players.size() + 1];
        labels[0] = tr(act, "player_ask");
        for (int i = 0; i < players.size(); i++) labels[i + 1] = players.get(i).loadLabel(pm).toString();
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_renderer")).setItems(labels, (dialog, which) ->
                act.getSharedPreferences("ui", MODE_PRIVATE).edit()
                        .putString("media_player", which == 0 ? "" : players.get(which - 1).activityInfo.packageName).apply())
                .show();
    }

    /** Disconnect DLNA: removes the media servers and their videos from the library. */
    public static void disconnectDlna(MainActivity act, View view) {
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        JSONArray sources = new JSONArray();
        JSONArray items = new JSONArray();
        try {
            for (SourceConfig source : (List<SourceConfig>) scanner.loadSources()) if (source.type != StorageType.DLNA) sources.put(source.toJson());
            for (LocalMediaItem item : (List<LocalMediaItem>) scanner.loadItems()) if (item.sourceType != SourceType.DLNA) items.put(item.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        act.getSharedPreferences("local_media_library", MODE_PRIVATE).edit()
                .putString("sources", sources.toString()).putString("items", items.toString()).apply();
        setStatus(act, tr(act, "dlna_disconnected"));
    }

    /** Device storage: asks once for the video read permission, then indexes the storage volumes. */
    public static void indexDeviceStorage(MainActivity act, View view) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{permission}, REQUEST_STORAGE);
            return;
        }
        indexStorage(act);
    }

    /** Whatever the answer, storage is indexed: without the permission it finds what it may read. */
    public static void indexStorage(MainActivity act) {
        new Thread(new ActivityTask2(act, showIndexing(act, tr(act, "settings_storage")), 0), "tz-storage-index").start();
    }

    /** ActivityTask2 0, on its own thread: indexes device storage. */
    public static void runStorageIndexing(MainActivity act, ProgressDialog dlg) {
        finishIndexing(act, dlg, SourceType.STORAGE, () -> new MediaLibraryScanner(act).scanStorage());
    }

    /** Samba source: address, user, password, domain; Browse lists the server's shares, Save indexes the share. */
    public static void editSambaSource(MainActivity act, View view) {
        SourceConfig saved = new SourceConfig(null, StorageType.SAMBA, null, "", "", "", "", 0L, 0);
        for (SourceConfig source : (List<SourceConfig>) new MediaLibraryScanner(act).loadSources()) if (source.type == StorageType.SAMBA) saved = source;
        LinearLayout layout = panelLayout(act);
        EditText address = addField(act, layout, "samba_address", saved.url);
        EditText user = addField(act, layout, "samba_user", saved.username);
        EditText password = addField(act, layout, "samba_password", saved.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText domain = addField(act, layout, "samba_domain", saved.domain);
        layout.addView(createButton(act, tr(act, "samba_browse"), v -> browseSambaShares(act, address, user, password, domain)));
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_samba")).setView(layout)
                .setPositiveButton(tr(act, "samba_save"), (dialog, which) -> act.handler.post(new NetworkTask(act, new AppBackgroundUi(tr(act, "settings_samba")),
                        (AlertDialog) dialog, new ActivityRunnable(act, address, user, password, domain, 0), 3)))
                .setNegativeButton(tr(act, "close"), null)
                .show();
    }

    public static EditText addField(MainActivity act, LinearLayout layout, String hintKey, String value) {
        EditText field = new EditText(act);
        field.setHint(tr(act, hintKey));
        field.setSingleLine(true);
        field.setText(value);
        layout.addView(field);
        return field;
    }

    /** Lists the shares of the server in the address field with the typed credentials; one is chosen from a list. */
    public static void browseSambaShares(MainActivity act, EditText address, EditText user, EditText password, EditText domain) {
        String url = address.getText().toString();
        String name = user.getText().toString();
        String secret = password.getText().toString();
        String workgroup = domain.getText().toString();
        new Thread(() -> {
            try {
                List<String> shares = MediaLibraryScanner.listSmbShares(url, name, secret, workgroup);
                act.handler.post(() -> {
                    if (shares.isEmpty()) { setStatus(act, tr(act, "samba_no_shares")); return; }
                    new AlertDialog.Builder(act).setTitle(tr(act, "samba_browse")).setItems(shares.toArray(new String[0]),
                            (dialog, which) -> new ClickDispatcher(address, shares.get(which), 1).onClick(dialog, which)).show();
                });
            } catch (Exception e) {
                act.handler.post(() -> setStatus(act, tr(act, "samba_browse_failed") + ": " + e.getMessage()));
            }
        }, "tz-samba-browse").start();
    }

    /** ClickDispatcher 1: the chosen share goes into the address field. */
    public static void chooseSambaShare(EditText target, String path, DialogInterface dialog, int which) {
        target.setText(path);
    }

    /** ActivityRunnable 0: the Samba source of the four fields is indexed and, when it can be read, saved. */
    public static void indexSambaSource(MainActivity act, EditText address, EditText user, EditText password, EditText domain) {
        SourceConfig source = new SourceConfig(null, StorageType.SAMBA, null, address.getText().toString(),
                user.getText().toString(), password.getText().toString(), domain.getText().toString(), 0L, 0);
        new NetworkTask(act, new AppBackgroundUi(tr(act, "settings_samba")), SourceType.SAMBA, source, 4).run();
    }

    /** Scan: re-indexes every saved source, one after another. */
    public static void scan(MainActivity act, View view) {
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        List<SourceConfig> sources = scanner.loadSources();
        if (sources.isEmpty()) { setStatus(act, tr(act, "library_empty")); return; }
        ProgressDialog dlg = showIndexing(act, tr(act, "settings_scan"));
        new Thread(() -> finishIndexing(act, dlg, null, () -> {
            int count = 0;
            for (SourceConfig source : sources) count += scanner.scanSource(source);
            return count;
        }), "tz-media-scan").start();
    }

    /** Random pick: plays one library video. */
    public static void playRandomPick(MainActivity act, View view) {
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        List<LocalMediaItem> items = scanner.loadItems();
        if (items.isEmpty()) { setStatus(act, tr(act, "library_empty")); return; }
        LocalMediaItem item = items.get(new Random().nextInt(items.size()));
        playMedia(act, scanner.buildViewIntent(item), item.title);
    }

    /** Media server: finds the DLNA servers on the network and indexes each one. */
    public static void indexMediaServers(MainActivity act, View view) {
        new Thread(new ActivityTask2(act, showIndexing(act, tr(act, "settings_media_server")), 1), "tz-dlna-index").start();
    }

    /** ActivityTask2 1, on its own thread: SSDP discovery, then each server's videos. */
    public static void runDlnaIndexing(MainActivity act, ProgressDialog dlg) {
        finishIndexing(act, dlg, SourceType.DLNA, () -> new MediaLibraryScanner(act).scanNetwork());
    }

    /** The indexing dialog, shown and ticking. */
    public static ProgressDialog showIndexing(MainActivity act, String title) {
        ProgressDialog dlg = new ProgressDialog(act, title, tr(act, "local_media_indexing"));
        setStatus(act, tr(act, "local_media_indexing"));
        dlg.dialog.show();
        dlg.tick();
        return dlg;
    }

    /**
     * Runs an indexing job of a source type (every type when null) on this background thread; the count,
     * or the reason it failed, goes to the dialog and the status line; then the videos are looked up on TMDB (NetworkTask 9).
     */
    public static void finishIndexing(MainActivity act, ProgressDialog dlg, SourceType type, Callable<Integer> job) {
        try {
            int count = job.call();
            act.handler.post(() -> {
                dlg.complete(tr(act, "local_media_indexing"));
                setStatus(act, String.format(tr(act, "library_indexed"), count));
            });
            new NetworkTask(new LocalMediaTmdbCallback(act), type, requestLanguage(act), new MediaLibraryScanner(act).loadItems(), 9).run();
        } catch (Exception e) {
            act.handler.post(() -> {
                String text = tr(act, "library_index_failed") + ": " + e.getMessage();
                dlg.showError(text);
                setStatus(act, text);
            });
        }
    }

    // ---- history ------------------------------------------------------------------------

    public static final int HISTORY_JOB_ID = 16;

    /** History: the searches the apps found something for, newest first, each {id, query, time, hits: [{title, app}]}. */
    public static JSONArray loadHistory(Context ctx) {
        try {
            return new JSONArray(ctx.getSharedPreferences("history", MODE_PRIVATE).getString("entries", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** The recents setting: how many searches History and the home-screen channel keep; 0 keeps none. */
    public static int recentsCount(Context ctx) { return ctx.getSharedPreferences("ui", MODE_PRIVATE).getInt("recents", 10); }

    /** Keeps the first entries the recents setting allows, and only their posters. */
    public static void saveHistory(Context ctx, JSONArray entries) {
        JSONArray kept = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < entries.length() && i < recentsCount(ctx); i++) {
            kept.put(entries.optJSONObject(i));
            ids.add(entries.optJSONObject(i).optString("id"));
        }
        ctx.getSharedPreferences("history", MODE_PRIVATE).edit().putString("entries", kept.toString()).apply();
        HistoryArtworkStore.retain(ctx, ids);
    }

    /**
     * ActivityRunnable's default kind: the search goes first in History with its hits (an earlier entry of
     * the same query goes), the first hit's poster into HistoryArtworkStore as JPEG, then the home-screen
     * channel is published again.
     */
    public static void storeResults(MainActivity act, String query, List matches, List extra) {
        if (recentsCount(act) == 0) return;
        String id = Long.toHexString(System.currentTimeMillis());
        JSONArray entries = new JSONArray();
        Uri poster = null;
        try {
            JSONArray hits = new JSONArray();
            for (SearchResult hit : (List<SearchResult>) matches) {
                hits.put(new JSONObject().put("title", hit.title).put("app", hit.suggestion.label));
                if (poster == null) poster = hit.imageUri;
            }
            entries.put(new JSONObject().put("id", id).put("query", query).put("time", System.currentTimeMillis()).put("hits", hits));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        JSONArray old = loadHistory(act);
        for (int i = 0; i < old.length(); i++) {
            String earlier = old.optJSONObject(i).optString("query");
            if (!TzDiagnosticsUtil.normalizeTitle(earlier).equals(TzDiagnosticsUtil.normalizeTitle(query))) entries.put(old.optJSONObject(i));
        }
        saveHistory(act, entries);
        Uri image = poster;
        BackgroundExecutors.executor.execute(() -> {
            if (image != null) {
                try (InputStream in = image.getScheme() != null && image.getScheme().startsWith("http") ? new URL(image.toString()).openStream()
                        : act.getContentResolver().openInputStream(image)) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                    HistoryArtworkStore.saveArtwork(act, id, jpeg.toByteArray());
                } catch (IOException | RuntimeException e) {
                    TzDiagnosticsUtil.appendDiagnosticLog(act, "history_poster_error uri=" + image + " error=" + e.getMessage());
                }
            }
            scheduleHistoryChannel(act);
        });
    }

    /** HistoryChannelJobService publishes History on the home screen as soon as it may (preview channels came with API 26). */
    public static void scheduleHistoryChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        ctx.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(HISTORY_JOB_ID,
                new ComponentName(ctx, HistoryChannelJobService.class)).setOverrideDeadline(0).build());
    }

    /** Settings "Recent searches": how many searches History and the home-screen channel keep; off forgets them. */
    public static void changeRecents(MainActivity act, View view) {
        int[] counts = {0, 5, 10, 20};
        String[] labels = {tr(act, "off"), "5", "10", "20"};
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_recents")).setItems(labels, (dialog, which) -> {
            act.getSharedPreferences("ui", MODE_PRIVATE).edit().putInt("recents", counts[which]).apply();
            saveHistory(act, loadHistory(act));
            scheduleHistoryChannel(act);
            settingDone(act, tr(act, "settings_recents") + ": " + labels[which]);
        }).show();
    }

    /** Drawer "History": the kept searches, newest first, with what the apps found; one runs again on the main screen. */
    public static void showHistory(MainActivity act, View view) {
        closeDrawer(act, view);
        LinearLayout layout = panelLayout(act);
        JSONArray entries = loadHistory(act);
        if (entries.length() == 0) layout.addView(createTextView(act, tr(act, "history_empty")));
        AlertDialog[] panel = new AlertDialog[1];
        for (int i = 0; i < entries.length(); i++) {
            String query = entries.optJSONObject(i).optString("query");
            JSONArray hits = entries.optJSONObject(i).optJSONArray("hits");
            JSONObject first = hits.optJSONObject(0);
            layout.addView(createButton(act, query + " · " + String.format(tr(act, "history_hits"), first.optString("title"), first.optString("app"), hits.length()), v -> {
                panel[0].dismiss();
                act.queryInput.setText(query);
                runSearchQuery(act, query);
            }));
        }
        panel[0] = showPanel(act, tr(act, "drawer_history"), layout);
    }

    // ---- app update ---------------------------------------------------------------------

    public static final String ACTION_INSTALL_STATUS = "ua.quamedex.app.action.INSTALL_STATUS";

    /** The version the last check found newer than this app, for the update dialog. */
    public UpdateInfo updateInfo;

    @SuppressWarnings("deprecation")
    public static int appVersionCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    public static String appVersionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { return ""; }
    }

    /** Drawer "Check for updates": asks the update server off the main thread; only a newer version is offered. */
    public static void checkForUpdates(MainActivity act, View view) {
        closeDrawer(act, view);
        setStatus(act, tr(act, "update_checking"));
        String language = requestLanguage(act);
        new Thread(() -> {
            try {
                UpdateInfo info = AppUpdater.fetchVersionInfo(language);
                act.handler.post(() -> {
                    if (info.versionCode <= appVersionCode(act)) { setStatus(act, tr(act, "update_none")); return; }
                    setStatus(act, tr(act, "update_available") + ": " + info.versionName);
                    new AlertDialog.Builder(act).setTitle(tr(act, "update_available")).setMessage(info.versionName)
                            .setPositiveButton(tr(act, "update_details"), new ClickDispatcher(act, info, -1))
                            .setNegativeButton(tr(act, "close"), null).show();
                });
            } catch (Exception e) {
                act.handler.post(() -> setStatus(act, tr(act, "update_check_failed") + ": " + AppUpdater.errorMessage(e)));
            }
        }, "tz-update-check").start();
    }

    public static void openUpdateDetails(MainActivity act, UpdateInfo info, DialogInterface dialog, int which) {
        act.updateInfo = info;
        openUpdateDialog(act, null);
    }

    /** Version, size and notes of the version found, with Install; before any newer version is found it checks first. */
    public static void openUpdateDialog(MainActivity act, View view) {
        UpdateInfo info = act.updateInfo;
        if (info == null) { checkForUpdates(act, view); return; }
        StringBuilder text = new StringBuilder(info.versionName + " (" + info.versionCode + "), " + Formatter.formatShortFileSize(act, info.size));
        for (String note : info.notes) text.append("\n• ").append(AppUpdater.sanitizeNote(note));
        new AlertDialog.Builder(act).setTitle(tr(act, "update_title")).setMessage(text)
                .setPositiveButton(tr(act, "update_install"), (dialog, which) -> installUpdate(act, info))
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Downloads the APK off the main thread and installs it only when its SHA-256 is the announced one. */
    public static void installUpdate(MainActivity act, UpdateInfo info) {
        if (TextUtils.isEmpty(info.apkUrl)) { setStatus(act, tr(act, "update_no_apk")); return; }
        setStatus(act, tr(act, "update_downloading"));
        AppUpdater updater = new AppUpdater(act);
        runForStatus(act, "tz-update-install", "update_failed", () -> {
            File apk = updater.downloadApk(info);
            // sha256Hex is upper-case; servers usually write lower-case.
            if (!AppUpdater.sha256Hex(apk).equalsIgnoreCase(info.sha256)) {
                apk.delete();
                return tr(act, "update_checksum_mismatch");
            }
            updater.installApk(apk);
            return tr(act, "update_installing");
        });
    }

    /** INSTALL_STATUS from the installer session: the system confirmation when it needs the user, else the outcome. */
    public static void handleInstallStatus(MainActivity act, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            act.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
            setStatus(act, tr(act, "update_confirm"));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            setStatus(act, tr(act, "update_installed"));
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            setStatus(act, tr(act, "update_failed") + (TextUtils.isEmpty(message) ? "" : ": " + message));
        }
    }

    /** Settings "App version". */
    public static void showAppVersion(MainActivity act, View view) {
        settingDone(act, tr(act, "settings_version") + ": " + appVersionName(act) + " (" + appVersionCode(act) + ")");
    }

    // ---- announcements ------------------------------------------------------------------

    /** The announcements last fetched (NetworkTask kind 2), in the server's order. */
    public ArrayList<Announcement> announcements = new ArrayList<>();

    /** NetworkTask 2 on its own thread: kind 0 shows the announcements (at start-up), another kind only keeps them. */
    public static void fetchAnnouncements(MainActivity act, int kind) {
        new Thread(new NetworkTask(act.getApplicationContext(), requestLanguage(act), appVersionName(act), new ProviderAnnouncementCallback(act, kind), 2), "tz-announcements").start();
    }

    /** From the fetch thread: keeps the list and shows the first announcement not seen yet. */
    @SuppressWarnings("unchecked")
    public static void showAnnouncements(MainActivity act, ArrayList items) {
        act.handler.post(() -> {
            act.announcements = items;
            showNextAnnouncement(act);
        });
    }

    /** From the fetch thread: keeps the list without showing anything. */
    @SuppressWarnings("unchecked")
    public static void refreshAnnouncements(MainActivity act, ArrayList items) {
        act.handler.post(() -> act.announcements = items);
    }

    public static Set<String> seenAnnouncements(Context ctx) {
        return ctx.getSharedPreferences("announcements", MODE_PRIVATE).getStringSet("seen", Collections.emptySet());
    }

    /** One announcement at a time; Open (ClickDispatcher 3) when it has a page; closing it marks it seen (DismissListener 1). */
    public static void showNextAnnouncement(MainActivity act) {
        Set<String> seen = seenAnnouncements(act);
        for (Announcement a : act.announcements) {
            if (seen.contains(a.id)) continue;
            AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle(a.title).setMessage(a.text)
                    .setNegativeButton(tr(act, "close"), null).setOnDismissListener(new DismissListener(act, a, 1));
            if (!a.url.isEmpty()) builder.setPositiveButton(tr(act, "announcement_open"), new ClickDispatcher(act, a, 3));
            builder.show();
            return;
        }
    }

    public static void openAnnouncementPage(MainActivity act, Announcement a, DialogInterface dialog, int which) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.url)));
    }

    /** A closed announcement is not shown again; the next unseen one follows. */
    public static void handleAnnouncementDismiss(MainActivity act, Announcement a, DialogInterface dialog) {
        Set<String> seen = new HashSet<>(seenAnnouncements(act));
        seen.add(a.id);
        act.getSharedPreferences("announcements", MODE_PRIVATE).edit().putStringSet("seen", seen).apply();
        showNextAnnouncement(act);
    }

    // ---- diagnostics --------------------------------------------------------------------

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
        runForStatus(act, "tz-diagnostics-upload", "diagnostics_upload_failed", () -> {
            TzDiagnosticsUtil.uploadDiagnostics(act);
            return tr(act, "diagnostics_uploaded");
        });
    }

    // ---- settings -----------------------------------------------------------------------

    /** TmdbSearcher's api_key: the user's own key while it is set and switched on, else "" (the proxy adds its key). */
    public static String getTmdbApiKey(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("ui", MODE_PRIVATE);
        return prefs.getBoolean("tmdb_key_enabled", false) ? prefs.getString("tmdb_api_key", "") : "";
    }

    /** A setting's outcome, in the status line and as a toast over the settings panel. */
    public static void settingDone(MainActivity act, String text) {
        setStatus(act, text);
        Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
    }

    /** Settings "Language": uk, ru or en; the main screen is built again in it. */
    public static void changeLanguage(MainActivity act, View view) {
        String[] codes = {"uk", "ru", "en"};
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_language"))
                .setItems(new String[]{"Українська", "Русский", "English"}, (dialog, which) -> {
                    act.getSharedPreferences("ui", MODE_PRIVATE).edit().putString("language", codes[which]).apply();
                    rebuildScreen(act);
                    fetchAnnouncements(act, 1);
                }).show();
    }

    /** The main screen again, in the current language, keeping the query. */
    public static void rebuildScreen(MainActivity act) {
        String query = act.queryInput.getText().toString();
        act.ambientAnimator.cancel();
        act.buildMainScreen();
        act.queryInput.setText(query);
    }

    /** Settings "Own TMDB key". */
    public static void editTmdbKey(MainActivity act, View view) {
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setText(prefs.getString("tmdb_api_key", ""));
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_tmdb_key")).setView(input)
                .setPositiveButton(tr(act, "save"), (dialog, which) -> {
                    prefs.edit().putString("tmdb_api_key", input.getText().toString().trim()).apply();
                    settingDone(act, tr(act, "tmdb_key_saved"));
                })
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Settings "Use own TMDB key": switches it on and off. */
    public static void toggleTmdbKey(MainActivity act, View view) {
        SharedPreferences prefs = act.getSharedPreferences("ui", MODE_PRIVATE);
        boolean on = !prefs.getBoolean("tmdb_key_enabled", false);
        prefs.edit().putBoolean("tmdb_key_enabled", on).apply();
        settingDone(act, tr(act, "settings_tmdb_toggle") + ": " + tr(act, on ? "on" : "off"));
    }

    /** Settings "Clear caches": the app's cache folder, downloaded updates included. */
    public static void clearCaches(MainActivity act, View view) {
        deleteContents(act.getCacheDir());
        settingDone(act, tr(act, "caches_cleared"));
    }

    /** Settings "Reset app", after a confirmation: all preferences, databases and files go, and the screen starts anew. */
    public static void resetApp(MainActivity act, View view) {
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_reset")).setMessage(tr(act, "reset_confirm"))
                .setPositiveButton(tr(act, "reset"), (dialog, which) -> {
                    String[] prefs = new File(act.getApplicationInfo().dataDir, "shared_prefs").list();
                    for (String name : prefs == null ? new String[0] : prefs) {
                        if (name.endsWith(".xml")) act.getSharedPreferences(name.substring(0, name.length() - 4), MODE_PRIVATE).edit().clear().commit();
                    }
                    for (String database : act.databaseList()) act.deleteDatabase(database);
                    deleteContents(act.getFilesDir());
                    deleteContents(act.getCacheDir());
                    rebuildScreen(act);
                    settingDone(act, tr(act, "reset_done"));
                })
                .setNegativeButton(tr(act, "close"), null).show();
    }

    public static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    // ---- licence --------------------------------------------------------------------------

    private static final String LICENSE_ENDPOINT = "https://sampleco.example/tzsearch/license.php";

    /** Settings "Pro code": OK sends the code (ClickDispatcher 4). */
    public static void openProCodeDialog(MainActivity act) {
        EditText input = new EditText(act);
        input.setSingleLine(true);
        input.setHint(tr(act, "pro_code_hint"));
        new AlertDialog.Builder(act).setTitle(tr(act, "settings_pro_code")).setView(input)
                .setPositiveButton(tr(act, "pro_code_activate"), new ClickDispatcher(act, input, 4))
                .setNegativeButton(tr(act, "close"), null).show();
    }

    /** Sends the code off the main thread; only the licence server's acceptance stores the licence and unlocks the widget. */
    public static void onProCodeActivationInput(MainActivity act, EditText input, DialogInterface dialog, int which) {
        String code = input.getText().toString().trim();
        if (code.isEmpty()) return;
        setStatus(act, tr(act, "pro_code_checking"));
        runForStatus(act, "tz-licence", "pro_code_refused", () -> {
            JSONObject licence = requestLicence(act, code);
            act.getSharedPreferences("feature_gate", MODE_PRIVATE).edit()
                    .putString("license_email", licence.getString("licenseEmail"))
                    .putString("license_key", licence.getString("licenseKey"))
                    .putString("license_token", licence.getString("licenseToken")).commit();
            AppWidgetManager widgets = AppWidgetManager.getInstance(act);
            new StefaniaWidget().onUpdate(act, widgets, widgets.getAppWidgetIds(new ComponentName(act, StefaniaWidget.class)));
            return tr(act, "pro_code_accepted");
        });
    }

    /** POSTs the code to the licence server; anything but a 2xx reply with ok:true throws with the server's error. */
    public static JSONObject requestLicence(Context ctx, String code) throws Exception {
        byte[] body = new JSONObject().put("code", code).put("deviceId", TzDiagnosticsUtil.stableDeviceId(ctx))
                .put("appVersion", appVersionName(ctx)).put("appVersionCode", appVersionCode(ctx))
                .toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(LICENSE_ENDPOINT).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            String raw = TzDiagnosticsUtil.readStreamAsString(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject reply = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            if (status < 200 || status >= 300 || !reply.optBoolean("ok", false)) throw new IOException(reply.optString("error", "HTTP " + status));
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    /** Settings "Partner QR": shows or hides the partner's QR image under the button. */
    public static void togglePartnerQr(MainActivity act, View view) {
        ViewGroup panel = (ViewGroup) view.getParent();
        View shown = panel.findViewWithTag("partner_qr");
        if (shown != null) { panel.removeView(shown); return; }
        ImageView qr = new ImageView(act);
        qr.setTag("partner_qr");
        qr.setImageResource(R.drawable.partner_qr);
        qr.setContentDescription(tr(act, "settings_partner_qr"));
        panel.addView(qr, panel.indexOfChild(view) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
