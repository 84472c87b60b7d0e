/*
 * Holds only static factory methods behind a private constructor; each call builds a new
 * treatment, so no two callers share one.
 */
package app.shape;

import androidx.annotation.NonNull;

/**
 * Makes the treatments a ShapeAppearance starts with and the ones its cornerFamily values name.
 */
final class ShapeFactory {

  static final int CORNER_FAMILY_CUT = 1;

  private ShapeFactory() {}

  @NonNull
  static CornerTreatment createDefaultCornerTreatment() {
    return new RoundedCornerTreatment(0);
  }

  @NonNull
  static EdgeTreatment createDefaultEdgeTreatment() {
    return new EdgeTreatment();
  }

  /**
   * 0 is rounded, 1 is cut; any other family gets the default rounded corner.
   */
  @NonNull
  static CornerTreatment createCornerTreatment(int cornerFamily) {
    // A cut corner also starts at size 0, like the default rounded one.
    return cornerFamily == CORNER_FAMILY_CUT
        ? new CutCornerTreatment(0)
        : createDefaultCornerTreatment();
  }
}
