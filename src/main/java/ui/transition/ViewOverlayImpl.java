/*
 * Passes each add and remove straight to the platform overlay of the view given at construction,
 * which is fetched once, so every drawable added here is drawn over that view.
 */
package ui.transition;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Adds to and removes from the view's own overlay.
 */
class ViewOverlayImpl implements ViewOverlay {

    private final android.view.ViewOverlay viewOverlay;

    ViewOverlayImpl(@NonNull View view) {
        viewOverlay = view.getOverlay();
    }

    @Override
    public void add(@NonNull Drawable drawable) {
        viewOverlay.add(drawable);
    }

    @Override
    public void remove(@NonNull Drawable drawable) {
        viewOverlay.remove(drawable);
    }
}
