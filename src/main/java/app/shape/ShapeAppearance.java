/*
 * Describes a shape's four corners and four sides: each corner has a treatment object and a size,
 * and each side has an edge treatment. A Builder sets these values, and build copies its state
 * into a new instance. The static factory methods read a style resource into a Builder. The style
 * may have an overlay and may be found through a view's attributes. Per-corner attributes fall
 * back to shared ones, and those fall back to a default size given by the caller. The with and
 * transform methods go through toBuilder, so they return new instances and leave this one
 * unchanged, while isRoundRect checks whether the shape reduces to a plain rounded rectangle for
 * given bounds.
 */
package app.shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.torbenor.galaxy.R;

public class ShapeAppearance {

  /**
   * Shared relative corner size with factor 0.5; as one static final instance it can be passed to
   * setAllCornerSizes or withCornerSize without creating a new object.
   */
  public static final CornerSize HALF_CORNER_SIZE = new RelativeCornerSize(0.5f);

  /**
   * Corner treatments, corner sizes and edge treatments are kept separately per corner and side;
   * they are package-private, so Builder's copy constructor reads them directly.
   */
  CornerTreatment topLeftCorner;
  CornerTreatment topRightCorner;
  CornerTreatment bottomRightCorner;
  CornerTreatment bottomLeftCorner;

  /**
   * Sizes are resolved against bounds only when queried, as isRoundRect does through
   * getCornerSize.
   */
  CornerSize topLeftCornerSize;
  CornerSize topRightCornerSize;
  CornerSize bottomRightCornerSize;
  CornerSize bottomLeftCornerSize;

  EdgeTreatment topEdge;
  EdgeTreatment rightEdge;
  EdgeTreatment bottomEdge;
  EdgeTreatment leftEdge;

  /**
   * Defaults match a fresh Builder: treatments and edges come from ShapeFactory, and every corner
   * has a zero-pixel absolute size.
   */
  public ShapeAppearance() {
    this.topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
    this.topRightCorner = ShapeFactory.createDefaultCornerTreatment();
    this.bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
    this.bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();

    this.topLeftCornerSize = new AbsoluteCornerSize(0);
    this.topRightCornerSize = new AbsoluteCornerSize(0);
    this.bottomRightCornerSize = new AbsoluteCornerSize(0);
    this.bottomLeftCornerSize = new AbsoluteCornerSize(0);

    this.topEdge = ShapeFactory.createDefaultEdgeTreatment();
    this.rightEdge = ShapeFactory.createDefaultEdgeTreatment();
    this.bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
    this.leftEdge = ShapeFactory.createDefaultEdgeTreatment();
  }

  /**
   * Copies the builder's references at build time; later builder calls reassign only the builder's
   * own fields and leave this instance unchanged, though the treatment and size objects stay
   * shared.
   */
  private ShapeAppearance(@NonNull Builder builder) {
    this.topLeftCorner = builder.topLeftCorner;
    this.topRightCorner = builder.topRightCorner;
    this.bottomRightCorner = builder.bottomRightCorner;
    this.bottomLeftCorner = builder.bottomLeftCorner;

    this.topLeftCornerSize = builder.topLeftCornerSize;
    this.topRightCornerSize = builder.topRightCornerSize;
    this.bottomRightCornerSize = builder.bottomRightCornerSize;
    this.bottomLeftCornerSize = builder.bottomLeftCornerSize;

    this.topEdge = builder.topEdge;
    this.rightEdge = builder.rightEdge;
    this.bottomEdge = builder.bottomEdge;
    this.leftEdge = builder.leftEdge;
  }

  @NonNull
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Reads a style with a fallback of 0 pixels for any corner that the style leaves unsized.
   */
  public static ShapeAppearance.Builder builderFromStyle(
      Context context, @StyleRes int shapeAppearanceResId, @StyleRes int shapeAppearanceOverlayResId) {
    return builderFromStyleWithDefault(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, 0);
  }

  private static ShapeAppearance.Builder builderFromStyleWithDefault(
      Context context,
      int shapeAppearanceResId,
      int shapeAppearanceOverlayResId,
      int defaultCornerSize) {
    return builderFromStyleAndTheme(
        context,
        shapeAppearanceResId,
        shapeAppearanceOverlayResId,
        new AbsoluteCornerSize(defaultCornerSize));
  }

