/*
 * Stand-in for CanvasWatchFaceService of the Wear support library (com.google.android.support:wearable),
 * which no registry here serves. It holds only the members that MyWatchFaceService calls. The watch's
 * system, which creates the engine and reports its visibility, ambient mode, properties and minute
 * ticks, is not part of it: whoever hosts the service makes those calls.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

    public class Engine extends WallpaperService.Engine {
        public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable drawFrame = this::drawFrame;
        private SurfaceHolder surfaceHolder;
        private boolean visible;
        private boolean inAmbientMode;
        private WatchFaceStyle watchFaceStyle;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * Only stores the style, unlike the library, which passes it to the system.
         */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        /**
         * Asks for a frame. It is drawn on the main looper once the caller's own work is done, so
         * the state that the caller sets after this call is drawn too; requests made before it is
         * drawn make one frame.
         */
        public void invalidate() {
            // The library schedules this draw with Choreographer for the next display frame; here
            // it is a main-looper post.
            mainHandler.removeCallbacks(drawFrame);
            mainHandler.post(drawFrame);
        }

        public void postInvalidate() {
            invalidate();
        }

        private void drawFrame() {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                onDraw(canvas, surfaceHolder.getSurfaceFrame());
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
