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

    private final int cardPeekMode;
    private final int backgroundVisibility;
    private final int viewProtectionMode;
    private final int peekOpacityMode;
    private final boolean showSystemUiTime;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        viewProtectionMode = builder.viewProtectionMode;
        peekOpacityMode = builder.peekOpacityMode;
        showSystemUiTime = builder.showSystemUiTime;
    }

    public static class Builder {
        private int cardPeekMode;
        private int backgroundVisibility;
        private int viewProtectionMode;
        private int peekOpacityMode;
        private boolean showSystemUiTime = true;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setViewProtectionMode(int viewProtectionMode) {
            this.viewProtectionMode = viewProtectionMode;
            return this;
        }

        public Builder setPeekOpacityMode(int peekOpacityMode) {
            this.peekOpacityMode = peekOpacityMode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