  private static Builder builderFromStyleAndTheme(
      Context context,
      int shapeAppearanceResId,
      int shapeAppearanceOverlayResId,
      CornerSize defaultCornerSize) {
    // With an overlay, the base style becomes the theme of a wrapping context and the overlay
    // becomes the style that is read, so overlay values take precedence over base ones.
    if (shapeAppearanceOverlayResId != 0) {
      context = new ContextThemeWrapper(context, shapeAppearanceResId);
      shapeAppearanceResId = shapeAppearanceOverlayResId;
    }
    TypedArray attributes =
        context.obtainStyledAttributes(shapeAppearanceResId, R.styleable.ShapeAppearance);

    try {
      // Families cascade: each corner defaults to the shared cornerFamily, which itself defaults
      // to 0; e.g. cornerFamily 1 with only cornerFamilyTopLeft 0 gives 0 at top-left and 1 at the
      // other three corners.
      int cornerFamily = attributes.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
      int cornerFamilyTopLeft =
          attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
      int cornerFamilyTopRight =
          attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
      int cornerFamilyBottomRight =
          attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
      int cornerFamilyBottomLeft =
          attributes.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
      // Sizes cascade the same way, from the caller's default through cornerSize to each corner;
      // e.g. cornerSize 8dp plus cornerSizeTopLeft 50% gives a relative 0.5 at top-left and the
      // pixel size of 8dp at the other three.
      CornerSize cornerSize =
          readCornerSize(attributes, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
      CornerSize cornerSizeTopLeft =
          readCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
      CornerSize cornerSizeTopRight =
          readCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
      CornerSize cornerSizeBottomRight =
          readCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
      CornerSize cornerSizeBottomLeft =
          readCornerSize(attributes, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);

      // Each two-argument corner setter installs the treatment first and the size second, so the
      // size read from the style replaces any radius the treatment carries.
      return new Builder()
          .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
          .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
          .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
          .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
    } finally {
      // Recycling in finally returns the TypedArray even if reading throws; the Builder already
      // holds plain values, so nothing reads the array afterwards.
      attributes.recycle();
    }
  }

  /**
   * Entry point for views: resolves the view's shape appearance style and overlay, using 0 pixels
   * as the fallback corner size.
   */
  public static ShapeAppearance.Builder builderFromAttributes(
      Context context, AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  public static ShapeAppearance.Builder builderFromAttributesWithDefault(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int defaultCornerSize) {
    return builderFromAttributesAndSize(
        context,
        attrs,
        defStyleAttr,
        defStyleRes,
        new AbsoluteCornerSize(defaultCornerSize));
  }

  public static ShapeAppearance.Builder builderFromAttributesAndSize(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      CornerSize defaultCornerSize) {
    // View attributes are resolved against the XML set, the default style attribute and the
    // default style resource; only the two style references are taken from the result.
    TypedArray attributes =
        context.obtainStyledAttributes(
            attrs, R.styleable.ShapeView, defStyleAttr, defStyleRes);
    int shapeAppearanceResId = attributes.getResourceId(R.styleable.ShapeView_shapeAppearance, 0);
    int shapeAppearanceOverlayResId =
        attributes.getResourceId(R.styleable.ShapeView_shapeAppearanceOverlay, 0);
    // Recycled before delegating, because the next step opens its own TypedArray on the referenced
    // style.
    attributes.recycle();

    // Both ids are 0 when nothing sets them; a zero overlay id skips the theme wrapping.
    return builderFromStyleAndTheme(
        context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
  }

  @NonNull
  private static CornerSize readCornerSize(
      @NonNull TypedArray attributes, int index, @NonNull CornerSize defaultCornerSize) {
    // peekValue gives null when the style has no value at this index, which is how an unset
    // per-corner attribute falls back to its default.
    TypedValue value = attributes.peekValue(index);
    if (value == null) {
      return defaultCornerSize;
    }

    // A dimension becomes an absolute size in whole pixels, converted with the current display
    // metrics.
    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(
              value.data, attributes.getResources().getDisplayMetrics()));
    } else if (value.type == TypedValue.TYPE_FRACTION) {
      // getFraction with a base and parent base of 1 returns the fraction itself, so 50% becomes
      // 0.5.
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    } else {
      // Any other value type, such as a plain integer, is ignored and the default is used instead.
      return defaultCornerSize;
    }
  }

  @NonNull
  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  @NonNull
  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  @NonNull
  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  @NonNull
  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  @NonNull
  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  @NonNull
  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  @NonNull
  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  @NonNull
  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  @NonNull
  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  @NonNull
  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  @NonNull
  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  public boolean isRoundRect(@NonNull RectF bounds) {
    // getClass equality rejects subclasses of EdgeTreatment, unlike the instanceof tests used for
    // the corners below.
    boolean hasDefaultEdges =
        leftEdge.getClass().equals(EdgeTreatment.class)
            && rightEdge.getClass().equals(EdgeTreatment.class)
            && topEdge.getClass().equals(EdgeTreatment.class)
            && bottomEdge.getClass().equals(EdgeTreatment.class);
    // Sizes are compared after they are resolved against the bounds, so a relative and an absolute
    // size match when they resolve to the same float; the comparison is exact float equality.
    float boundsTopLeftCornerSize = topLeftCornerSize.getCornerSize(bounds);
    boolean cornerSizesAreEqual =
        topRightCornerSize.getCornerSize(bounds) == boundsTopLeftCornerSize
            && bottomLeftCornerSize.getCornerSize(bounds) == boundsTopLeftCornerSize
            && bottomRightCornerSize.getCornerSize(bounds) == boundsTopLeftCornerSize;
    boolean cornerIsRounded =
        (topRightCorner instanceof RoundedCornerTreatment)
            && (topLeftCorner instanceof RoundedCornerTreatment)
            && (bottomRightCorner instanceof RoundedCornerTreatment)
            && (bottomLeftCorner instanceof RoundedCornerTreatment);

    return hasDefaultEdges && cornerSizesAreEqual && cornerIsRounded;
  }

  /**
   * The returned Builder starts from this instance's references, so corners and edges left
   * unchanged carry over to whatever it builds.
   */
  @NonNull
  public ShapeAppearance.Builder toBuilder() {
    return new Builder(this);
  }

  @NonNull
  public ShapeAppearance withUniformCornerSize(float cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  @NonNull
  public ShapeAppearance withCornerSize(@NonNull CornerSize cornerSize) {
    // Like withUniformCornerSize, but the same CornerSize object is shared by all four corners.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  @NonNull
  public ShapeAppearance transformCornerSizes(@NonNull CornerSizeMapper mapper) {
    // The mapper is called once per corner, in the order top-left, top-right, bottom-left,
    // bottom-right, each time with that corner's current size.
    return toBuilder()
        .setTopLeftCornerSize(mapper.map(getTopLeftCornerSize()))
        .setTopRightCornerSize(mapper.map(getTopRightCornerSize()))
        .setBottomLeftCornerSize(mapper.map(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(mapper.map(getBottomRightCornerSize()))
        .build();
  }

  /**
   * Single-method interface, so a lambda can be passed to transformCornerSizes.
   */
  public static interface CornerSizeMapper {
    @NonNull
    CornerSize map(@NonNull CornerSize cornerSize);
  }

  /**
   * Mutable counterpart of ShapeAppearance; setters return this for chaining, and build can be
   * called repeatedly, each call producing a new instance.
   */
  public static final class Builder {
    private CornerTreatment topLeftCorner;
    private CornerTreatment topRightCorner;
    private CornerTreatment bottomRightCorner;
    private CornerTreatment bottomLeftCorner;

    private CornerSize topLeftCornerSize;
    private CornerSize topRightCornerSize;
    private CornerSize bottomRightCornerSize;
    private CornerSize bottomLeftCornerSize;

    private EdgeTreatment topEdge;
    private EdgeTreatment rightEdge;
    private EdgeTreatment bottomEdge;
    private EdgeTreatment leftEdge;

    public Builder() {
      this.topLeftCorner = ShapeFactory.createDefaultCornerTreatment();
      this.topRightCorner = ShapeFactory.createDefaultCornerTreatment();
      this.bottomRightCorner = ShapeFactory.createDefaultCornerTreatment();
      this.bottomLeftCorner = ShapeFactory.createDefaultCornerTreatment();

      this.topLeftCornerSize = new AbsoluteCornerSize(0);
      this.topRightCornerSize = new AbsoluteCornerSize(0);
      this.bottomRightCornerSize = new AbsoluteCornerSize(0);
      this.bottomLeftCornerSize = new AbsoluteCornerSize(0);

      this.topEdge = ShapeFactory.createDefaultEdgeTreatment();
      this.rightEdge = ShapeFactory.createDefaultEdgeTreatment();
      this.bottomEdge = ShapeFactory.createDefaultEdgeTreatment();
      this.leftEdge = ShapeFactory.createDefaultEdgeTreatment();
    }

    /**
     * Copies references only, so the treatment and size objects are shared with the source
     * instance.
     */
    public Builder(ShapeAppearance other) {
      this.topLeftCorner = other.topLeftCorner;
      this.topRightCorner = other.topRightCorner;
      this.bottomRightCorner = other.bottomRightCorner;
      this.bottomLeftCorner = other.bottomLeftCorner;

      this.topLeftCornerSize = other.topLeftCornerSize;
      this.topRightCornerSize = other.topRightCornerSize;
      this.bottomRightCornerSize = other.bottomRightCornerSize;
      this.bottomLeftCornerSize = other.bottomLeftCornerSize;

      this.topEdge = other.topEdge;
      this.rightEdge = other.rightEdge;
      this.bottomEdge = other.bottomEdge;
      this.leftEdge = other.leftEdge;
    }

    /**
     * Returns the value a rounded or cut treatment carries, or -1 as a marker that the treatment
     * carries none.
     */
    private static float cornerRadiusOf(@NonNull CornerTreatment cornerTreatment) {
      if (cornerTreatment instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) cornerTreatment).radius;
      }
      return cornerTreatment instanceof CutCornerTreatment
          ? ((CutCornerTreatment) cornerTreatment).size
          : -1;
    }

    @NonNull
    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }

    @NonNull
    public Builder setTopLeftCornerSize(@NonNull CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }

    @NonNull
    public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize topRightCornerSize) {
      // The explicit size is applied after the treatment, so it overrides the treatment's own
      // radius.
      return setTopRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setTopRightCornerSize(topRightCornerSize);
    }

    /**
     * A treatment that carries a radius also overwrites this corner's size with an absolute size
     * of that value; e.g. a rounded treatment of radius 4 sets the size to 4 pixels, while other
     * treatments leave the size as it was.
     */
    @NonNull
    public Builder setTopRightCorner(@NonNull CornerTreatment topRightCorner) {
      this.topRightCorner = topRightCorner;

      float cornerSize = cornerRadiusOf(topRightCorner);
      if (cornerSize != -1) {
        setTopRightCornerSize(cornerSize);
      }
      return this;
    }

    @NonNull
    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }

    @NonNull
    public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }

