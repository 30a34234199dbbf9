/*
 * Maps every shape and text-colour attribute the two interfaces ask for to its index in the
 * ShapeTextView styleable array. Each getter returns a resource index, not the attribute's value,
 * so a caller reads the value by passing that index to the TypedArray obtained for ShapeTextView.
 * The class holds no state, so one instance can serve any number of views.
 */
package unnamed;

public final class ShapeTextViewAttrs implements ShapeDrawableAttrs, TextColorAttrs {
  @Override
  public int getStrokeFocusedColor() {
    // Each index only has meaning in the ShapeTextView array, and using one with a TypedArray from
    // another styleable would read an unrelated attribute.
    return R.styleable.ShapeTextView_shape_strokeFocusedColor;
  }

  @Override
  public int getStrokeWidth() {
    return R.styleable.ShapeTextView_shape_strokeWidth;
  }

  @Override
  public int getStrokePressedColor() {
    return R.styleable.ShapeTextView_shape_strokePressedColor;
  }

  @Override
  public int getTextFocusedColor() {
    return R.styleable.ShapeTextView_shape_textFocusedColor;
  }

  @Override
  public int getStrokeDisabledColor() {
    return R.styleable.ShapeTextView_shape_strokeDisabledColor;
  }

  @Override
  public int getShadowOffsetY() {
    // Shadow offsets, colour and size are also returned as indices, and the caller must read
    // dimensions or colours from them with the matching TypedArray method.
    return R.styleable.ShapeTextView_shape_shadowOffsetY;
  }

  @Override
  public int getSolidSelectedColor() {
    return R.styleable.ShapeTextView_shape_solidSelectedColor;
  }

  @Override
  public int getCenterX() {
    return R.styleable.ShapeTextView_shape_centerX;
  }

  @Override
  public int getInnerRadiusRatio() {
    return R.styleable.ShapeTextView_shape_innerRadiusRatio;
  }

  @Override
  public int getInnerRadius() {
    return R.styleable.ShapeTextView_shape_innerRadius;
  }

  @Override
  public int getTextDisabledColor() {
    return R.styleable.ShapeTextView_shape_textDisabledColor;
  }

  @Override
  public int getGradientType() {
    return R.styleable.ShapeTextView_shape_gradientType;
  }

  @Override
  public int getHeight() {
    // getHeight and getWidth return attribute indices, not measured sizes, even though their names
    // match the View methods.
    return R.styleable.ShapeTextView_shape_height;
  }

  @Override
  public int getBottomRightRadius() {
    // Each corner has its own index in addition to getRadius, so a caller can read the four
    // corners separately from the shared radius.
    return R.styleable.ShapeTextView_shape_bottomRightRadius;
  }

  @Override
  public int getTopRightRadius() {
    return R.styleable.ShapeTextView_shape_topRightRadius;
  }

  @Override
  public int getSolidPressedColor() {
    return R.styleable.ShapeTextView_shape_solidPressedColor;
  }

  @Override
  public int getRadius() {
    return R.styleable.ShapeTextView_shape_radius;
  }

  @Override
  public int getTextGradientOrientation() {
    return R.styleable.ShapeTextView_shape_textGradientOrientation;
  }

  @Override
  public int getShadowColor() {
    return R.styleable.ShapeTextView_shape_shadowColor;
  }

  @Override
  public int getSolidColor() {
    return R.styleable.ShapeTextView_shape_solidColor;
  }

  @Override
  public int getTextCenterColor() {
    // The text start, center and end colour indices mirror the shape's start, center and end
    // indices but point at distinct attributes.
    return R.styleable.ShapeTextView_shape_textCenterColor;
  }

  @Override
  public int getTextStartColor() {
    return R.styleable.ShapeTextView_shape_textStartColor;
  }

  @Override
  public int getDashGap() {
    return R.styleable.ShapeTextView_shape_dashGap;
  }

  @Override
  public int getThicknessRatio() {
    return R.styleable.ShapeTextView_shape_thicknessRatio;
  }

  @Override
  public int getStrokeSelectedColor() {
    return R.styleable.ShapeTextView_shape_strokeSelectedColor;
  }

  @Override
  public int getCenterY() {
    return R.styleable.ShapeTextView_shape_centerY;
  }

  @Override
  public int getStartColor() {
    return R.styleable.ShapeTextView_shape_startColor;
  }

  @Override
  public int getTextSelectedColor() {
    return R.styleable.ShapeTextView_shape_textSelectedColor;
  }

  @Override
  public int getBottomLeftRadius() {
    return R.styleable.ShapeTextView_shape_bottomLeftRadius;
  }

  @Override
  public int getTextPressedColor() {
    return R.styleable.ShapeTextView_shape_textPressedColor;
  }

  @Override
  public int getCenterColor() {
    return R.styleable.ShapeTextView_shape_centerColor;
  }

  @Override
  public int getShadowSize() {
    return R.styleable.ShapeTextView_shape_shadowSize;
  }

  @Override
  public int getShape() {
    // Unlike the others, this index is ShapeTextView_shape with no suffix, which makes it the
    // shape attribute itself.
    return R.styleable.ShapeTextView_shape;
  }

  @Override
  public int getTextColor() {
    return R.styleable.ShapeTextView_shape_textColor;
  }

  @Override
  public int getSolidFocusedColor() {
    return R.styleable.ShapeTextView_shape_solidFocusedColor;
  }

  @Override
  public int getWidth() {
    return R.styleable.ShapeTextView_shape_width;
  }

  @Override
  public int getTopLeftRadius() {
    return R.styleable.ShapeTextView_shape_topLeftRadius;
  }

  @Override
  public int getEndColor() {
    return R.styleable.ShapeTextView_shape_endColor;
  }

  @Override
  public int getAngle() {
    return R.styleable.ShapeTextView_shape_angle;
  }

  @Override
  public int getSolidDisabledColor() {
    return R.styleable.ShapeTextView_shape_solidDisabledColor;
  }

  @Override
  public int getTextEndColor() {
    return R.styleable.ShapeTextView_shape_textEndColor;
  }

  @Override
  public int getDashWidth() {
    return R.styleable.ShapeTextView_shape_dashWidth;
  }

  @Override
  public int getStrokeColor() {
    return R.styleable.ShapeTextView_shape_strokeColor;
  }

  @Override
  public int getShadowOffsetX() {
    return R.styleable.ShapeTextView_shape_shadowOffsetX;
  }

  @Override
  public int getGradientRadius() {
    // This index differs from getRadius, so the gradient radius and the corner radius are read
    // independently.
    return R.styleable.ShapeTextView_shape_gradientRadius;
  }

  @Override
  public int getThickness() {
    return R.styleable.ShapeTextView_shape_thickness;
  }

  /**
   * Like every getter here, this returns a constant with no side effect, so repeated calls always
   * give the same index.
   */
  @Override
  public int getUseLevel() {
    return R.styleable.ShapeTextView_shape_useLevel;
  }
}
