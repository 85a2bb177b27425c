package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    @Before
    public void publish() {
        Steps.freshServer();
        // Publication is switched on before any activity exists, so the first start-up fetch
        // already finds both announcements.
        StandIns.get("https://sampleco.example/_announcements/publish?on=1");
    }

    @After
    public void takeBack() {
        StandIns.control("reset");
    }

    /** Starts the app and waits for its start-up fetch (NetworkTask 2) to hand the list over. */
    static MainActivity start() throws InterruptedException {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is filled after setup returns, so a non-empty list shows the fetch has been
        // handed over.
        Steps.waitUntil(() -> !act.announcements.isEmpty());
        return act;
    }

    @Test
    public void announcementsShowAtStartUpOnceAndNotAgainAfterDismissal() throws Exception {
        MainActivity act = start();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Weather by voice", shadowOf(first).getTitle().toString());
        // The positive button opens the announcement's page as a VIEW intent.
        Steps.click(first, DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://sampleco.example/tzsearch/news/weather.html", opened.getDataString());

        // Closing one marks it seen and brings the next; this one has no page to open.
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home media library", shadowOf(second).getTitle().toString());
        assertEquals(View.GONE, second.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        Steps.click(second, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(second.isShowing());
        // The latest dialog is still the second one, so no further announcement was shown after
        // it.
        assertSame(second, ShadowDialog.getLatestDialog());

        // A language change fetches them again in that language and only keeps them.
        AlertDialog languages = SettingsTest.setting(act, "settings_language");
        shadowOf(languages).clickOnItem(0);
        Steps.waitUntil(() -> "Погода голосом".equals(act.announcements.get(0).title));
        assertEquals("Погода голосом", act.announcements.get(0).title);
        // The language refetch replaced the list with translated titles but raised no dialog.
        assertSame(languages, ShadowDialog.getLatestDialog());

        // The next start fetches them again and shows none.
        assertEquals(2, start().announcements.size());
        assertSame(languages, ShadowDialog.getLatestDialog());
    }
}
