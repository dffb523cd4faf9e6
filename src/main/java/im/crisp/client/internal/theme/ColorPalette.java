/*
 * Maps each palette entry to a colour resource id and resolves it to a packed ARGB int through
 * ContextCompat, using the given context's resources and theme.
 */
package im.crisp.client.internal.theme;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;

/**
 * The library's colours.
 */
public final class ColorPalette {

    private ColorPalette() {
    }

    public enum PaletteColor {
        BLUE(R.color.crisp_sdk_palette_blue);

        @ColorRes
        private final int regular;

        PaletteColor(@ColorRes int regular) {
            this.regular = regular;
        }

        @ColorInt
        public int getRegular(@NonNull Context context) {
            // Resolved again on each call, so contexts with different resources can yield
            // different values.
            return ContextCompat.getColor(context, regular);
        }
    }
}
