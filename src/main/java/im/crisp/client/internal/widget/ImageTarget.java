/*
 * Image view whose two setters pass a bitmap or a drawable straight on to the framework's
 * setImageBitmap or setImageDrawable.
 */
package im.crisp.client.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that image binders hand bitmaps and drawables to.
 */
public class ImageTarget extends AppCompatImageView {

    public ImageTarget(@NonNull Context context) {
        super(context);
    }

    public void setBitmap(@Nullable Bitmap bitmap) {
        // The framework wraps the bitmap in a drawable of its own, so getDrawable afterwards
        // returns no drawable of the caller's.
        setImageBitmap(bitmap);
    }

    public void setDrawable(@Nullable Drawable drawable) {
        setImageDrawable(drawable);
    }
}
