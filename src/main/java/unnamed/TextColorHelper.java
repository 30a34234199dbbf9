/*
 * Reads text color settings from a styled attribute array and applies them to a TextView, either
 * as a gradient span or as a state-based color list. The constructor fills a base color, optional
 * colors for the pressed, checked, disabled, focused and selected states, and optional gradient
 * stops. The setters only store values and return this for chaining. Nothing reaches the view
 * until apply() is called, and apply() prefers the gradient whenever one is present.
 */
package unnamed;

import com.hjq.shape.span.LinearGradientFontSpan;
import com.hjq.shape.styleable.ITextColorStyleable;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

/**
 * 文本颜色高亮帮助类
 */
public final class TextColorHelper {

    public final TextView textView;
    public int baseColor;
    /**
     * A null state color means that state was not configured, and createColorStateList leaves it
     * out.
     */
    public Integer pressedColor;
    public Integer checkedColor;
    public Integer disabledColor;
    public Integer focusedColor;
    public Integer selectedColor;

    /**
     * Holds two or three stops when both start and end attributes exist; otherwise it stays null.
     */
    public int[] gradientColors;
    public int gradientAngle;

    public TextColorHelper(TextView textView, TypedArray typedArray, ITextColorStyleable textColorAttrs) {
        this.textView = textView;
        // When the base attribute is absent, the TextView's current default text color is used.
        baseColor = typedArray.getColor(textColorAttrs.baseColorAttr(), textView.getTextColors().getDefaultColor());

        if (typedArray.hasValue(textColorAttrs.pressedColorAttr())) {
            pressedColor = typedArray.getColor(textColorAttrs.pressedColorAttr(), baseColor);
        }

        // The checked color is read only when the attribute id is positive; otherwise checkedColor
        // stays null.
        if (textColorAttrs.checkedColorAttr() > 0) {
            if (typedArray.hasValue(textColorAttrs.checkedColorAttr())) {
                checkedColor = typedArray.getColor(textColorAttrs.checkedColorAttr(), baseColor);
            }
        }

        if (typedArray.hasValue(textColorAttrs.disabledColorAttr())) {
            disabledColor = typedArray.getColor(textColorAttrs.disabledColorAttr(), baseColor);
        }

        if (typedArray.hasValue(textColorAttrs.focusedColorAttr())) {
            focusedColor = typedArray.getColor(textColorAttrs.focusedColorAttr(), baseColor);
        }

        if (typedArray.hasValue(textColorAttrs.selectedColorAttr())) {
            selectedColor = typedArray.getColor(textColorAttrs.selectedColorAttr(), baseColor);
        }

        // A gradient needs both a start and an end; a middle attribute adds a third stop between
        // them.
        if (typedArray.hasValue(textColorAttrs.gradientStartAttr())
                && typedArray.hasValue(textColorAttrs.gradientEndAttr())) {

            if (typedArray.hasValue(textColorAttrs.gradientMiddleAttr())) {
                gradientColors = new int[]{
                        typedArray.getColor(textColorAttrs.gradientStartAttr(), baseColor),
                        typedArray.getColor(textColorAttrs.gradientMiddleAttr(), baseColor),
                        typedArray.getColor(textColorAttrs.gradientEndAttr(), baseColor)
                };
            } else {
                gradientColors = new int[]{
                        typedArray.getColor(textColorAttrs.gradientStartAttr(), baseColor),
                        typedArray.getColor(textColorAttrs.gradientEndAttr(), baseColor)
                };
            }
        }

        // The angle defaults to 0 when the attribute is absent.
        gradientAngle = typedArray.getColor(textColorAttrs.gradientAngleAttr(), 0);
    }

