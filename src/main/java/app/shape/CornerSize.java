/*
 * One method maps a shape's bounds to a corner size in pixels.
 */
package app.shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * The size of a corner, turned into a float for the bounds of the shape.
 */
public interface CornerSize {

  float getCornerSize(@NonNull RectF bounds);
}
