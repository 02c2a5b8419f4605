/*
 * Paints a watch face whose main element is the current hour numeral inside a large circle, with
 * the next hour in a second circle, both swung about a pivot that lies off the screen to the
 * right. The Engine reads its look from the default shared preferences. The sizes come from
 * fractions of the display width, the theme colours come from updateDesignElements, and the
 * ambient or interactive colours come from updateWatchHandStyle, which must run after the theme
 * colours are set. A preference listener reruns those three steps in that order. A handler redraws
 * once per second, aligned to the wall clock, but only while the face is visible and interactive;
 * in ambient mode the system time tick drives redraws.
 */
package com.miririo.wear.phase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds nothing but the interactive update rate; every paint, setting and listener lives in the
 * Engine it creates.
 */
public class MyWatchFaceService extends CanvasWatchFaceService {
    /**
     * Update rate in milliseconds for interactive mode. We update once a second since seconds are
     * displayed in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * The framework calls this to get the object that receives all lifecycle, ambient and draw
     * callbacks.
     */
    @Override
    public MyWatchFaceService.Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Owns all drawing state. onCreate sizes and configures the paints, onSurfaceChanged fixes the
     * geometry, and onDraw reads both on every frame.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * Theme colours filled in by updateDesignElements. There backgroundColor and offsetColor
         * may be swapped, while dateColor keeps the background value from before the swap.
         */
        private int highlightColor;
        private int dateColor;
        private int offsetColor;
        private int backgroundColor;
        private int shadowColor;
        private int shadowFrameColor;

        /**
         * Copies of the saved settings made by updateConfiguration, so drawing never reads the
         * preferences directly. The exception is configTime24, which follows the system 12/24-hour
         * setting instead.
         */
        private boolean configAmbientInvert;
        private boolean configCap;
        private boolean configComplication;
        private boolean configComplicationAmbient;
        private boolean configComplicationLoc;
        private String configComplicationOpt;
        private boolean configComplicationStyle;
        private boolean configCornerTime;
        private boolean configFrame;
        private boolean configFrameInvert;
        private boolean configGreenScreen;
        private boolean configHourHand;
        private boolean configInvertCircles;
        private boolean configInvertColors;
        private boolean configNoHands;
        private boolean configSecondCircle;
        private boolean configSecondCircleOffset;
        private boolean configSecondHand;
        private boolean configShadow;
        private boolean configStickySeconds;
        private String configTheme;
        private boolean configTime24;
        private int configVersion;

        /**
         * Numeral shown in the second circle; onDraw recomputes it every frame.
         */
        private int hourPrevText;
        /**
         * Display width in pixels, read once in onCreate; every size fraction is multiplied by it,
         * while positions use the surface size from onSurfaceChanged.
         */
        private int layout_width;
        /**
         * Last ambient state reported; it gates every step of onDraw that is drawn only in
         * interactive mode.
         */
        private boolean mAmbient;
        /**
         * True during the first sixth of a second of each minute, when the seconds sweep is under
         * 1 degree; onDraw then draws a whole ring instead of an arc.
         */
        private boolean secondsZero;

        private Paint cCapPaint;
        private Paint cCircleOne;
        private Paint cCircleTwo;
        private Paint dCirclePaint;
        private Paint dCircleText;
        private Paint frameShadow;
        /**
         * Angle in degrees that onSurfaceChanged uses to place the pivot the hour circles rotate
         * about.
         */
        private float circleA;
        private float circleC;
        /**
         * Current swing of the hour circles about the pivot, set in onDraw.
         */
        private float circleRot;
        /**
         * Float form of circleR, the pivot's x coordinate, passed to Canvas.rotate.
         */
        private float circleRf;
        private float cCapSize;
        private float dCircleSize;
        private float hHandCurve;
        private float hHandHeight;
        private float hHandWidth;
        private float mHandWidth;
        private float mHandHeight;
        private float mHandCurve;
        /**
         * Inset of the seconds ring from the surface edge; it also sets the hand lengths in
         * onCreate.
         */
        private float sCurveOffset;
        private double circleR;
        private float sOverlap;
        private float mSecondHandLength;
        private float shadowSize;
        private float shadowFrameSize;

        /**
         * Keeps the shared calendar on the device's current zone after a zone change; it is
         * registered only while the face is visible.
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        /**
         * Scratch rectangle reused by drawTextCentered so a text draw allocates nothing.
         */
        private final Rect textBounds = new Rect();
        private float mCenterX;
        private float mCenterY;
        /**
         * Set from the device properties; when true, updateWatchHandStyle turns anti-aliasing off
         * for the ambient paints.
         */
        private boolean mLowBitAmbient;
        /**
         * Shared by onDraw, which sets it to the current time each frame, and by the zone
         * receiver, which only changes its zone.
         */
        private Calendar mCalendar;
        private DisplayMetrics displayMetrics;
        private Paint hHandPaint;
        private Paint mHandPaint;
        private Paint hourPrev;
        private Paint hourCur;
        private Paint mSecondPaintCur;
        private Paint mSecondPaintPrev;
        private Paint mSecondPaintCircle;
        private Paint clipPaint;
        private Paint mBackgroundPaint;

