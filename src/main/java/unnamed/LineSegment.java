/*
 * Draws a filled width-by-height rectangle rising from the origin's y, moved down by phase when
 * that is non-zero. getLastFontId gives -1 for every instance.
 */
package unnamed;

import org.scilab.forge.jlatexmath.Box;
import ru.noties.jlatexmath.awt.Color;
import ru.noties.jlatexmath.awt.Graphics2D;
import ru.noties.jlatexmath.awt.geom.Rectangle2D;

public class LineSegment extends Box {

    public Color paint;
    // vertical offset applied when drawing instead of the shift
    public float phase;

    public LineSegment(float barHeight, float barWidth, float mark) {
        this.paint = null;
        this.phase = 0.0f;
        this.height = barHeight;
        this.width = barWidth;
        this.shift = mark;
    }

    @Override
    public int getLastFontId() {
        return -1;
    }

    public LineSegment(float barHeight, float barWidth, float mark, Color paint) {
        this.phase = 0.0f;
        this.height = barHeight;
        this.width = barWidth;
        this.paint = paint;
        this.shift = mark;
    }

    @Override
    public void draw(Graphics2D canvas, float originX, float originY) {
        // The canvas paint is saved first and restored after filling, so a segment's own paint
        // does not carry over to later drawing.
        Color pt2 = canvas.getColor();
        Color paintStyle = this.paint;
        if (paintStyle != null) {
            canvas.setColor(paintStyle);
        }
        if (this.phase == 0.0f) {
            canvas.fill(new Rectangle2D.Float(originX, originY - this.height, this.width, this.height));
        } else {
            // Example: originY 10, height 4, phase 2 gives a top of 8, so the rectangle spans 8 to
            // 12.
            canvas.fill(new Rectangle2D.Float(originX, (originY - this.height) + this.phase, this.width, this.height));
        }
        canvas.setColor(pt2);
    }

    public LineSegment(float offset, float mark, float baseLinePos, boolean fillBelow) {
        this.paint = null;
        this.phase = 0.0f;
        this.height = offset;
        this.width = mark;
        // With fillBelow the position goes into shift; otherwise shift stays 0 and the position
        // becomes phase.
        if (fillBelow) {
            this.shift = baseLinePos;
        } else {
            this.shift = 0.0f;
            this.phase = baseLinePos;
        }
    }
}
