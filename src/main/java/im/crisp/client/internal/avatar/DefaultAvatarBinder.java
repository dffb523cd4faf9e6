/*
 * Supplies the bundled operator avatar as the placeholder and sets each loaded drawable directly
 * on the target view, filling the two hooks declared by ShimmerImageBinder; both constructors only
 * hand the view and an optional shimmer layout up to it.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.image.ShimmerImageBinder;

/**
 * Default operator avatar that requires access to {@link android.content.res.Resources}.
 */
public final class DefaultAvatarBinder extends ShimmerImageBinder {

    public DefaultAvatarBinder(@NonNull AppCompatImageView target) {
        super(target);
    }

    public DefaultAvatarBinder(@NonNull AppCompatImageView target, @Nullable ShimmerFrameLayout shimmer) {
        super(target, shimmer);
    }

    @Override
    protected void showPlaceholder(@NonNull AppCompatImageView target) {
        // A null theme loads the drawable without theme attributes, read from the target view's
        // own resources.
        Drawable drawable = ResourcesCompat.getDrawable(target.getResources(),
                R.drawable.crisp_sdk_header_operator_avatar, null);
        target.setImageDrawable(drawable);
    }

    @Override
    protected void setDrawable(@NonNull AppCompatImageView target, @NonNull Drawable drawable) {
        target.setImageDrawable(drawable);
    }
}
