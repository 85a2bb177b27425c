/*
 * Checks the home-screen widget and its search screen with and without the licence values in the
 * "feature_gate" preferences. Without them, the widget's search, voice and query views get no
 * click listeners, and WidgetSearchActivity finishes during setup without assigning its input.
 * With them, all three views get listeners, a blank query is ignored, and a typed query is trimmed
 * and handed to MainActivity as ACTION_WIDGET_SUBMIT, which puts it into its search box.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** The licence state as pro-code activation would store it; only this test's own call sets it. */
    static void storeLicence(Context ctx) {
        // commit() writes at once, so the widget built next sees the licence.
        ctx.getSharedPreferences("feature_gate", Context.MODE_PRIVATE).edit()
                .putString("license_email", "viewer@example.com").putString("license_key", "K-1").putString("license_token", "T-1").commit();
    }

    static View widget(Context ctx) {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(ctx));
        // Creates one widget for this provider and layout and returns the view inflated for it.
        int id = manager.createWidgets(StefaniaWidget.class, R.layout.stefania_widget, 1)[0];
        return manager.getViewFor(id);
    }

    @Test
    public void withoutLicenceTheWidgetBindsNothingAndItsSearchCloses() {
        Context ctx = RuntimeEnvironment.getApplication();
        View view = widget(ctx);
        for (int id : new int[]{R.id.widget_search, R.id.widget_voice, R.id.widget_query}) {
            assertFalse(view.findViewById(id).hasOnClickListeners());
        }
        WidgetSearchActivity search = Robolectric.buildActivity(WidgetSearchActivity.class).setup().get();
        // The screen is already finishing after setup, and queryInput was never assigned.
        assertTrue(search.isFinishing());
        assertNull(search.queryInput);
    }

    @Test
    public void withLicenceTheWidgetSearchHandsTheQueryToTheMainScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        storeLicence(ctx);
        View view = widget(ctx);
        for (int id : new int[]{R.id.widget_search, R.id.widget_voice, R.id.widget_query}) {
            assertTrue(view.findViewById(id).hasOnClickListeners());
        }
        WidgetSearchActivity search = Robolectric.buildActivity(WidgetSearchActivity.class).setup().get();
        // A blank query neither finishes the screen nor starts anything.
        search.queryInput.setText("  ");
        search.queryInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivity());

        search.queryInput.setText("Інтерстеллар ");
        search.queryInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(search.isFinishing());
        Intent sent = shadowOf(search).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_WIDGET_SUBMIT, sent.getAction());
        // The trailing space is trimmed off.
        assertEquals("Інтерстеллар", sent.getStringExtra("query"));
        // Read with true as the default, so false shows that the AI extra is set and off.
        assertFalse(sent.getBooleanExtra(MainActivity.EXTRA_WIDGET_AI, true));
        // Using the sent intent as the launch intent, MainActivity takes the query into its box.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, sent).setup().get();
        assertEquals("Інтерстеллар", main.queryInput.getText().toString());
    }
}
