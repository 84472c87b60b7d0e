package app.shape;

/**
 * How a corner of a shape is drawn. The corner's size is kept apart, in a CornerSize.
 */
public class CornerTreatment {}
