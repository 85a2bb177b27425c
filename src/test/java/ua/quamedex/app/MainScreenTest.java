/*
 * Checks the start screen: the query box is shown, the status line reads ready, and the drawer
 * stays hidden until its toggle beside the box opens it. The drawer's Settings button then shows
 * the settings panel and hides the drawer.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startsWithQueryBoxStatusLineAndDrawer() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(act.queryInput.isShown());
        assertEquals(MainActivity.tr(act, "status_ready"), MainActivity.getStatusText(act).getText().toString());
        assertEquals(View.GONE, act.drawer.getVisibility());

        ((Button) ((LinearLayout) act.queryInput.getParent()).getChildAt(0)).performClick();
        assertEquals(View.VISIBLE, act.drawer.getVisibility());
        // The drawer's Settings button opens the settings panel through ViewClickDispatcher 1
        Steps.button(act.drawer, MainActivity.tr(act, "drawer_settings")).performClick();
        // Runs the main looper's posted work so the panel is shown before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertEquals(View.GONE, act.drawer.getVisibility());
    }
}
