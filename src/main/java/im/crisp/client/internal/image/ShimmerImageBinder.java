package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

/**
 * Binds a loading image to a view: the shimmer runs and the placeholder shows while it loads;
 * then the shimmer stops and the image, or the placeholder when it is missing, shows.
 */
public abstract class ShimmerImageBinder {

    @NonNull
    private final AppCompatImageView target;
    @Nullable
    private final ShimmerFrameLayout shimmer;

    public ShimmerImageBinder(@NonNull AppCompatImageView target) {
        this(target, null);
    }

    public ShimmerImageBinder(@NonNull AppCompatImageView target, @Nullable ShimmerFrameLayout shimmer) {
        this.target = target;
        this.shimmer = shimmer;
    }

    /**
     * Called when the image starts loading.
     */
    public final void onLoadStarted() {
        if (shimmer != null) {
            shimmer.startShimmer();
        }
        showPlaceholder(target);
    }

    /**
     * Called when the image has loaded.
     *
     * @param drawable the image, or {@code null} when it is missing.
     */
    public final void onLoadFinished(@Nullable Drawable drawable) {
        if (shimmer != null) {
            shimmer.stopShimmer();
        }
        if (drawable != null) {
            setDrawable(target, drawable);
        } else {
            showPlaceholder(target);
        }
    }

    protected abstract void showPlaceholder(@NonNull AppCompatImageView target);

    protected abstract void setDrawable(@NonNull AppCompatImageView target, @NonNull Drawable drawable);
}
