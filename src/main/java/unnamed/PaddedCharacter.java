/*
 * Draws a rectangle, optionally filled, around a wrapped glyph and then draws the glyph inside it.
 * The constructor grows the wrapped glyph's box by padding and margin, and draw insets the
 * rectangle by half the padding on each side. The fill is drawn before the border so the border
 * stays on top. Drawing state and style are restored before the glyph is drawn.
 */
package unnamed;

/**
 * 在被包裹的字符外绘制边框（可带填充）的字符框
 */
public class PaddedCharacter extends BaseGlyph {

    public float padding; // 填充
    public float margin; // 边距
    public BaseGlyph wrapped;
    public PaintStyle fillStyle;
    public PaintStyle borderStyle;

    public PaddedCharacter(BaseGlyph wrapped, float padding, float margin) {
        this.wrapped = wrapped;
        // For example, width 10, padding 2 and margin 1 give 10 + 4 + 2 = 16.
        this.width = wrapped.width + padding * 2 + margin * 2; // 左右两侧各加填充和边距
        this.height = wrapped.height + padding + margin; // 上方加填充和边距
        this.depth = wrapped.depth + padding + margin; // 下方加填充和边距
        this.shift = wrapped.shift;
        this.padding = padding;
        this.margin = margin;
    }

    public PaddedCharacter(BaseGlyph wrapped, float padding, float margin, PaintStyle borderStyle, PaintStyle fillStyle) {
        this(wrapped, padding, margin);
        this.borderStyle = borderStyle;
        this.fillStyle = fillStyle;
    }

    @Override
    public void draw(DrawContext dc, float sx, float sy) {
        DrawState dcStart = dc.getState();

        // The state saved above is restored after the rectangle, so this translation does not
        // reach the wrapped glyph.
        dc.setState(new Translation(padding, 0, 0));


        if (fillStyle != null) {// 绘制填充矩形
            PaintStyle oldFill = dc.getStyle();
            dc.setStyle(fillStyle);
            // With padding 2, the rectangle starts 1 unit in from the left and top and ends 1 unit
            // short of the right edge and the bottom of the depth.
            dc.fill(new Shape.Rect(
                    sx + (padding / 2),
                    sy - height + (padding / 2),
                    width - padding,
                    height + depth - padding
            ));
            // The previous style is restored so the border and later drawing do not use the fill
            // style.
            dc.setStyle(oldFill);
        }

        if (borderStyle != null) {// 边框
            PaintStyle oldBorder = dc.getStyle();
            dc.setStyle(borderStyle);
            dc.draw(new Shape.Rect(
                    sx + (padding / 2),
                    sy - height + (padding / 2),
                    width - padding,
                    height + depth - padding
            ));
            dc.setStyle(oldBorder);
        } else {// 未指定边框样式，使用当前样式绘制边框
            dc.draw(new Shape.Rect(
                    sx + (padding / 2),
                    sy - height + (padding / 2),
                    width - padding,
                    height + depth - padding
            ));
        }

        dc.setState(dcStart);

        // The glyph is drawn after the full left margin and padding, on the same baseline sy.
        wrapped.draw(dc, sx + margin + padding, sy);
    }

    @Override
    public int getFontId() {
        return wrapped.getFontId();
    }
}
