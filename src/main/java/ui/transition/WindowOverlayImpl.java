/*
 * A window overlay that draws on the given view's own overlay, reusing ViewOverlayImpl unchanged.
 */
package ui.transition;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Over the view's own overlay, as ViewOverlayImpl.
 */
class WindowOverlayImpl extends ViewOverlayImpl implements WindowOverlay {

    WindowOverlayImpl(@NonNull View view) {
        super(view);
    }
}
