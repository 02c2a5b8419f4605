/*
 * Drives the face through WatchFaceHost onto a surface that records each frame's pixels and drawn
 * strings, then checks them against the settings written to the default shared preferences. Time
 * moves in two steps. at() sets Robolectric's clock, and then the main looper is run. The face's
 * frames and ticks are posted to that looper, so nothing is drawn until idle, nextSecond or
 * framesIn runs it. Every test starts in UTC with 24-hour time at the fixed moment, and colours
 * are compared as exact ints from the app's colour resources.
 */
package com.miririo.wear.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The jobs of the watch face, driven as the watch's system drives it (see WatchFaceHost), on a
 * 400 px face in UTC on 5 December 2026. At 15:00:30 the current hour's circle fills the screen,
 * its seconds arc runs down the right half, and the next hour's circle is off the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp", instrumentedPackages = "com.miririo.wear.phase")
public class MyWatchFaceServiceTest {
    /**
     * Kept so tearDown can put back the JVM-wide default zone, which setUp and the time-zone test
     * replace and which would otherwise leak into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default store, the same one the settings screen saves to. Robolectric gives each test a
     * fresh application, so every test begins with no stored settings, as on a first install.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** The text of the last frame, in the order drawn: current hour, next hour, complication, corner clock. */
    private final List<String> texts = new ArrayList<>();
    /**
     * Counts lockCanvas calls, one per frame drawn. Tests read it before and after a step to count
     * the frames that step produced.
     */
    private int frames;
    /**
     * Each frame gets a new Canvas over the same bitmap, so pixel reads show the newest frame
     * painted over the last one. The drawText override refills texts with that frame's strings in
     * drawing order.
     */
    private final WatchFaceHost.BitmapSurface surface = new WatchFaceHost.BitmapSurface() {
        @Override
        public Canvas lockCanvas() {
            frames++;
            texts.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }
    };
    /**
     * Replaced by each start call; start itself never destroys the engine it replaces.
     */
    private CanvasWatchFaceService.Engine engine;

