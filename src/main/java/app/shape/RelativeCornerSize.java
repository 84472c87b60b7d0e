/*
 * Multiplies the fraction by the shorter side on every call, so the size follows the bounds as
 * they change; a fraction of 0 always gives 0.
 */
package app.shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * A fraction of the shorter side of the bounds, e.g. 0.5 of a 100 x 40 rectangle is 20.
 */
public final class RelativeCornerSize implements CornerSize {

  private final float fraction;

  public RelativeCornerSize(float fraction) {
    this.fraction = fraction;
  }

  @Override
  public float getCornerSize(@NonNull RectF bounds) {
    return fraction * Math.min(bounds.width(), bounds.height());
  }
}
