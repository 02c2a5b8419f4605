/*
 * Stand-in for WatchFaceStyle of the Wear support library (com.google.android.support:wearable), which
 * no registry here serves. It holds only the constants and builder members that MyWatchFaceService
 * calls; the style keeps the values that the builder was given.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;
    public static final int PEEK_OPACITY_MODE_TRANSLUCENT = 1;

    private int cardPeekMode;
    private int backgroundVisibility;
    private int viewProtectionMode;
    private int peekOpacityMode;
    private boolean showSystemUiTime = true;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        /**
         * The service is ignored here; the library's builder uses it to name the watch face
         * component.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            style.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setViewProtectionMode(int viewProtectionMode) {
            style.viewProtectionMode = viewProtectionMode;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            style.peekOpacityMode = peekOpacityMode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        /**
         * Returns the same object every time, unlike the library, which builds a new style.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