    @NonNull
    public ShapeAppearance build() {
      return new ShapeAppearance(this);
    }

    @NonNull
    public Builder setAllCornerSizes(float size) {
      // Goes through the per-corner setters, so four separate AbsoluteCornerSize objects are
      // created.
      return setTopLeftCornerSize(size)
          .setTopRightCornerSize(size)
          .setBottomRightCornerSize(size)
          .setBottomLeftCornerSize(size);
    }

    @NonNull
    public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    @NonNull
    public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize bottomLeftCornerSize) {
      return setBottomLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setBottomLeftCornerSize(bottomLeftCornerSize);
    }

    @NonNull
    public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCorner) {
      this.bottomLeftCorner = bottomLeftCorner;

      float cornerSize = cornerRadiusOf(bottomLeftCorner);
      if (cornerSize != -1) {
        setBottomLeftCornerSize(cornerSize);
      }
      return this;
    }

    @NonNull
    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    @NonNull
    public Builder setBottomLeftCornerSize(@NonNull CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }

    @NonNull
    public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize bottomRightCornerSize) {
      return setBottomRightCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setBottomRightCornerSize(bottomRightCornerSize);
    }

    @NonNull
    public Builder setBottomRightCorner(@NonNull CornerTreatment bottomRightCorner) {
      this.bottomRightCorner = bottomRightCorner;

      float cornerSize = cornerRadiusOf(bottomRightCorner);
      if (cornerSize != -1) {
        setBottomRightCornerSize(cornerSize);
      }
      return this;
    }

    @NonNull
    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    @NonNull
    public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }

    @NonNull
    public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize topLeftCornerSize) {
      return setTopLeftCorner(ShapeFactory.createCornerTreatment(cornerFamily))
          .setTopLeftCornerSize(topLeftCornerSize);
    }

    @NonNull
    public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCorner) {
      this.topLeftCorner = topLeftCorner;

      float cornerSize = cornerRadiusOf(topLeftCorner);
      if (cornerSize != -1) {
        setTopLeftCornerSize(cornerSize);
      }
      return this;
    }
  }
}
