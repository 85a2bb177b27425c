/*
 * Walks the in-app update flow under Robolectric: the drawer's update check, the offer, the update
 * dialog and the install through PackageInstaller, then the install-status intents the app
 * receives back. The helpers chain as checkForUpdates, openUpdate and install. Each clicks as a
 * user would and waits while the status line still shows its busy text. The StandIns server's
 * update endpoint is tuned per test through _update/set and restored with reset. cleanStandIn
 * resets it, and the auth caches, before every test.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Before
    public void cleanStandIn() {
        // Resets the server's update settings and the auth caches, so one test's _update/set
        // changes do not reach the next test.
        Steps.freshServer();
    }

    /** Menu, then the drawer's "Check for updates", as a user does; returns the status it ends with. */
    static String checkForUpdates(MainActivity act) throws InterruptedException {
        Steps.drawer(act, "drawer_updates");
        // Returns the first status other than the checking text, which is either none or a line
        // starting with the available text.
        return Steps.awaitStatus(act, MainActivity.tr(act, "update_checking"));
    }

    /** Check, then Details on the offer: the update dialog. */
    static AlertDialog openUpdate(MainActivity act) throws InterruptedException {
        // Fails unless an update is offered. The offer's positive button opens the update dialog
        // that is returned next.
        assertTrue(checkForUpdates(act).startsWith(MainActivity.tr(act, "update_available")));
        Steps.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String install(MainActivity act, AlertDialog update) throws InterruptedException {
        Steps.click(update, DialogInterface.BUTTON_POSITIVE);
        // Waits past the downloading text. The outcome is then a checksum mismatch or installing.
        return Steps.awaitStatus(act, MainActivity.tr(act, "update_downloading"));
    }

    static PackageInstaller installer() {
        // Robolectric's installer keeps the sessions the app creates, so the tests can count them.
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    @Test
    public void anOlderServerVersionOffersNothingAndANewerOneOpensTheDialogWithItsNotes() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With versionCode 244 the server offers nothing, while the reset default of 246 is
        // offered.
        StandIns.get("https://sampleco.example/_update/set?versionCode=244");
        Dialog before = ShadowDialog.getLatestDialog();
        assertEquals(MainActivity.tr(act, "update_none"), checkForUpdates(act));
        // No dialog opens when there is no update.
        assertSame(before, ShadowDialog.getLatestDialog());

        StandIns.control("reset");
        AlertDialog update = openUpdate(act);
        assertTrue(update.isShowing());
        String text = shadowOf(update).getMessage().toString();
        // The message opens with the version name, the code in brackets and the APK size, followed
        // by the release notes.
        assertTrue(text, text.startsWith("2.1.34-tvquick (246), 93 B"));
        assertTrue(text, text.contains("• Weather for any city by voice or text\n• Faster update check"));
    }

    @Test
    public void aChecksumMismatchOrNoLinkRefusesTheInstallAndAMatchCommitsTheSession() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A checksum that differs from the download's refuses the install. No session is created
        // and the downloaded APK is deleted.
        StandIns.get("https://sampleco.example/_update/set?sha256=" + "0".repeat(64));
        assertEquals(MainActivity.tr(act, "update_checksum_mismatch"), install(act, openUpdate(act)));
        assertTrue(installer().getAllSessions().isEmpty());
        assertFalse(new File(act.getCacheDir(), "updates/sampleco-tv-search-update.apk").exists());

        // With an empty apkUrl nothing is downloaded, and the status switches to the no-APK text
        // right after the click, with no wait.
        StandIns.get("https://sampleco.example/_update/set?apkUrl=");
        Steps.click(openUpdate(act), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainActivity.tr(act, "update_no_apk"), MainActivity.getStatusText(act).getText().toString());

        // The server writes the checksum in lower case, sha256Hex in upper case.
        StandIns.control("reset");
        // After reset the checksums match despite the case difference, and the install reaches the
        // installing text with exactly one session.
        assertEquals(MainActivity.tr(act, "update_installing"), install(act, openUpdate(act)));
        assertEquals(1, installer().getAllSessions().size());
        // Committing the session led to an ACTION_INSTALL_STATUS intent being started on the
        // application.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_INSTALL_STATUS, status.getAction());
    }

    @Test
    public void theInstallStatusStartsTheConfirmationOrReportsTheOutcome() {
        // The controller is kept so the status intents can be delivered through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = controller.get();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // For STATUS_PENDING_USER_ACTION the app starts the intent carried in EXTRA_INTENT and
        // shows the confirm text.
        controller.newIntent(new Intent(MainActivity.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertEquals(MainActivity.tr(act, "update_confirm"), MainActivity.getStatusText(act).getText().toString());

        // On failure the status shows the failed text, a colon and EXTRA_STATUS_MESSAGE.
        controller.newIntent(new Intent(MainActivity.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"));
        assertEquals(MainActivity.tr(act, "update_failed") + ": signatures differ", MainActivity.getStatusText(act).getText().toString());
        // STATUS_SUCCESS carries no message and shows only the installed text.
        controller.newIntent(new Intent(MainActivity.ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals(MainActivity.tr(act, "update_installed"), MainActivity.getStatusText(act).getText().toString());
    }
}
