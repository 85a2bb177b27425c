package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import ua.quamedex.app.search2.AiAdvisorHelper;
import ua.quamedex.app.search2.ProviderAnnouncementCallback;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    @Before
    public void cleanStandIn() {
        StandIns.ensureServer();
        StandIns.control("reset");
    }

    /** What NetworkTask kind 2 does at start-up: fetch, then hand the list to the callback's kind. */
    static void fetch(MainActivity act, int kind) throws Exception {
        ArrayList items = AiAdvisorHelper.fetchAnnouncements(act, MainActivity.appVersionName(act), MainActivity.requestLanguage(act));
        ProviderAnnouncementCallback callback = new ProviderAnnouncementCallback(act, kind);
        if (callback.kind == 0) MainActivity.showAnnouncements((MainActivity) callback.activity, items);
        else MainActivity.refreshAnnouncements((MainActivity) callback.activity, items);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void announcementsShowOnceAndNotAgainAfterDismissal() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A refresh only keeps the list; showing it opens the first one.
        fetch(act, 1);
        assertEquals(2, act.announcements.size());
        assertNull(ShadowDialog.getLatestDialog());
        fetch(act, 0);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Weather by voice", shadowOf(first).getTitle().toString());
        DiagnosticsTest.click(first, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://sampleco.example/tzsearch/news/weather.html", opened.getDataString());

        // Closing one marks it seen and brings the next; this one has no page to open.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home media library", shadowOf(second).getTitle().toString());
        assertEquals(View.GONE, second.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        DiagnosticsTest.click(second, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(second.isShowing());
        assertSame(second, ShadowDialog.getLatestDialog());

        // The next start fetches them again and shows none.
        fetch(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
