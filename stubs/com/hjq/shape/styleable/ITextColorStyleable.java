// Stand-in for com.hjq.shape.styleable.ITextColorStyleable (getActivity ShapeView, not served here):
// the attribute ids of a view's text colours, as unnamed/TextColorHelper reads them.
package com.hjq.shape.styleable;

public interface ITextColorStyleable {
    int baseColorAttr();

    int pressedColorAttr();

    /** Non-positive when the view has no checked state. */
    int checkedColorAttr();

    int disabledColorAttr();

    int focusedColorAttr();

    int selectedColorAttr();

    int gradientStartAttr();

    int gradientMiddleAttr();

    int gradientEndAttr();

    int gradientAngleAttr();
}
