/*
 * Plays the watch's system. start creates the service and engine, makes the engine's calls in a
 * system's order, then idles the main looper so the first frame is drawn. BitmapSurface gives each
 * frame a canvas over one 400 px bitmap, which tests read and run saves as PNG. openSettings finds
 * the configuration activity as the watch does, through the action named in the service's manifest
 * meta-data. All drawing runs on the main looper, so nothing appears until that looper is run.
 */
package com.miririo.wear.phase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Runs the watch face as a watch's system does, and writes what it draws to PNG files:
 * {@code mvn -q test -Dtest=WatchFaceHost}, with {@code -Dface.round=false} for a square screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h400dp")
public class WatchFaceHost {
    /**
     * Matches the w400dp-h400dp qualifiers, so surface, bitmap and bounds agree.
     */
    static final int SIZE = 400;

    /** A surface whose canvas draws into a bitmap. */
    static class BitmapSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * One bitmap for the surface's whole life; each lockCanvas wraps it in a new canvas, so a
         * frame paints over the last one.
         */
        final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, SIZE, SIZE);
        }
    }

    /** Creates the service and its engine, and brings the engine up visible on the surface. */
    static CanvasWatchFaceService.Engine start(SurfaceHolder surface, boolean round) {
        // The surface goes to onCreate first, since frames are drawn through it. The empty bundle
        // reports no low-bit ambient, and visibility comes last.
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(MyWatchFaceService.class).onCreateEngine();
        engine.onCreate(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        // Runs the frame posted during start-up.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** Starts the configuration screen as the watch's picker does, by the action that the service names. */
    static Activity openSettings() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), MyWatchFaceService.class);
        // getServiceInfo throws if the service is not declared. A missing meta-data entry or no
        // matching activity ends in a NullPointerException.
        String action = packageManager.getServiceInfo(service, PackageManager.GET_META_DATA).metaData
                .getString("com.google.android.wearable.watchface.wearableConfigurationAction");
        Intent intent = new Intent(action)
                .addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION");
        ResolveInfo screen = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // setup takes the activity through create, start and resume, so its preferences are shown.
        return Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    static void write(Bitmap bitmap, String name) throws IOException {
        // Written under target, relative to the working directory; quality 100 has no effect on
        // lossless PNG.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
    }

    @Test
    public void run() throws Exception {
        BitmapSurface surface = new BitmapSurface();
        // Round unless face.round is exactly false; three seconds of ticks run before the first
        // image is written.
        CanvasWatchFaceService.Engine engine = start(surface, !"false".equals(System.getProperty("face.round")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        write(surface.bitmap, "face-interactive.png");

        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        // Runs the ambient frame that the mode change and time tick asked for.
        shadowOf(Looper.getMainLooper()).idle();
        write(surface.bitmap, "face-ambient.png");

        View screen = openSettings().getWindow().getDecorView();
        // The settings window is drawn at its own laid-out size.
        Bitmap settings = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(settings));
        write(settings, "settings.png");

        // Hiding and destroying the engine stops its ticks.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }
}
