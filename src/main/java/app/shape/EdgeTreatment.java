package app.shape;

/**
 * How an edge of a shape is drawn. This class itself is the plain straight edge.
 */
public class EdgeTreatment {}
