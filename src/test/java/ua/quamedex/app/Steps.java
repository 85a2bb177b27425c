package ua.quamedex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import ua.quamedex.app.search2.ServerSession;
import ua.quamedex.app.search2.TzDiagnosticsUtil;

/** What the tests do over and over: a clean stand-in server, the screen's buttons and texts, waiting for background work. */
public final class Steps {
    private Steps() {}

    /**
     * The stand-in server running and reset, and the process-wide auth caches of a fresh app start
     * (the keystore is fresh from DeviceApplication).
     */
    static void freshServer() {
        StandIns.ensureServer();
        StandIns.control("reset");
        TzDiagnosticsUtil.keyMaterial = null;
        TzDiagnosticsUtil.cachedKeyId = "";
        ServerSession.backoff.blockedUntil = 0L;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The button showing {@code text} under root, or null. */
    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Menu, then the drawer's button {@code key}, as a user does; returns the dialog on top afterwards. */
    static AlertDialog drawer(MainActivity act, String key) {
        button(act.getWindow().getDecorView(), MainActivity.tr(act, "menu")).performClick();
        button(act.drawer, MainActivity.tr(act, key)).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Dialog buttons deliver their click through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Lets background work post to the main looper until done holds; fails after 30 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
        }
    }

    static String status(MainActivity act) { return MainActivity.getStatusText(act).getText().toString(); }

    /** Waits while background work keeps the status line at {@code busy}; returns the status it ends with. */
    static String awaitStatus(MainActivity act, String busy) throws InterruptedException {
        waitUntil(() -> !busy.equals(status(act)));
        return status(act);
    }

    /** The texts under view, one a line. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
