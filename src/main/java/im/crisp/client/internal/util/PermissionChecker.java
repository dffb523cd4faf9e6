package im.crisp.client.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Checks the app's runtime permissions.
 */
public final class PermissionChecker {

    private static final PermissionChecker INSTANCE = new PermissionChecker();

    private PermissionChecker() {
    }

    @NonNull
    public static PermissionChecker getInstance() {
        return INSTANCE;
    }

    /**
     * @return {@code true} if the app holds the permission; {@code false} otherwise.
     */
    public boolean isGranted(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