    public ColorStateList createColorStateList() {
        // With no state colors set, a single-color list with the base color is returned.
        if (pressedColor == null
                && checkedColor == null
                && disabledColor == null
                && focusedColor == null
                && selectedColor == null) {
            return ColorStateList.valueOf(baseColor);
        }

        // Six slots hold up to five state entries plus the default entry.
        int[][] stateSet = new int[6][];
        int[] colorSet = new int[6];
        int index = 0;

        // ColorStateList picks the first entry that matches, so this order sets priority: a view
        // that is both pressed and checked shows the pressed color.
        if (pressedColor != null) {
            stateSet[index] = new int[]{android.R.attr.state_pressed};
            colorSet[index] = pressedColor;
            index++;
        }

        if (checkedColor != null) {
            stateSet[index] = new int[]{android.R.attr.state_checked};
            colorSet[index] = checkedColor;
            index++;
        }

        if (disabledColor != null) {
            // A negative attribute matches when that state is absent, so this entry covers a
            // disabled view.
            stateSet[index] = new int[]{-android.R.attr.state_enabled};
            colorSet[index] = disabledColor;
            index++;
        }

        if (focusedColor != null) {
            stateSet[index] = new int[]{android.R.attr.state_focused};
            colorSet[index] = focusedColor;
            index++;
        }

        if (selectedColor != null) {
            stateSet[index] = new int[]{android.R.attr.state_selected};
            colorSet[index] = selectedColor;
            index++;
        }

        // An empty state set matches any state, so the base color must come last as the fallback.
        stateSet[index] = new int[]{};
        colorSet[index] = baseColor;

        // For example, with only pressed and disabled set, index is 2, and both arrays are cut to
        // 3 entries: pressed, not-enabled, then default.
        if (index + 1 != stateSet.length) {
            int[][] newState = new int[index + 1][];
            int[] newColorSet = new int[index + 1];

            System.arraycopy(stateSet, 0, newState, 0, index + 1);
            System.arraycopy(colorSet, 0, newColorSet, 0, index + 1);

            stateSet = newState;
            colorSet = newColorSet;
        }

        return new ColorStateList(stateSet, colorSet);
    }

    public SpannableStringBuilder applyGradient(CharSequence text) {
        return LinearGradientFontSpan.build(
                text,
                gradientColors,
                null,
                gradientAngle
        );
    }

    public void clearGradient() {
        gradientColors = null;
    }

    public Integer getCheckedColor() {
        return checkedColor;
    }

    public Integer getBaseColor() {
        return baseColor;
    }

    public Integer getDisabledColor() {
        return disabledColor;
    }

    public Integer getFocusedColor() {
        return focusedColor;
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    public Integer getGradientAngle() {
        return gradientAngle;
    }

    public Integer getPressedColor() {
        return pressedColor;
    }

    public Integer getSelectedColor() {
        return selectedColor;
    }

    public void apply() {
        if (hasGradient()) {
            // Replacing the text with a gradient span skips the state color list entirely.
            textView.setText(applyGradient(textView.getText()));
        } else {
            textView.setTextColor(createColorStateList());
        }
    }

    public boolean hasGradient() {
        // An empty array counts as no gradient, so apply() falls back to the state colors.
        return gradientColors != null && gradientColors.length > 0;
    }

    public TextColorHelper setCheckedColor(Integer checkedColor) {
        this.checkedColor = checkedColor;
        return this;
    }

    public TextColorHelper setBaseColor(Integer color) {
        // Passing null throws a NullPointerException while unboxing. Clearing the gradient makes
        // the next apply() use the color list instead.
        baseColor = color;
        clearGradient();

        return this;
    }

    public TextColorHelper setDisabledColor(Integer disabledColor) {
        this.disabledColor = disabledColor;
        return this;
    }

    public TextColorHelper setFocusedColor(Integer focusedColor) {
        this.focusedColor = focusedColor;
        return this;
    }

    public TextColorHelper setGradientColors(int[] gradientColors) {
        // The array is stored as given, and null turns the gradient off.
        this.gradientColors = gradientColors;
        return this;
    }

    public TextColorHelper setGradientAngle(int gradientAngle) {
        this.gradientAngle = gradientAngle;
        return this;
    }

    public TextColorHelper setPressedColor(Integer pressedColor) {
        this.pressedColor = pressedColor;
        return this;
    }

    public TextColorHelper setSelectedColor(Integer selectedColor) {
        // As with the other setters, the view shows the new color only after apply() is called.
        this.selectedColor = selectedColor;
        return this;
    }
}
