package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    static final String ROUTE = "brightwave.example/tzsearch/diagnostics.php";

    @Before
    public void cleanStandIn() {
        StandIns.ensureServer();
        StandIns.control("reset");
    }

    /** Opens the diagnostics dialog the way a user does: menu, then the drawer's Diagnostics button. */
    static AlertDialog openDiagnostics(MainActivity act) {
        MainScreenTest.button(act.getWindow().getDecorView(), MainActivity.tr(act, "menu")).performClick();
        MainScreenTest.button(act.drawer, MainActivity.tr(act, "drawer_diagnostics")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons deliver their click through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String reportText(AlertDialog dialog) {
        ScrollView scroll = (ScrollView) shadowOf(dialog).getView();
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    /** Clicks Upload and waits for the background upload to post its outcome to the status line. */
    static String upload(MainActivity act, AlertDialog dialog) throws InterruptedException {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        String uploading = MainActivity.tr(act, "diagnostics_uploading");
        for (int i = 0; i < 300 && uploading.contentEquals(MainActivity.getStatusText(act).getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return MainActivity.getStatusText(act).getText().toString();
    }

    @Test
    public void drawerButtonShowsTheReportWithDeviceAndProfile() throws Exception {
        // A Realtek box: the profile's recommendation follows the detected chipset.
        ShadowBuild.setManufacturer("Realtek");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openDiagnostics(act);
        assertTrue(dialog.isShowing());
        JSONObject report = new JSONObject(reportText(dialog));
        assertEquals("Realtek", report.getJSONObject("device").getString("manufacturer"));
        JSONObject profile = report.getJSONObject("profile");
        assertEquals("Realtek/GX1", profile.getString("chipset"));
        assertEquals("Use Realtek/GX1 remote voice fix and Google recognizer.", profile.getString("recommendation"));
    }

    @Test
    public void uploadSendsTheReportToTheServerAndSaysSo() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String status = upload(act, openDiagnostics(act));
        assertEquals(MainActivity.tr(act, "diagnostics_uploaded"), status);
        JSONObject received = new JSONObject(StandIns.control("last?route=" + ROUTE));
        assertEquals(act.getPackageName(), received.getJSONObject("app").getString("package"));
        assertTrue(received.has("deviceIdentity") && received.has("diagnosis"));
    }

    @Test
    public void uploadRefusedByTheServerShowsTheFailure() throws Exception {
        StandIns.control("fail?route=" + ROUTE + "&status=503");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String status = upload(act, openDiagnostics(act));
        assertEquals(MainActivity.tr(act, "diagnostics_upload_failed") + ": HTTP 503", status);
    }

    @Test
    public void shareStartsASendChooserWithTheReport() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openDiagnostics(act);
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(reportText(dialog), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
