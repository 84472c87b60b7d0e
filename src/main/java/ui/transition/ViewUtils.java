/*
 * Static entry point for view operations used by transitions, delegating each call to one
 * implementation chosen by API level when the class loads. The two Property objects let
 * property-based animators read and write transition alpha and clip bounds by routing get and set
 * through these helpers and ViewCompat. The overlay helpers wrap the given view in a new object on
 * every call.
 */
package ui.transition;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

class ViewUtils {

    /**
     * Chosen once: SDK 29 and above use ViewUtilsApi29, all others ViewUtilsApi, and every static
     * method below goes through this instance.
     */
    private static final ViewUtilsImpl impl =
            Build.VERSION.SDK_INT >= 29 ? new ViewUtilsApi29() : new ViewUtilsApi();

    /**
     * Animating this property calls setTransitionAlpha, so each value passes through impl instead
     * of going straight to the view.
     */
    static final Property<View, Float> transitionAlpha =
            new Property<View, Float>(Float.class, "transitionAlpha") {
                @Override
                public Float get(@NonNull View view) {
                    return ViewUtils.getTransitionAlpha(view);
                }

                @Override
                public void set(@NonNull View view, @NonNull Float value) {
                    ViewUtils.setTransitionAlpha(view, value);
                }
            };
    /**
     * Reads and writes go through ViewCompat clip bounds, so a transition can animate the clipping
     * rectangle as a Rect value.
     */
    static final Property<View, Rect> clipBounds =
            new Property<View, Rect>(Rect.class, "clipBounds") {
                @Override
                public Rect get(@NonNull View view) {
                    return ViewCompat.getClipBounds(view);
                }

                @Override
                public void set(@NonNull View view, @NonNull Rect value) {
                    ViewCompat.setClipBounds(view, value);
                }
            };

    static float getTransitionAlpha(View view) {
        return impl.getTransitionAlpha(view);
    }

    static void setVisibility(@NonNull final View view, final int visibility) {
        impl.setVisibility(view, visibility);
    }

    static void resetTransform(@NonNull View view){
        impl.resetTransform(view);
    }

    static void resetTransitionAlpha(@NonNull View view){
        impl.resetTransitionAlpha(view);
    }

    static void setFrame(@SuppressLint("UnknownNullness") View view, int left, int top, int right, int bottom){
        impl.setFrame(view, left, top, right, bottom);
    }

    static void setTransitionAlpha(@NonNull View view, float transitionAlpha){
        impl.setTransitionAlpha(view, transitionAlpha);
    }

    static void setAnimationMatrix(@NonNull View view, @Nullable Matrix matrix){
        impl.setAnimationMatrix(view, matrix);
    }

    static void transformMatrixToLocal(@SuppressLint("UnknownNullness") View view, Matrix matrix){
        impl.transformMatrixToLocal(view, matrix);
    }

    static WindowOverlay getWindowOverlay(@NonNull View view) {
        return new WindowOverlayImpl(view);
    }

    static ViewOverlay getOverlay(@NonNull View view) {
        return new ViewOverlayImpl(view);
    }
}
