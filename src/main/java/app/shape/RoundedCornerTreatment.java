/*
 * Keeps the radius in a package-visible final float, fixed at construction.
 */
package app.shape;

/**
 * A corner rounded with a radius.
 */
public class RoundedCornerTreatment extends CornerTreatment {

  final float radius;

  public RoundedCornerTreatment(float radius) {
    this.radius = radius;
  }
}
