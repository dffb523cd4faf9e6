/*
 * Checks the two image binders against real views: DefaultAvatarBinder with a shimmer, and
 * ImageDrawableBinder with an ImageTarget or a plain image view. Each test calls onLoadStarted and
 * onLoadFinished in turn, then reads back the view's drawable and the shimmer's state.
 */
package im.crisp.client.internal.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;
import im.crisp.client.internal.widget.ImageTarget;

@RunWith(RobolectricTestRunner.class)
public class ImageBinderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A 4×4 bitmap drawable, enough to tell by identity which drawable the view ends up holding.
     */
    private final BitmapDrawable image = new BitmapDrawable(context.getResources(),
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

    private static void assertOperatorAvatar(AppCompatImageView view) {
        // Identifies the placeholder by the resource id Robolectric records when the drawable was
        // created from a resource.
        assertEquals(R.drawable.crisp_sdk_header_operator_avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void avatarShimmersWhileLoadingAndFallsBackWhenMissing() {
        AppCompatImageView view = new AppCompatImageView(context);
        ShimmerFrameLayout shimmer = new ShimmerFrameLayout(context);
        DefaultAvatarBinder binder = new DefaultAvatarBinder(view, shimmer);

        binder.onLoadStarted();
        assertTrue(shimmer.isShimmerStarted());
        assertOperatorAvatar(view);

        binder.onLoadFinished(image);
        assertFalse(shimmer.isShimmerStarted());
        assertSame(image, view.getDrawable());

        // A missing image stops the shimmer and brings back the operator avatar instead of leaving
        // the last image shown.
        binder.onLoadStarted();
        binder.onLoadFinished(null);
        assertFalse(shimmer.isShimmerStarted());
        assertOperatorAvatar(view);
    }

    @Test
    public void drawableBinderHandsImagesToTheirSetters() {
        ImageTarget target = new ImageTarget(context);
        ImageDrawableBinder binder = new ImageDrawableBinder(target);

        // A bitmap goes through setBitmap, which wraps it in a drawable of its own
        binder.onLoadFinished(image);
        assertNotSame(image, target.getDrawable());
        // The bitmap is the same object; only the drawable around it differs.
        assertSame(image.getBitmap(), ((BitmapDrawable) target.getDrawable()).getBitmap());

        Drawable color = new ColorDrawable(0xff00ff00);
        binder.onLoadFinished(color);
        assertSame(color, target.getDrawable());

        // For this binder, the placeholder leaves the view with no drawable at all.
        binder.onLoadStarted();
        assertNull(target.getDrawable());

        AppCompatImageView plain = new AppCompatImageView(context);
        // With a plain AppCompatImageView the same BitmapDrawable is set as it is, and adding a
        // shimmer does not change that.
        new ImageDrawableBinder(plain, new ShimmerFrameLayout(context)).onLoadFinished(image);
        assertSame(image, plain.getDrawable());
    }
}
