/*
 * Fills ShimmerImageBinder's placeholder and drawable hooks without loading any resource: the
 * placeholder clears the view, and a loaded drawable reaches an ImageTarget as a bitmap when it
 * wraps one, otherwise as a drawable.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.image.ShimmerImageBinder;
import im.crisp.client.internal.widget.ImageTarget;

/**
 * Default image binder that does not require access to a {@link android.content.res.Resources}.
 * <p>Passes bitmaps directly to an {@link ImageTarget}.
 */
public final class ImageDrawableBinder extends ShimmerImageBinder {

    public ImageDrawableBinder(@NonNull AppCompatImageView target) {
        super(target);
    }

    public ImageDrawableBinder(@NonNull AppCompatImageView target, @Nullable ShimmerFrameLayout shimmer) {
        super(target, shimmer);
    }

    @Override
    protected void showPlaceholder(@NonNull AppCompatImageView target) {
        // Null empties the view, so no earlier image stays visible as the placeholder.
        target.setImageDrawable(null);
    }

    @Override
    protected void setDrawable(@NonNull AppCompatImageView target, @NonNull Drawable drawable) {
        if (target instanceof ImageTarget) {
            // A BitmapDrawable is unwrapped so ImageTarget receives the raw Bitmap; any other
            // drawable type goes through its setDrawable instead.
            if (drawable instanceof BitmapDrawable) {
                ((ImageTarget) target).setBitmap(((BitmapDrawable) drawable).getBitmap());
            } else {
                ((ImageTarget) target).setDrawable(drawable);
            }
        } else {
            target.setImageDrawable(drawable);
        }
    }
}