    @Before
    public void setUp() {
        // UTC makes the instants given to at() read the same on the face, so 15:00:30 shows hour
        // 15.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        at("15:00:30");
        // 24-hour display is the baseline every test expects unless it writes 12 itself.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sets Robolectric's wall clock to the given UTC time on the fixed day, and fractions such as
     * 15:00:30.250 parse too. It draws nothing: the face sees the new time only when the looper
     * next runs a frame.
     */
    private static void at(String time) {
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-05T" + time + "Z").toEpochMilli());
    }

    /**
     * Picks the editor method by the value's type: Boolean for check boxes, String for lists,
     * Integer for the stored version. Any other type fails the String cast. apply updates the
     * in-memory values at once, so the next frame reads them.
     */
    private void set(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    private void start(boolean round) {
        engine = WatchFaceHost.start(surface, round);
    }

    private void start() {
        start(true);
    }

    /** Runs the main looper to the next tick of the face. */
    private void nextSecond() {
        // Moves Robolectric's clock on by one second while running every task that falls due, so
        // the time set with at() ends one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void idle() {
        // Runs only tasks already due and leaves the clock where it is. That is enough for frames
        // posted by invalidate and for delivered broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int pixel(int x, int y) {
        // An ARGB int from the last frame, so an expected colour must match exactly, alpha
        // included.
        return surface.bitmap.getPixel(x, y);
    }

    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

    @Test
    public void interactiveFaceShowsTheHourAndSlidesTheNextOneIn() {
        // start idles the looper, so its first frame is already drawn here.
        start();
        assertEquals("15", texts.get(0));
        assertEquals("16", texts.get(1));
        // Below centre shows the background of the current hour's circle, which fills the screen
        // at this time.
        assertEquals(color(R.color.backgroundColor_tint), pixel(200, 300));

        // By half past, the next hour's circle is expected to have moved in over the point below
        // centre, in the offset colour.
        at("15:30:00");
        nextSecond();
        assertEquals(color(R.color.offsetColor_tint), pixel(200, 300));
    }

    @Test
    public void followsTheSystemTwelveOrTwentyFourHourSetting() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        start();
        assertEquals("3", texts.get(0));

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // No time passes in idle, so the redraw showing 15 has to come from the face reacting to
        // the system setting itself, not from a tick.
        idle();
        assertEquals("15", texts.get(0));
    }

    @Test
    public void nextHourWrapsInBothModes() {
        at("23:30:00");
        start();
        assertEquals("23", texts.get(0));
        // In 24-hour mode the hour after 23 wraps to 0.
        assertEquals("0", texts.get(1));

        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        idle();
        // In 12-hour mode 23 shows as 11 and the next hour as 12, not 0.
        assertEquals("11", texts.get(0));
        assertEquals("12", texts.get(1));

        // A full instant is given because this moment falls on the following day. In 12-hour mode
        // 12 is followed by 1, never 0 or 13.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-06T12:30:00Z").toEpochMilli());
        nextSecond();
        assertEquals("12", texts.get(0));
        assertEquals("1", texts.get(1));
    }

    @Test
    public void themeAndInversionsTakeTheirColours() {
        set("theme", "blue");
        start();
        // The top-left corner shows the theme's background. Inverting the theme swaps it to the
        // offset colour, and inverting colours as well swaps it back, so the two settings cancel.
        assertEquals(color(R.color.backgroundColor_blue), pixel(10, 10));

        set("invert_theme", true);
        nextSecond();
        assertEquals(color(R.color.offsetColor_blue), pixel(10, 10));

        set("invert_colors", true);
        nextSecond();
        assertEquals(color(R.color.backgroundColor_blue), pixel(10, 10));
    }

    @Test
    public void liveThemeChangesShowOnTheNextFrameAndTheSwapStartsAfresh() {
        start();
        String[] themes = {"mono", "blue", "tint", "grey", "mute", "const"};
        int[] backgrounds = {R.color.backgroundColor_mono, R.color.backgroundColor_blue, R.color.backgroundColor_tint,
                R.color.backgroundColor_grey, R.color.backgroundColor_mute, R.color.backgroundColor_const};
        int[] highlights = {R.color.highlightColor_mono, R.color.highlightColor_blue, R.color.highlightColor_tint,
                R.color.highlightColor_grey, R.color.highlightColor_mute, R.color.highlightColor_const};
        // Each theme is written while the face runs, and the next frame must show its background
        // at the corner and its highlight right of centre, where the date complication sits by
        // default. The theme name is the assertion message, so a failure names its theme.
        for (int i = 0; i < themes.length; i++) {
            set("theme", themes[i]);
            nextSecond();
            assertEquals(themes[i], color(backgrounds[i]), pixel(10, 10));
            assertEquals(themes[i], color(highlights[i]), pixel(300, 200));
        }

        // An unknown theme keeps the colours it had; with a known one, a swap is made once,
        // whatever changes next.
        set("theme", "none");
        nextSecond();
        // Still the highlight of const, the last known theme.
        assertEquals(color(R.color.highlightColor_const), pixel(300, 200));
        set("theme", "const");
        set("invert_colors", true);
        nextSecond();
        set("cap", false);
        nextSecond();
        assertEquals(color(R.color.offsetColor_const), pixel(10, 10));
    }

    @Test
    public void secondsArcsAndCircles() {
        set("shadow", false);
        start();
        // At 30 seconds the arc covers the right edge but not the left one.
        assertEquals(color(R.color.offsetColor_tint), pixel(390, 200));
        assertEquals(color(R.color.backgroundColor_tint), pixel(10, 200));

        at("15:00:59");
        nextSecond();
        // Near the end of the minute the arc has reached the left edge as well.
        assertEquals(color(R.color.offsetColor_tint), pixel(10, 200));

        set("sticky_seconds", true);
        at("15:01:29");
        nextSecond();
        // With sticky seconds the left edge stays covered at half past the next minute; without
        // the setting it was bare at 30 seconds.
        assertEquals(color(R.color.offsetColor_tint), pixel(10, 200));

        set("sticky_seconds", false);
        set("second_circle", true);
        nextSecond();
        // The second circle shows in the highlight at the right edge, and the left edge is
        // background again.
        assertEquals(color(R.color.highlightColor_tint), pixel(390, 200));
        assertEquals(color(R.color.backgroundColor_tint), pixel(10, 200));
    }

    @Test
    public void handsCapAndEdgeDots() {
        set("hour_hand", true);
        set("second_hand", true);
        start();
        int highlight = color(R.color.highlightColor_tint);
        // With both hands on and the default cap and edge dots, all five points are expected in
        // the highlight.
        assertEquals(highlight, pixel(177, 137));
        assertEquals(highlight, pixel(200, 100));
        assertEquals(highlight, pixel(250, 192));
        assertEquals(highlight, pixel(200, 200));
        assertEquals(highlight, pixel(200, 300));

        set("no_hands", false);
        set("hour_hand", false);
        set("second_hand", false);
        nextSecond();
        // Three of those points lose the highlight once the hands are off and no_hands is false;
        // the other two are not checked again.
        assertNotEquals(highlight, pixel(177, 137));
        assertNotEquals(highlight, pixel(200, 100));
        assertNotEquals(highlight, pixel(200, 200));
    }

    @Test
    public void complicationShowsTheDateOrTheMinute() {
        start();
        // The third text is the complication, by default the day of the month.
        assertEquals("5", texts.get(2));
        assertEquals(color(R.color.highlightColor_tint), pixel(300, 200));

        set("complication_option", "min");
        nextSecond();
        // The minute option shows 0 at 15:00:31.
        assertEquals("0", texts.get(2));

        set("complication_toggle", false);
        nextSecond();
        // Only the two hour numbers remain, since the corner clock is off by default too.
        assertEquals(2, texts.size());
    }

    @Test
    public void complicationLocationFollowsItsSettingUnlessNoHandsForcesItRight() {
        start();
        int highlight = color(R.color.highlightColor_tint);
        set("no_hands", false);
        nextSecond();
        // With no_hands false and the default location, the complication is expected below centre
        // and not to its right.
        assertEquals(highlight, pixel(200, 300));
        assertNotEquals(highlight, pixel(300, 200));

        set("complication_location", false);
        nextSecond();
        assertEquals(highlight, pixel(300, 200));

        set("complication_location", true);
        set("no_hands", true);
        nextSecond();
        // no_hands true puts it right of centre even though complication_location asks for below.
        assertEquals(highlight, pixel(300, 200));
        assertNotEquals(highlight, pixel(200, 300));
    }

    @Test
    public void frameMasksSquareScreensAndShadowsDarken() {
        set("frame_invert", true);
        start(false);
        // On a square screen the frame fills the corner with the offset colour, and the shadow
        // keeps the left edge off the plain background.
        assertEquals(color(R.color.offsetColor_tint), pixel(10, 10));
        assertNotEquals(color(R.color.backgroundColor_tint), pixel(2, 200));

        set("shadow", false);
        nextSecond();
        // Without the shadow the left edge is the plain background.
        assertEquals(color(R.color.backgroundColor_tint), pixel(2, 200));

        // A new engine on a round screen, with the same stored settings, leaves the corner as
        // background.
        start(true);
        assertEquals(color(R.color.backgroundColor_tint), pixel(10, 10));
    }

    @Test
    public void cornerClockAndGreenScreen() {
        set("corner_time", true);
        set("green_screen", true);
        start();
        // The corner clock is drawn last, without leading zeros and in 12-hour form, even though
        // the system is set to 24.
        assertEquals("3:0:30", texts.get(texts.size() - 1));
        assertEquals(Color.GREEN, pixel(60, 200));
    }

    @Test
    public void ambientIsBlackAndWhiteAndLowBitDropsAntiAliasing() {
        set("shadow", false);
        start();
        // The ambient frame is drawn only once the looper runs. The sampled corner and edge go
        // black, but antialiasing still leaves other shades.
        engine.onAmbientModeChanged(true);
        idle();
        assertEquals(Color.BLACK, pixel(10, 10));
        assertEquals(Color.BLACK, pixel(390, 200));
        assertFalse(onlyBlackAndWhite(surface.bitmap));

        Bundle lowBit = new Bundle();
        lowBit.putBoolean(CanvasWatchFaceService.Engine.PROPERTY_LOW_BIT_AMBIENT, true);
        // Low-bit ambient is reported here and ambient entered again.
        engine.onPropertiesChanged(lowBit);
        engine.onAmbientModeChanged(true);
        int before = frames;
        // One time tick must give exactly one frame, and in low-bit mode that frame holds nothing
        // but pure black and white.
        engine.onTimeTick();
        idle();
        assertEquals(before + 1, frames);
        assertTrue(onlyBlackAndWhite(surface.bitmap));

        assertEquals(Color.BLACK, pixel(303, 395));
        // Ambient is left and entered again around the change, and invert_ambient turns the
        // sampled point near the bottom from black to white.
        engine.onAmbientModeChanged(false);
        set("invert_ambient", true);
        engine.onAmbientModeChanged(true);
        idle();
        assertEquals(Color.WHITE, pixel(303, 395));
    }

    /**
     * Checks all 160000 pixels of the 400 px face; one antialiased grey, or any alpha below full,
     * fails it.
     */
    private static boolean onlyBlackAndWhite(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel != Color.BLACK && pixel != Color.WHITE) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void firstInstallStoresVersionThirteenAndBelowNineResetsOnceToTheSameDefaults() {
        // A first start on an empty store writes version 13 and enough defaults to make 22
        // entries.
        start();
        assertEquals(13, prefs.getInt("version", 0));
        assertEquals(22, prefs.getAll().size());
        // Copied because later frames draw into the same surface bitmap.
        Bitmap installed = surface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        engine.onDestroy();

        set("version", 8);
        set("theme", "blue");
        // A stored version of 8 makes this start clear the stored settings, theme included, and
        // store the defaults and version 13 again. Its frame matches the first install pixel for
        // pixel.
        start();
        assertEquals(13, prefs.getInt("version", 0));
        assertFalse(prefs.contains("theme"));
        assertTrue(installed.sameAs(surface.bitmap));

        set("theme", "blue");
        // With version 13 stored, a restart keeps the chosen theme.
        start();
        assertEquals("blue", prefs.getString("theme", null));

        set("version", 9);
        // Version 9 is not reset either, so only versions below 9 are.
        start();
        assertEquals("blue", prefs.getString("theme", null));
    }

    @Test
    public void ticksOnEachWholeSecondOnlyWhileVisibleAndInteractive() {
        at("15:00:30.250");
        start();
        // The clock starts at 30.250 s, so the next whole second is 750 ms away. A 760 ms window
        // holds one frame, and the two seconds after it hold two.
        assertEquals(1, framesIn(Duration.ofMillis(760)));
        assertEquals(2, framesIn(Duration.ofSeconds(2)));

        engine.onAmbientModeChanged(true);
        idle();
        // Ambient stops the per-second ticks.
        assertEquals(0, framesIn(Duration.ofSeconds(3)));

        engine.onAmbientModeChanged(false);
        engine.onVisibilityChanged(false);
        idle();
        // So does being hidden, even when no longer ambient.
        assertEquals(0, framesIn(Duration.ofSeconds(3)));

        engine.onVisibilityChanged(true);
        // Destroying stops the ticks even right after the face was made visible again.
        engine.onDestroy();
        idle();
        assertEquals(0, framesIn(Duration.ofSeconds(3)));
    }

    private int framesIn(Duration duration) {
        // Counts the frames drawn while the looper moves the clock on by the duration and runs
        // every task that falls due.
        int before = frames;
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return frames - before;
    }

    @Test
    public void timeZoneChangeMovesTheFaceToTheNewZoneWhileVisible() {
        start();
        // Changing the default zone alone is not enough: the next frame still shows 15.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        nextSecond();
        assertEquals("15", texts.get(0));

        // Only the time-zone broadcast makes the face take the new zone, where 15:00 UTC is 16:00.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals("16", texts.get(0));
    }

    @Test
    public void settingsScreenShowsTheStoredSettingsAndItsChangesReachTheFace() throws Exception {
        set("second_hand", true);
        start();
        PreferenceActivity screen = (PreferenceActivity) WatchFaceHost.openSettings();
        for (String key : prefs.getAll().keySet()) {
            if (!key.equals("version")) {
                // Every stored key except version must show its stored value on the screen.
                // valueShown needs a preference for each key it is given.
                assertEquals(key, prefs.getAll().get(key), valueShown(screen, key));
            }
        }

        ListView list = screen.getListView();
        // The first row opens the theme list; picking its second entry is expected to store blue.
        list.performItemClick(null, 0, 0);
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(themes).clickOnItem(1);
        themes.dismiss(); // what the dialog posts to itself after the click
        // The third row is clicked too, and then the blue highlight is expected above centre.
        list.performItemClick(null, 2, 2);
        nextSecond();
        assertEquals("blue", prefs.getString("theme", null));
        assertEquals(color(R.color.backgroundColor_blue), pixel(10, 10));
        assertEquals(color(R.color.highlightColor_blue), pixel(200, 100));
    }

    private static Object valueShown(PreferenceActivity screen, String key) {
        // A check box gives a Boolean; every other preference is taken to be a list with a String
        // value, matching the types set stores.
        Object preference = screen.findPreference(key);
        if (preference instanceof CheckBoxPreference) {
            return ((CheckBoxPreference) preference).isChecked();
        }
        return ((ListPreference) preference).getValue();
    }
}
