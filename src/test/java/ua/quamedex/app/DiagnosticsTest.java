/*
 * Drives the diagnostics panel opened from the drawer: the JSON report it shows, uploading that
 * report, and sharing it through a send chooser. The upload runs in the background and reports
 * only through the status line, so the tests wait on that line. What the server received, or a
 * forced failure, goes through StandIns control calls on ROUTE.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Route key used with StandIns.control to read the uploaded report or to make uploads fail.
     */
    static final String ROUTE = "brightwave.example/tzsearch/diagnostics.php";

    @Before
    public void cleanStandIn() {
        Steps.freshServer();
    }

    /**
     * The dialog's view is a ScrollView whose first child is the TextView holding the report text;
     * these casts break if that layout changes.
     */
    static String reportText(AlertDialog dialog) {
        ScrollView scroll = (ScrollView) shadowOf(dialog).getView();
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    /** Clicks Upload and waits for the background upload to post its outcome to the status line. */
    static String upload(MainActivity act, AlertDialog dialog) throws InterruptedException {
        Steps.click(dialog, DialogInterface.BUTTON_POSITIVE);
        return Steps.awaitStatus(act, MainActivity.tr(act, "diagnostics_uploading"));
    }

    @Test
    public void drawerButtonShowsTheReportWithDeviceAndProfile() throws Exception {
        // A Realtek box: the profile's recommendation follows the detected chipset.
        ShadowBuild.setManufacturer("Realtek");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = Steps.drawer(act, "drawer_diagnostics");
        assertTrue(dialog.isShowing());
        JSONObject report = new JSONObject(reportText(dialog));
        assertEquals("Realtek", report.getJSONObject("device").getString("manufacturer"));
        JSONObject profile = report.getJSONObject("profile");
        // Both the chipset and its recommendation come from the profile matched to the
        // manufacturer set above.
        assertEquals("Realtek/GX1", profile.getString("chipset"));
        assertEquals("Use Realtek/GX1 remote voice fix and Google recognizer.", profile.getString("recommendation"));
    }

    @Test
    public void uploadSendsTheReportToTheServerAndSaysSo() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String status = upload(act, Steps.drawer(act, "drawer_diagnostics"));
        assertEquals(MainActivity.tr(act, "diagnostics_uploaded"), status);
        JSONObject received = new JSONObject(StandIns.control("last?route=" + ROUTE));
        assertEquals(act.getPackageName(), received.getJSONObject("app").getString("package"));
        // Only the presence of these two sections is checked, not their contents.
        assertTrue(received.has("deviceIdentity") && received.has("diagnosis"));
    }

    @Test
    public void uploadRefusedByTheServerShowsTheFailure() throws Exception {
        // The route fails before the activity starts, so the status shows the failure text
        // followed by ": HTTP 503".
        StandIns.control("fail?route=" + ROUTE + "&status=503");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String status = upload(act, Steps.drawer(act, "drawer_diagnostics"));
        assertEquals(MainActivity.tr(act, "diagnostics_upload_failed") + ": HTTP 503", status);
    }

    @Test
    public void shareStartsASendChooserWithTheReport() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = Steps.drawer(act, "drawer_diagnostics");
        // The neutral button is Share; it starts a chooser that wraps an ACTION_SEND intent.
        Steps.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must equal the report shown in the dialog, character for character.
        assertEquals(reportText(dialog), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
