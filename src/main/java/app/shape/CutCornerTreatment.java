/*
 * Holds the cut length in a package-visible final float set once at construction.
 */
package app.shape;

/**
 * A corner cut off straight, the cut reaching size along each side.
 */
public class CutCornerTreatment extends CornerTreatment {

  final float size;

  public CutCornerTreatment(float size) {
    this.size = size;
  }
}
