/*
 * Adds and removes drawables that are drawn over a view after its content.
 */
package ui.transition;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * A layer drawn over a view, after its content.
 */
interface ViewOverlay {

    void add(@NonNull Drawable drawable);

    void remove(@NonNull Drawable drawable);
}
