package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

/**
 * Looks resources up by name in the app's package.
 */
public final class ResourceResolver {

    private ResourceResolver() {
    }

    /**
     * @return the id of the raw resource of that name; 0 when there is none.
     */
    @RawRes
    public static int getRawResourceId(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
}