        /**
         * Follows the system 12/24-hour setting; the Handler binds to the thread that builds the
         * engine, so onChange runs there.
         */
        private ContentObserver mSystemSettingsObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                configTime24 = DateFormat.is24HourFormat(getApplicationContext());
                postInvalidate();
            }
        };

        /**
         * Guards registerReceiver and unregisterReceiver so the receiver is never registered twice
         * or unregistered while absent.
         */
        private boolean mRegisteredTimeZoneReceiver = false;
        /**
         * Set from the window insets; when the screen is round, the circular frame mask is
         * skipped.
         */
        private boolean mIsRound;
        private int mWidth;
        private int mHeight;
        /**
         * Any preference change rereads every setting, then recolours in the order the colour
         * steps depend on: theme colours first, then the mode colours built from them.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                updateConfiguration();
                updateDesignElements();
                updateWatchHandStyle();
            }
        };

        /**
         * Only the round flag is kept; it decides whether onDraw masks a square screen to a
         * circle.
         */
        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            mIsRound = insets.isRound();
        }

        /**
         * Centres on the ink bounds of the glyphs rather than the font metrics. exactCenterY is
         * usually negative because the bounds are measured from the baseline, so subtracting it
         * moves the baseline down by half the glyph height. As a result, the vertical position can
         * shift slightly between different digits.
         */
        void drawTextCentered(Canvas canvas, Paint paint, String text, float cx, float cy) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // The system clock is hidden because the face draws its own time, and peeking cards
            // are short and translucent.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MyWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
                    .setShowSystemUiTime(false)
                    .build());

            // The width is taken from the display metrics, not the surface, so all stroke, font
            // and hand sizes are fixed before onSurfaceChanged runs.
            displayMetrics = getResources().getDisplayMetrics();
            layout_width = displayMetrics.widthPixels;

            updateConfiguration();
            configTime24 = DateFormat.is24HourFormat(getApplicationContext());

            mBackgroundPaint = new Paint();

            clipPaint = new Paint();
            clipPaint.setStyle(Paint.Style.FILL);

            dCirclePaint = new Paint();
            // getFraction with base 1 and parent base 1 returns the raw resource fraction, so each
            // size is that share of the display width.
            dCircleSize = layout_width * getResources().getFraction(R.fraction.dCircleSize, 1, 1);

            dCircleText = new Paint();
            dCircleText.setTextSize(layout_width * getResources().getFraction(R.fraction.dCircleTextSize, 1, 1));
            dCircleText.setTypeface(Typeface.create("sans-serif-thin", Typeface.ITALIC));

            hHandPaint = new Paint();
            hHandPaint.setStyle(Paint.Style.STROKE);
            hHandPaint.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.hHandStrokeWidth, 1, 1));
            hHandCurve = layout_width * getResources().getFraction(R.fraction.hHandCurve, 1, 1);
            hHandWidth = layout_width * getResources().getFraction(R.fraction.hHandWidth, 1, 1);

            mHandPaint = new Paint();
            mHandPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mHandPaint.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.mHandStrokeWidth, 1, 1));
            mHandCurve = layout_width * getResources().getFraction(R.fraction.mHandCurve, 1, 1);
            mHandWidth = layout_width * getResources().getFraction(R.fraction.mHandWidth, 1, 1);

            cCapPaint = new Paint();
            cCapSize = layout_width * getResources().getFraction(R.fraction.cCapSize, 1, 1);

            cCircleOne = new Paint();

            cCircleTwo = new Paint();

            hourPrev = new Paint();
            hourPrev.setTextSize(layout_width * getResources().getFraction(R.fraction.largeFontSize, 1, 1));
            hourPrev.setTypeface(Typeface.create("sans-serif-thin", Typeface.ITALIC));

            hourCur = new Paint();
            hourCur.setTextSize(layout_width * getResources().getFraction(R.fraction.largeFontSize, 1, 1));
            hourCur.setTypeface(Typeface.create("sans-serif-thin", Typeface.ITALIC));

            mSecondPaintPrev = new Paint();
            mSecondPaintPrev.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.sCurveStrokeWidth, 1, 1));
            mSecondPaintPrev.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaintPrev.setStyle(Paint.Style.STROKE);

            mSecondPaintCur = new Paint();
            mSecondPaintCur.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.sCurveStrokeWidth, 1, 1));
            mSecondPaintCur.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaintCur.setStyle(Paint.Style.STROKE);

            mSecondPaintCircle = new Paint();
            mSecondPaintCircle.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.sCurveStrokeWidth, 1, 1));
            mSecondPaintCircle.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaintCircle.setStyle(Paint.Style.STROKE);

            sCurveOffset = layout_width * getResources().getFraction(R.fraction.sCurveOffset, 1, 1);
            // All four lengths derive from sCurveOffset. With a width of 400 and an offset of 20,
            // the ring radius is (400-20)/2 = 190, the second hand reaches 185 past the centre and
            // 15 behind it, the minute hand is 180 and the hour hand is 190-40+5 = 155.
            sOverlap = (sCurveOffset / 2) + sCurveOffset / 4;
            mSecondHandLength = ((layout_width - sCurveOffset) / 2) - sCurveOffset / 4;
            mHandHeight = ((layout_width - sCurveOffset) / 2) - sCurveOffset / 2;
            hHandHeight = ((layout_width - sCurveOffset) / 2) - sCurveOffset * 2 + sCurveOffset / 4;

            shadowSize = layout_width * getResources().getFraction(R.fraction.shadowSize, 1, 1);
            shadowFrameSize = layout_width * getResources().getFraction(R.fraction.shadowFrameSize, 1, 1);
            frameShadow = new Paint();
            frameShadow.setStyle(Paint.Style.STROKE);
            // Its own colour is 0, fully transparent in ARGB, so only the shadow layer set in
            // updateDesignElements gives the frame outline any look.
            frameShadow.setColor(0);

            // Every paint starts anti-aliased; updateWatchHandStyle turns it off for some of them
            // in low-bit ambient and back on on return.
            hHandPaint.setAntiAlias(true);
            mHandPaint.setAntiAlias(true);
            cCapPaint.setAntiAlias(true);
            mSecondPaintCircle.setAntiAlias(true);
            mSecondPaintCur.setAntiAlias(true);
            mSecondPaintPrev.setAntiAlias(true);
            cCircleOne.setAntiAlias(true);
            clipPaint.setAntiAlias(true);
            cCircleTwo.setAntiAlias(true);
            hourPrev.setAntiAlias(true);
            hourCur.setAntiAlias(true);
            dCirclePaint.setAntiAlias(true);
            dCircleText.setAntiAlias(true);

            // Created here with the default zone; onDraw overwrites its time on every frame.
            mCalendar = Calendar.getInstance();

            // Theme colours must exist before updateWatchHandStyle copies them into the paints, so
            // this order is required.
            updateDesignElements();
            updateWatchHandStyle();

            // Registered only after the initial load, so the version bookkeeping written by
            // updateConfiguration during onCreate runs before this listener is attached.
            registerSharedPrefsListener();
            registerSystemSettingsListener();
        }

        @Override
        public void onDestroy() {
            // Pending ticks are dropped first so the handler cannot invalidate an engine that is
            // being torn down.
            mUpdateTimeHandler.removeMessages(R.id.message_update);
            super.onDestroy();
            unregisterSharedPrefsListener();
            unregisterSystemSettingsListener();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // A missing property defaults to false, which leaves anti-aliasing untouched.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            // While ambient, the per-second handler is stopped, so this system tick is what
            // advances the face.
            super.onTimeTick();
            invalidate();
        }

        private void registerSystemSettingsListener() {
            // Watches only the TIME_12_24 setting itself, since notifyForDescendants is false.
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), false, mSystemSettingsObserver);
        }

        private void unregisterSystemSettingsListener() {
            getContentResolver().unregisterContentObserver(mSystemSettingsObserver);
        }

        private void registerSharedPrefsListener() {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }

        private void unregisterSharedPrefsListener() {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws only on a real change of mode, but the styles and the timer below are
            // refreshed on every call.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                invalidate();
            }
            // Recolours for the new mode, then starts or stops the per-second timer, which runs
            // only when interactive and visible.
            updateWatchHandStyle();
            updateTimer();
        }

        private void updateConfiguration() {
            // With readAgain false, the XML defaults are written only for keys that have not been
            // set before.
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);
            SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            configVersion = prefSettings.getInt("version", 0);
            int currentVersionPre = 2113;
            // Drops the first two characters of the digits: 2113 becomes "13", giving a
            // currentVersion of 13.
            int currentVersion = Integer.parseInt(Integer.toString(currentVersionPre).substring(2));
            // A stored 0 means no version has been saved yet, so 13 is recorded and the settings
            // are left as they are.
            if (configVersion == 0) {
                //first install, store the version
                SharedPreferences.Editor editor = prefSettings.edit();
                editor.putInt("version", currentVersion);
                editor.apply();
            } else {
                if (configVersion == currentVersion) {
                    //same version, nothing
                }

                // Any saved version from 1 to 8 is older than 13 and below 9, so it requests a
                // reset; versions 9 to 12 keep their settings.
                if (currentVersion > configVersion && configVersion < 9) {
                    //old version, reset to defaults
                    SharedPreferences.Editor editor = prefSettings.edit();
                    editor.putBoolean("reset_defaults", true);
                    editor.apply();
                }
            }

            // A reset clears every key, including this flag, and stores only the version. apply
            // updates the in-memory preferences at once, so the reads below fall back to the
            // defaults written in this method, not to the XML defaults.
            boolean configResetDefaults = prefSettings.getBoolean("reset_defaults", false);
            if (configResetDefaults) {
                SharedPreferences.Editor editor = prefSettings.edit();
                editor.clear();
                editor.putInt("version", currentVersion);
                editor.apply();
            }

            // Each read supplies its own fallback, which is used whenever the key is missing.
            configSecondHand = prefSettings.getBoolean("second_hand", false);

            configComplication = prefSettings.getBoolean("complication_toggle", true);
            configComplicationOpt = prefSettings.getString("complication_option", "date");
            configComplicationLoc = prefSettings.getBoolean("complication_location", true);
            configComplicationAmbient = prefSettings.getBoolean("complication_ambient", false);
            configHourHand = prefSettings.getBoolean("hour_hand", false);
            configSecondCircle = prefSettings.getBoolean("second_circle", false);
            configSecondCircleOffset = prefSettings.getBoolean("offset_second_circle", true);
            configTheme = prefSettings.getString("theme", "tint");
            configFrame = prefSettings.getBoolean("frame", true);
            configAmbientInvert = prefSettings.getBoolean("invert_ambient", false);
            configFrameInvert = prefSettings.getBoolean("frame_invert", false);

            configInvertCircles = prefSettings.getBoolean("invert_theme", false);
            configInvertColors = prefSettings.getBoolean("invert_colors", false);
            configStickySeconds = prefSettings.getBoolean("sticky_seconds", false);
            configGreenScreen = prefSettings.getBoolean("green_screen", false);
            configCornerTime = prefSettings.getBoolean("corner_time", false);

            configCap = prefSettings.getBoolean("cap", true);
            configShadow = prefSettings.getBoolean("shadow", true);

            configComplicationStyle = prefSettings.getBoolean("complication_style", true);
            configNoHands = prefSettings.getBoolean("no_hands", true);

            // With hands off, the complication on and the complication style on, the location flag
            // is forced false, so the complication sits right of centre. The saved preference is
            // left unchanged.
            if (configNoHands && configComplicationStyle && configComplication) {
                configComplicationLoc = false;
            }
        }

        private void updateDesignElements() {
            // A theme name not listed leaves the colour fields as they were; on the first call
            // that means 0 for all of them.
            switch (configTheme) {
                case "mono":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_mono);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_mono);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_mono);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_mono);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_mono);
                    dateColor = backgroundColor;
                    break;
                case "blue":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_blue);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_blue);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_blue);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_blue);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_blue);
                    dateColor = backgroundColor;
                    break;
                case "tint":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_tint);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_tint);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_tint);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_tint);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_tint);
                    dateColor = backgroundColor;
                    break;
                case "grey":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_grey);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_grey);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_grey);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_grey);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_grey);
                    dateColor = backgroundColor;
                    break;
                case "mute":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_mute);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_mute);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_mute);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_mute);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_mute);
                    dateColor = backgroundColor;
                    break;
                case "const":
                    backgroundColor = ContextCompat.getColor(getApplicationContext(), R.color.backgroundColor_const);
                    highlightColor = ContextCompat.getColor(getApplicationContext(), R.color.highlightColor_const);
                    offsetColor = ContextCompat.getColor(getApplicationContext(), R.color.offsetColor_const);
                    shadowColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowColor_const);
                    shadowFrameColor = ContextCompat.getColor(getApplicationContext(), R.color.shadowFrameColor_const);
                    dateColor = backgroundColor;
                    break;
            }

            // Restores the hour hand's stroke style on every recolour.
            hHandPaint.setStyle(Paint.Style.STROKE);

            // dateColor has already been copied from the background, so the swap changes the arcs,
            // circles and numerals but not the complication text.
            if (configInvertColors) {
                int colorSwap = offsetColor;
                offsetColor = backgroundColor;
                backgroundColor = colorSwap;
            }

            // The second-circle shadow depends on the second-circle setting as well as the shadow
            // setting; with shadows off, every shadow is cleared.
            if (configShadow) {
                mHandPaint.setShadowLayer(shadowSize, 0, 0, shadowColor);
                hHandPaint.setShadowLayer(shadowSize, 0, 0, shadowColor);
                cCapPaint.setShadowLayer(shadowSize, 0, 0, shadowColor);
                frameShadow.setShadowLayer(shadowFrameSize, 0, 0, shadowFrameColor);
                if (configSecondCircle) {
                    mSecondPaintCircle.setShadowLayer(shadowSize, 0, 0, shadowColor);
                } else {
                    mSecondPaintCircle.clearShadowLayer();
                }
            } else {
                mHandPaint.clearShadowLayer();
                hHandPaint.clearShadowLayer();
                cCapPaint.clearShadowLayer();
                frameShadow.clearShadowLayer();
                mSecondPaintCircle.clearShadowLayer();
            }


            // The seconds arc is drawn twice in onDraw: with the offset colour over the hour
            // circle and with the background colour over the next-hour circle.
            mSecondPaintPrev.setColor(backgroundColor);
            mSecondPaintCur.setColor(offsetColor);
            mSecondPaintCircle.setColor(highlightColor);
            hHandPaint.setColor(highlightColor);
            mHandPaint.setColor(highlightColor);
            cCapPaint.setColor(highlightColor);

        }

        /**
         * Sets the colours that depend on the mode. In ambient only black and white are used;
         * interactive mode uses the theme colours from updateDesignElements.
         */
        private void updateWatchHandStyle() {
            if (mAmbient) {
                clipPaint.setColor(Color.BLACK);
                mBackgroundPaint.setColor(Color.BLACK);
                hourCur.setColor(Color.WHITE);
                hourPrev.setColor(Color.WHITE);

                // The complication is recoloured only if it is shown in ambient; otherwise onDraw
                // skips it there.
                if (configComplicationAmbient) {
                    if (!configAmbientInvert) {
                        dCircleText.setColor(Color.BLACK);
                        dCirclePaint.setColor(Color.WHITE);
                    } else {
                        dCircleText.setColor(Color.WHITE);
                        dCirclePaint.setColor(Color.BLACK);
                    }
                    if (configShadow) {
                        dCirclePaint.clearShadowLayer();
                    }
                }

                // One circle is filled and the other outlined, unless the ambient-invert setting
                // is on. With that setting, the numeral in the white circle turns black instead.
                if (configInvertCircles) {
                    cCircleTwo.setColor(Color.BLACK);
                    cCircleOne.setColor(Color.WHITE);
                    if (configAmbientInvert) {
                        hourCur.setColor(Color.BLACK);
                    } else {
                        cCircleOne.setStyle(Paint.Style.STROKE);
                        cCircleOne.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.sCurveStrokeWidth, 1, 1));
                    }
                } else {
                    cCircleTwo.setColor(Color.WHITE);
                    cCircleOne.setColor(Color.BLACK);
                    if (configAmbientInvert) {
                        hourPrev.setColor(Color.BLACK);
                    } else {
                        cCircleTwo.setStyle(Paint.Style.STROKE);
                        cCircleTwo.setStrokeWidth(layout_width * getResources().getFraction(R.fraction.sCurveStrokeWidth, 1, 1));
                    }
                }

                // Low-bit screens get hard edges; the interactive branch below turns the same
                // paints back on.
                if (mLowBitAmbient) {
                    cCircleOne.setAntiAlias(false);
                    cCircleTwo.setAntiAlias(false);
                    hourPrev.setAntiAlias(false);
                    hourCur.setAntiAlias(false);
                    if (configComplicationAmbient) {
                        dCirclePaint.setAntiAlias(false);
                        dCircleText.setAntiAlias(false);
                    }
                }
            } else {
                // This colour fills the area outside the circular frame on square screens.
                if (configFrameInvert) {
                    clipPaint.setColor(offsetColor);
                } else {
                    clipPaint.setColor(backgroundColor);
                }
                // Undoes the stroke style that ambient mode may have set on whichever circle is
                // drawn as a filled disc.
                if (configInvertCircles) {
                    cCircleOne.setStyle(Paint.Style.FILL);
                } else {
                    cCircleTwo.setStyle(Paint.Style.FILL);
                }
                cCircleOne.setColor(backgroundColor);
                cCircleTwo.setColor(offsetColor);
                hourPrev.setColor(backgroundColor);
                hourCur.setColor(offsetColor);

                // With the complication style on, the disc uses the highlight colour with the
                // unswapped background as text; otherwise it blends into the background.
                if (configComplicationStyle) {
                    dCirclePaint.setColor(highlightColor);
                    dCircleText.setColor(dateColor);
                } else {
                    dCirclePaint.setColor(backgroundColor);
                    dCircleText.setColor(offsetColor);
                }


                if (mLowBitAmbient) {
                    cCircleOne.setAntiAlias(true);
                    cCircleTwo.setAntiAlias(true);
                    hourPrev.setAntiAlias(true);
                    hourCur.setAntiAlias(true);
                    if (configComplicationAmbient) {
                        dCirclePaint.setAntiAlias(true);
                        dCircleText.setAntiAlias(true);
                    }
                }
                // The full-screen background takes the colour of whichever circle is not drawn as
                // a disc.
                if (configInvertCircles) {
                    mBackgroundPaint.setColor(offsetColor);
                } else {
                    mBackgroundPaint.setColor(backgroundColor);
                }

                // The complication shadow is set here, not in updateDesignElements, because
                // ambient mode may have cleared it.
                if (configShadow && configComplicationStyle) {
                    dCirclePaint.setShadowLayer(shadowSize, 0, 0, shadowColor);
                } else {
                    dCirclePaint.clearShadowLayer();
                }
            }
        }

        /**
         * When the location flag is true, the complication is centred horizontally; otherwise it
         * sits halfway between the centre and the right edge, for example 300 on a 400-pixel
         * surface.
         */
        private float complicationLocationX() {
            if (configComplicationLoc) {
                return mCenterX;
            }
            return mCenterX + mCenterX / 2;

        }

        /**
         * Pairs with complicationLocationX: true puts it below centre (300 of 400), false keeps it
         * on the centre line.
         */
        private float complicationLocationY() {
            if (configComplicationLoc) {
                return mCenterY + mCenterY / 2;
            }
            return mCenterY;

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            /*
             * Find the coordinates of the center point on the screen.
             * Ignore the window insets so that, on round watches with a "chin", the watch
             * face is centered on the entire screen, not just the usable portion.
             */
            mWidth = width;
            mHeight = height;
            // The centre is taken from the full surface, so the face stays centred on screens with
            // a flat edge.
            mCenterX = mWidth / 2f;
            mCenterY = mHeight / 2f;

            circleC = mWidth / 2f;
            circleA = 15f;
            // The pivot x is half the width divided by sin 15 degrees, plus half the width. For a
            // width of 400 that is 200/0.2588 + 200, about 973, far to the right of the surface,
            // at y = 200.
            circleR = circleC / Math.sin(circleA * Math.PI / (180.0));
            circleR += circleC;
            circleRf = (float) circleR;
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // Draws in a fixed order so later layers cover earlier ones: background, the rotated
            // hour circles and arcs, complication, edge dots, hands, seconds ring, cap, frame
            // shadow, frame mask and corner clock.
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);

            // Six degrees per second, with milliseconds for a smooth sweep; 12.5 s gives 75
            // degrees. Sticky seconds pins it to 0.
            float secondsRotation = (mCalendar.get(Calendar.SECOND) + mCalendar.get(Calendar.MILLISECOND) / 1000f) * 6f;
            // sticky seconds
            if (configStickySeconds) {
                secondsRotation = 0f;
            }

            // Whole minutes only, so the minute hand jumps once per minute.
            float minutesRotation = mCalendar.get(Calendar.MINUTE) * 6f;

            // Half a degree per minute moves the hour hand through its 30-degree hour step: at
            // 3:30 this gives 90 + 15 = 105 degrees.
            float hourHandOffset = mCalendar.get(Calendar.MINUTE) / 2f;
            float hoursRotation = (mCalendar.get(Calendar.HOUR) * 30) + hourHandOffset;

            // Fills the whole canvas each frame, erasing the previous one.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mBackgroundPaint);

            // The hour circles swing 30 degrees about the pivot over an hour; at 30 min 0 s that
            // is 15 degrees.
            circleRot = (mCalendar.get(Calendar.MINUTE) / 60f + mCalendar.get(Calendar.SECOND) / (60f * 60f)) * 30f;
            canvas.save();
            // The pivot is far to the right at mid-height, so this turn mostly moves the circle up
            // or down rather than spinning it in place.
            canvas.rotate(circleRot, circleRf, circleC);

            // Draw outer circle if inverseCircles
            if (configInvertCircles) {
                // In inverted mode this circle, the first in the stack, carries the hour.
                canvas.drawCircle(mCenterX, mCenterY, mCenterX, cCircleOne);
            }

            // This one path is drawn twice, before and after the 30-degree turn below, so the
            // second draw lands over the next-hour circle.
            Path secondCircleOffset = new Path();
            secondsZero = false;
            // Below 1 degree a sweep is too short to see, so a full ring marks the top of the
            // minute.
            if (secondsRotation < 1) {
                secondsZero = true;
            }

            // Draw current segment 2nd hand arc if !ambient
            if (!mAmbient && configSecondCircleOffset && !secondsZero) {
                // For a square surface this oval is inset by half of sCurveOffset on each side, so
                // its radius is (width - offset)/2.
                float left = mCenterX - ((mWidth - sCurveOffset) / 2);
                float top = mCenterY - ((mHeight - sCurveOffset) / 2);
                float right = mWidth - sCurveOffset / 2;
                float bottom = mHeight - sCurveOffset / 2;
                RectF oval = new RectF(left, top, right, bottom);
                // 270 degrees is the 12 o'clock position on an Android canvas, and a positive
                // sweep runs clockwise, so the arc grows from the top as the seconds pass.
                secondCircleOffset.arcTo(oval, 270, secondsRotation);
                canvas.drawPath(secondCircleOffset, mSecondPaintCur);
            }

            // First seconds offset circle segment if !ambient
            if (!mAmbient && configSecondCircleOffset && secondsZero) {
                secondCircleOffset.addCircle(mCenterX, mCenterY, (mWidth - sCurveOffset) / 2, Path.Direction.CW);
                canvas.drawPath(secondCircleOffset, mSecondPaintCur);
            }

            // All circles draw text
            if (configTime24) {
                // HOUR_OF_DAY runs from 0 to 23 and is shown without padding.
                drawTextCentered(canvas, hourCur, Integer.toString(Math.round(mCalendar.get(Calendar.HOUR_OF_DAY))), mCenterX, mCenterY);
            } else {
                // Calendar.HOUR runs 0–11; a 12-hour face reads its 0 as 12.
                drawTextCentered(canvas, hourCur, Integer.toString(Math.round((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1)), mCenterX, mCenterY);
            }

            // 1st circle segment
            canvas.rotate(-(360f / 12f), circleRf, circleC);

            // Draw center circle if !inverseCircles
            if (!configInvertCircles) {
                // Drawn after the 30-degree turn about the far pivot, so the next-hour circle sits
                // in the position one hour step further along.
                canvas.drawCircle(mCenterX, mCenterY, mCenterX, cCircleTwo);
            }

            // Shows the following hour, wrapping 23 to 0 in 24-hour mode and 12 to 1 in 12-hour
            // mode.
            if (configTime24) {
                hourPrevText = Math.round(mCalendar.get(Calendar.HOUR_OF_DAY)) + 1;
                if (hourPrevText == 24) {
                    hourPrevText = 0;
                }
            } else {
                hourPrevText = Math.round((mCalendar.get(Calendar.HOUR) + 11) % 12 + 1) + 1;
                if (hourPrevText == 13) {
                    hourPrevText = 1;
                }
            }
            drawTextCentered(canvas, hourPrev, Integer.toString(hourPrevText), mCenterX, mCenterY);

            // Draw previous segment 2nd hand arc if !ambient
            if (!mAmbient && configSecondCircleOffset && !secondsZero) {
                // The same path, now in the turned frame, drawn in the background colour over the
                // next-hour circle.
                canvas.drawPath(secondCircleOffset, mSecondPaintPrev);
            }

            // First seconds offset circle segment if !ambient
            if (!mAmbient && configSecondCircleOffset && secondsZero) {
                canvas.drawPath(secondCircleOffset, mSecondPaintPrev);
            }

            // Restore center point
            canvas.restore();

            // Covers everything drawn so far; the items drawn after it still appear on top.
            if (configGreenScreen) {
                Paint GreenScreen = new Paint();
                GreenScreen.setColor(Color.GREEN);
                canvas.drawRect(0f - mCenterX, 0f - mCenterX, mWidth * 2, mWidth * 2, GreenScreen);
            }

            // Draw complication
            if (configComplication && (!mAmbient || (mAmbient && configComplicationAmbient))) {
                // Drawn in interactive mode, and in ambient mode only if the complication-ambient
                // setting allows it.
                canvas.drawCircle(complicationLocationX(), complicationLocationY(), dCircleSize, dCirclePaint);
                // Any option other than these two draws the disc with no text.
                switch (configComplicationOpt) {
                    case "date":
                        drawTextCentered(canvas, dCircleText, Integer.toString(Math.round(mCalendar.get(Calendar.DAY_OF_MONTH))), complicationLocationX(), complicationLocationY());
                        break;
                    case "min":
                        drawTextCentered(canvas, dCircleText, Integer.toString(Math.round(mCalendar.get(Calendar.MINUTE))), complicationLocationX(), complicationLocationY());
                        break;
                }
            }

            // Draw edge dots when hands are off
            if (!mAmbient && configNoHands) {
                // The five dots step 5 degrees each about the far pivot, not the centre. In
                // inverted mode they sit on the bottom edge and step the other way.
                canvas.save();
                if (!configInvertCircles) {
                    for (int i = 0; i < 5; i++) {
                        canvas.rotate(-5f, circleRf, circleC);
                        canvas.drawCircle(mCenterX, 0, cCapSize / 2, cCapPaint);
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        canvas.rotate(5f, circleRf, circleC);
                        canvas.drawCircle(mCenterX, mWidth, cCapSize / 2, cCapPaint);
                    }
                }
                canvas.restore();
            }

            // Every hand rotation accumulates inside this single save, so each turn is given
            // relative to the previous one.
            canvas.save();

            //Draw hands if !ambient and hourHand
            if (!mAmbient && configHourHand) {
                // Both hands are drawn from the centre upward, then the canvas is rotated into
                // place.
                canvas.rotate(hoursRotation, mCenterX, mCenterY);
                // The top edge uses mCenterX, so the hand length is correct only when the surface
                // is square.
                canvas.drawRoundRect(mCenterX - hHandWidth, mCenterX - hHandHeight, mCenterX + hHandWidth, mCenterY, hHandCurve, hHandCurve, hHandPaint);
                // The canvas is already turned by the hour angle, so adding the difference leaves
                // the total at the minute angle.
                canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
                canvas.drawRoundRect(mCenterX - mHandWidth, mCenterX - mHandHeight, mCenterX + mHandWidth, mCenterY, mHandCurve, mHandCurve, mHandPaint);
            }

            // Draw second hand if !ambient
            if (!mAmbient && configSecondHand) {
                // With the hour and minute hands drawn, the canvas is already at the minute angle;
                // otherwise it is unturned.
                if (configHourHand) {
                    canvas.rotate(secondsRotation - minutesRotation, mCenterX, mCenterY);
                } else {
                    canvas.rotate(secondsRotation, mCenterX, mCenterY);
                }
                // The line runs from sOverlap behind the centre to mSecondHandLength in front of
                // it.
                canvas.drawLine(mCenterX, mCenterY + sOverlap, mCenterX, mCenterY - mSecondHandLength, mHandPaint);
            }
            // Undoes all the hand rotations so the following layers are drawn upright.
            canvas.restore();

            // Draw full 2nd circle
            if (!mAmbient && configSecondCircle && !secondsZero) {
                // Drawn over the hands and not rotated with the hour circles, so it stays fixed on
                // the screen.
                Path secondCircle = new Path();
                float left = mCenterX - ((mWidth - sCurveOffset) / 2);
                float top = mCenterY - ((mHeight - sCurveOffset) / 2);
                float right = mWidth - sCurveOffset / 2;
                float bottom = mHeight - sCurveOffset / 2;
                RectF oval = new RectF(left, top, right, bottom);
                secondCircle.arcTo(oval, 270, secondsRotation);
                canvas.drawPath(secondCircle, mSecondPaintCircle);
            }

            // First full 2nd circle offset segment if !ambient
            if (!mAmbient && configSecondCircle && secondsZero) {
                // A full ring for the top of the minute, matching the secondsZero case above.
                Path secondCircle = new Path();
                secondCircle.addCircle(mCenterX, mCenterY, (mWidth - sCurveOffset) / 2, Path.Direction.CW);
                canvas.drawPath(secondCircle, mSecondPaintCircle);
            }

            // Draw center cap
            if (!mAmbient && (configHourHand || configSecondHand) && configCap) {
                // The cap shows only when at least one hand is drawn.
                canvas.drawCircle(mCenterX, mCenterY, cCapSize, cCapPaint);
            }

            // Draw frame shadow
            if (configShadow && configFrame) {
                // A transparent stroke on the frame's circle that exists to cast the frame shadow.
                Path shadow = new Path();
                shadow.addCircle(mCenterX, mCenterY, mCenterX, Path.Direction.CW);
                canvas.drawPath(shadow, frameShadow);
            }

            // Draw circular frame
            if (configFrame && !mIsRound) {
                // Masks the corners of a square screen so the face looks round.
                Path frame = new Path();

                // The fill and the punched hole must be composited in a separate layer, or DST_OUT
                // would erase the face beneath as well.
                canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), clipPaint);
                frame.addCircle(mCenterX, mCenterY, mCenterX, Path.Direction.CW);
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), clipPaint);
                // DST_OUT removes the layer's pixels wherever the circle is drawn, leaving colour
                // only outside it.
                clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawPath(frame, clipPaint);
                // clipPaint is reused on later frames, so its transfer mode must be reset here.
                clipPaint.setXfermode(null);

                canvas.restore();
            }

            // corner clock
            if (configCornerTime) {
                // A fixed-size black text in the lower left. It uses the 0 to 11 hour and unpadded
                // fields, so 9:05:07 shows as 9:5:7.
                Paint cornerTime = new Paint();
                cornerTime.setColor(Color.BLACK);
                cornerTime.setTextSize(40f);
                cornerTime.setAntiAlias(true);

                String vh = Integer.toString(Math.round(mCalendar.get(Calendar.HOUR)));
                String vm = Integer.toString(Math.round(mCalendar.get(Calendar.MINUTE)));
                String vs = Integer.toString(Math.round(mCalendar.get(Calendar.SECOND)));

                // The baseline uses the width as the bottom edge, which matches the height only on
                // square surfaces.
                canvas.drawText(vh + ":" + vm + ":" + vs, 20f, mWidth - 20, cornerTime);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The receiver runs only while visible; the zone is refreshed on becoming visible
            // because changes made while hidden were not heard.
            super.onVisibilityChanged(visible);

            if (visible) {
                // The zone refresh must follow registration so that no change can fall between the
                // two steps.
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Uses the service context, so it must be paired with unregisterReceiver before the engine
         * goes away.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MyWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MyWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Each tick redraws and then schedules the next one while the timer should run. A message
         * that arrives after the face stops only redraws once more.
         */
        private final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case R.id.message_update:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Waits until the next whole second: at 12.250 s the delay is 1000 -
                            // 250 = 750 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(R.id.message_update, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Clears any pending tick first, so repeated calls never start a second chain of messages.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(R.id.message_update);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(R.id.message_update);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer should
         * only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            // Reads the framework's own state rather than mAmbient, so it is current even during
            // onAmbientModeChanged.
            return isVisible() && !isInAmbientMode();
        }
    }
}
