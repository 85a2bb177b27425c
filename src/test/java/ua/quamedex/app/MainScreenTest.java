package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
        button(act.drawer, MainActivity.tr(act, "drawer_settings")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog panel = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertEquals(View.GONE, act.drawer.getVisibility());
    }

    @Test
    public void widgetSubmitPutsTheQueryInTheBox() {
        Intent intent = new Intent(MainActivity.ACTION_WIDGET_SUBMIT).putExtra("query", "Dune");
        MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Dune", act.queryInput.getText().toString());
    }

    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
