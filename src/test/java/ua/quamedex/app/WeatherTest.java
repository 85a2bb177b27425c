/*
 * Checks weather questions typed into the main search box, whose replies come from background
 * "tz-weather" threads and appear as a card in results. Each test first calls Steps.freshServer()
 * and builds a new activity. ask() submits with the keyboard's Search action and waits until
 * progressView is gone; card() flattens the first result's texts, and days() counts its day lines.
 * The tests cover a named city kept as last_city in "tz_weather", day counts from words like
 * tomorrow or week, the device's location and then an IP-based one when no city is named, a city
 * prompt for an unknown city, and a stale reply dropped after a newer request.
 */
package ua.quamedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Weather queries on the main screen (NetworkTask's default kind) against the weather and geo stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    MainActivity act;

    @Before
    public void freshApp() {
        Steps.freshServer();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the query, presses the keyboard's Search and waits for the reply. */
    void ask(String query) throws InterruptedException {
        act.queryInput.setText(query);
        act.queryInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The reply has been handled once progressView is hidden again.
        Steps.waitUntil(() -> act.progressView.getVisibility() == View.GONE);
    }

    String card() { return Steps.texts(act.results.getChildAt(0)); }

    /** The card holds the place, the weather now, then one line a day. */
    int days() { return ((ViewGroup) act.results.getChildAt(0)).getChildCount() - 2; }

    static void joinWeatherThreads() throws InterruptedException {
        // Joins each thread named "tz-weather" that is alive at this moment, so the background
        // work has finished without waiting on the UI.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if ("tz-weather".equals(thread.getName())) thread.join();
    }

    @Test
    public void aNamedCityGivesTodaysWeatherWithItsNameAndIsKeptForTheNextQuery() throws Exception {
        // commit() stores the language before the query; with Ukrainian set, the day lines read
        // "Сьогодні", while the next test, with none set, gets "Today".
        act.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("language", "uk").commit();
        ask("погода в Полтаві");
        assertTrue(card(), card().contains(" Полтава, Україна\nЗараз "));
        // A question with no day word gives one day line, today.
        assertEquals(1, days());
        assertTrue(card(), card().contains("\nСьогодні  "));
        assertEquals("погода в Полтаві", act.statusView.getText().toString());
        assertEquals("Полтава", act.getSharedPreferences("tz_weather", Context.MODE_PRIVATE).getString("last_city", ""));
        // A bare weather word with no city reuses last_city.
        ask("погода");
        assertTrue(card(), card().contains(" Полтава, Україна\n"));
    }

    @Test
    public void tomorrowGivesTwoDaysAndAWeekWordSeven() throws Exception {
        ask("погода в Києві завтра");
        assertTrue(card(), card().contains(" Киев, Украина\n"));
        // The word for tomorrow gives two day lines, today and tomorrow, and a week gives seven.
        assertEquals(2, days());
        assertTrue(card(), card().contains("\nToday  ") && card().contains("\nTomorrow  "));
        ask("weather in Warsaw this week");
        assertTrue(card(), card().contains(" Warsaw, Poland\n"));
        assertEquals(7, days());
    }

    @Test
    public void withoutACityTheDevicesLocationIsUsedElseTheIpLocation() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(49.84);
        fix.setLongitude(24.03);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager location = shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // With coarse location granted, the last known network fix is used; once it is denied, the
        // place falls back to the IP lookup, marked the same way.
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ask("погода");
        assertTrue(card(), card().contains(" Львів, Україна · your location\n"));
        shadowOf(act.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ask("weather");
        assertTrue(card(), card().contains(" Kyiv, Ukraine · your location\n"));
        // A detected place is not kept as the named city.
        assertEquals("", act.getSharedPreferences("tz_weather", Context.MODE_PRIVATE).getString("last_city", ""));
    }

    @Test
    public void anUnknownCityShowsNotFoundAndTheCityPromptTakesTheSpokenCity() throws Exception {
        ask("погода в Атлантиді");
        // The status is the query, a colon and the not-found text, and results holds one view, the
        // city prompt.
        assertEquals("погода в Атлантиді: " + MainActivity.tr(act, "weather_city_not_found"), act.statusView.getText().toString());
        assertEquals(1, act.results.getChildCount());
        // Clicking the prompt starts listening for a city; the spoken city is then looked up and
        // shown, and listening ends.
        act.results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.weatherCityPromptListening);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(VoiceTest.words("Вінниця"));
        Steps.waitUntil(() -> act.progressView.getVisibility() == View.GONE);
        assertTrue(card(), card().contains(" Vinnytsia, Ukraine\n"));
        assertFalse(act.weatherCityPromptListening);
    }

    @Test
    public void aReplyArrivingAfterANewerRequestIsDropped() throws Exception {
        MainActivity.runSearchQuery(act, "погода в Полтаві");
        // After the join, the first reply is posted but not yet handled, because the main looper
        // has not run.
        joinWeatherThreads();
        MainActivity.runSearchQuery(act, "погода в Атлантиді");
        joinWeatherThreads();
        // Both replies are handled here, in order; the first belongs to an older request and is
        // discarded.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the newer request's error and its city prompt: Poltava's report was dropped.
        assertEquals(1, act.results.getChildCount());
        assertEquals("погода в Атлантиді: " + MainActivity.tr(act, "weather_city_not_found"), act.statusView.getText().toString());
    }
}
