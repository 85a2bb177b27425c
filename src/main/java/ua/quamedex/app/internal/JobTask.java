/*
 * Runs a History channel job off the main thread. It publishes the saved search history as preview
 * programs of the app's home-screen channel, then tells the job service the work is done. The
 * channel id is kept in the "history" preferences so later runs reuse the same channel. Each run
 * replaces that channel's programs wholesale instead of editing them.
 */
package ua.quamedex.app.internal;

import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.PreviewPrograms;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.quamedex.app.HistoryChannelJobService;
import ua.quamedex.app.MainActivity;

/** HistoryChannelJobService's work on BackgroundExecutors.executor, by kind. */
public final class JobTask implements Runnable {
    public final HistoryChannelJobService service;
    public final JobParameters params;
    public final int kind;

    public JobTask(HistoryChannelJobService service, JobParameters params, int kind) {
        this.service = service;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                publishHistoryChannel();
                // Passing false tells the system the work is finished and the job needs no
                // rescheduling.
                service.jobFinished(params, false);
                return;
        }
    }

    /**
     * Kind 0: History's entries become the preview programs of the app's channel on the TV's home
     * screen (made once, and again when the user removed it), each with its poster from
     * HistoryArtworkProvider (the fallback PNG when it has none) and an intent that runs its search again.
     */
    public void publishHistoryChannel() {
        ContentResolver resolver = service.getContentResolver();
        SharedPreferences prefs = service.getSharedPreferences("history", Context.MODE_PRIVATE);
        // -1 marks that no channel has been made yet; channelExists treats any negative id as
        // absent.
        long channelId = prefs.getLong("channel_id", -1L);
        // This is also true when a stored id's channel row is gone, for example after the user
        // removed it. A new channel is then inserted, and its id replaces the stored one.
        if (!channelExists(resolver, channelId)) {
            ContentValues channel = new ContentValues();
            channel.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
            channel.put(TvContract.Channels.COLUMN_DISPLAY_NAME, MainActivity.tr(service, "drawer_history"));
            channel.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, new Intent(service, MainActivity.class).toUri(Intent.URI_INTENT_SCHEME));
            channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel));
            prefs.edit().putLong("channel_id", channelId).apply();
            TvContract.requestChannelBrowsable(service, channelId);
        }
        // Deleting all programs first turns the insert loop into a full replacement. Entries
        // dropped from History disappear, and no entry shows twice.
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        JSONArray entries = MainActivity.loadHistory(service);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String id = entry.optString("id");
            JSONObject hit = entry.optJSONArray("hits").optJSONObject(0);
            ContentValues program = new ContentValues();
            program.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            program.put(PreviewPrograms.COLUMN_TYPE, PreviewPrograms.TYPE_CLIP);
            program.put(PreviewPrograms.COLUMN_TITLE, entry.optString("query"));
            program.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, hit.optString("title") + " · " + hit.optString("app"));
            // The poster URI names the entry id when a stored poster file exists, else
            // "fallback.png". HistoryArtworkStore.fileOf rejects that name as an entry id.
            program.put(PreviewPrograms.COLUMN_POSTER_ART_URI, "content://" + service.getPackageName() + ".history-artwork/"
                    + (HistoryArtworkStore.hasArtwork(service, id) ? id : "fallback.png"));
            program.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, PreviewPrograms.ASPECT_RATIO_2_3);
            program.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            // Opening the program relaunches MainActivity with the widget-submit action and the
            // entry's query, which runs that search again.
            program.put(PreviewPrograms.COLUMN_INTENT_URI, new Intent(service, MainActivity.class).setAction(MainActivity.ACTION_WIDGET_SUBMIT)
                    .putExtra("query", entry.optString("query")).toUri(Intent.URI_INTENT_SCHEME));
            // Weights count down from the entry count, so the first entry weighs most. With 3
            // entries the weights are 3, 2 and 1.
            program.put(PreviewPrograms.COLUMN_WEIGHT, entries.length() - i);
            resolver.insert(PreviewPrograms.CONTENT_URI, program);
        }
    }

    public static boolean channelExists(ContentResolver resolver, long channelId) {
        if (channelId < 0) return false;
        // The channel still exists only if the id's row is found; a null cursor counts as absent.
        try (Cursor rows = resolver.query(TvContract.buildChannelUri(channelId), new String[] {TvContract.Channels._ID}, null, null, null)) {
            return rows != null && rows.moveToFirst();
        }
    }
}
