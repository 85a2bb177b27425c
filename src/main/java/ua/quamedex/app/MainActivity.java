package ua.quamedex.app;

import android.Manifest;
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
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

import ua.quamedex.app.internal.EditorActionHandler;
import ua.quamedex.app.search2.ActivityAnimationListener;
import ua.quamedex.app.search2.ActivityTask2;
import ua.quamedex.app.search2.DialogClickHandler;
import ua.quamedex.app.search2.LocalMediaItem;
import ua.quamedex.app.search2.MediaLibraryScanner;
import ua.quamedex.app.search2.ProgressDialog;
import ua.quamedex.app.search2.SearchResult;
import ua.quamedex.app.search2.SourceConfig;
import ua.quamedex.app.search2.SourceType;
import ua.quamedex.app.search2.StorageType;
import ua.quamedex.app.search2.TzDiagnosticsUtil;
import ua.quamedex.app.search2.ViewClickDispatcher;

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

    public static void runSearchQuery(MainActivity act, String query) { setStatus(act, query); searchLibrary(act, query); } // J2 placeholder

    // ---- J6 AI assistant -------------------------------------------------------------------

    public static void sendAiPrompt(MainActivity act, String prompt) { setStatus(act, prompt); } // J6 placeholder

    // ---- J9 voice input ----------------------------------------------------------------------

    public static void startVoiceInput(MainActivity act) { pending(act, "J9"); }

    public static void openVoiceSettings(MainActivity act, View view) { pending(act, "J10"); }

    public static void handleVoiceModeSwitchClick(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    public static void voiceModeSwitchChosen(MainActivity act, String mode, DialogInterface dialog, int which) { pending(act, "J9"); }

    // ---- J12-J15 media library ----------------------------------------------------------------

    public static final int REQUEST_STORAGE = 13;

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
    public static void changeMediaFolder(MainActivity act, View view) { openStorageSettings(act, view); }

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
    public static void openStorageSettings(MainActivity act, View view) {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (act.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            act.requestPermissions(new String[]{permission}, REQUEST_STORAGE);
            return;
        }
        indexStorage(act);
    }

    /** Whatever the answer, storage is indexed: without the permission it finds what it may read. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) indexStorage(this);
    }

    public static void indexStorage(MainActivity act) {
        new Thread(new ActivityTask2(act, showIndexing(act, tr(act, "settings_storage")), 0), "tz-storage-index").start();
    }

    /** ActivityTask2 0, on its own thread: indexes device storage. */
    public static void onStorageIndexProgress(MainActivity act, ProgressDialog dlg) {
        finishIndexing(act, dlg, () -> new MediaLibraryScanner(act).scanStorage());
    }

    /** Samba source: address, user, password, domain; Browse lists the server's shares, Save indexes the share. */
    public static void editSambaPassword(MainActivity act, View view) {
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
                .setPositiveButton(tr(act, "samba_save"), (dialog, which) -> handleTextFields(act, address, user, password, domain))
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
                List<String> shares = MediaLibraryScanner.listSmbHosts(url, name, secret, workgroup);
                act.handler.post(() -> {
                    if (shares.isEmpty()) { setStatus(act, tr(act, "samba_no_shares")); return; }
                    new AlertDialog.Builder(act).setTitle(tr(act, "samba_browse")).setItems(shares.toArray(new String[0]),
                            (dialog, which) -> browseSambaFolder(address, shares.get(which), dialog, which)).show();
                });
            } catch (Exception e) {
                act.handler.post(() -> setStatus(act, tr(act, "samba_browse_failed") + ": " + e.getMessage()));
            }
        }, "tz-samba-browse").start();
    }

    /** ClickDispatcher 1: the chosen share goes into the address field. */
    public static void browseSambaFolder(EditText target, String path, DialogInterface dialog, int which) {
        target.setText(path);
    }

    /** ActivityRunnable 0: the Samba source of the four fields is indexed and, when it can be read, saved. */
    public static void handleTextFields(MainActivity act, EditText address, EditText user, EditText password, EditText domain) {
        SourceConfig source = new SourceConfig(null, StorageType.SAMBA, null, address.getText().toString(),
                user.getText().toString(), password.getText().toString(), domain.getText().toString(), 0L, 0);
        ProgressDialog dlg = showIndexing(act, tr(act, "settings_samba"));
        new Thread(() -> finishIndexing(act, dlg, () -> new MediaLibraryScanner(act).scanSource(source)), "tz-samba-index").start();
    }

    /** Scan: re-indexes every saved source, one after another. */
    public static void scan(MainActivity act, View view) {
        MediaLibraryScanner scanner = new MediaLibraryScanner(act);
        List<SourceConfig> sources = scanner.loadSources();
        if (sources.isEmpty()) { setStatus(act, tr(act, "library_empty")); return; }
        ProgressDialog dlg = showIndexing(act, tr(act, "settings_scan"));
        new Thread(() -> finishIndexing(act, dlg, () -> {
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
    public static void changeMediaServer(MainActivity act, View view) {
        new Thread(new ActivityTask2(act, showIndexing(act, tr(act, "settings_media_server")), 1), "tz-dlna-index").start();
    }

    /** ActivityTask2 1, on its own thread: SSDP discovery, then each server's videos. */
    public static void handleDlnaProgressiveIndexResult(MainActivity act, ProgressDialog dlg) {
        finishIndexing(act, dlg, () -> new MediaLibraryScanner(act).scanNetwork());
    }

    /** The indexing dialog, shown and ticking. */
    public static ProgressDialog showIndexing(MainActivity act, String title) {
        ProgressDialog dlg = new ProgressDialog(act, title, tr(act, "local_media_indexing"));
        setStatus(act, tr(act, "local_media_indexing"));
        dlg.dialog.show();
        dlg.tick();
        return dlg;
    }

    /** Runs an indexing job on this background thread; the count, or the reason it failed, goes to the dialog and the status line. */
    public static void finishIndexing(MainActivity act, ProgressDialog dlg, Callable<Integer> job) {
        try {
            int count = job.call();
            act.handler.post(() -> {
                dlg.complete(tr(act, "local_media_indexing"));
                setStatus(act, String.format(tr(act, "library_indexed"), count));
            });
        } catch (Exception e) {
            act.handler.post(() -> {
                String text = tr(act, "library_index_failed") + ": " + e.getMessage();
                dlg.showError(text);
                setStatus(act, text);
            });
        }
    }

    // ---- J16 history ------------------------------------------------------------------------

    public static void changeRecents(MainActivity act, View view) { pending(act, "J16"); }

    public static void showHistory(MainActivity act, View view) { pending(act, "J16"); }

    // ---- J17 app update ---------------------------------------------------------------------

    public static void checkForUpdates(MainActivity act, View view) { pending(act, "J17"); }

    public static void openUpdateDialog(MainActivity act, View view) { pending(act, "J17"); }

    public static void refreshAppVersion(MainActivity act, View view) { pending(act, "J17"); }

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
