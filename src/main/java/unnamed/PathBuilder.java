package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an almost arbitrary path for rendering
 *
 */
public class PathBuilder {

    /**
     * Angles are in degrees, clockwise from the positive X axis on Android's y-down canvas, so 270
     * points up. moveTo starts every path facing this way.
     */
    public static final float TOP_ANGLE = 270f;
    /**
     * Added to a heading to reverse it, as addArc does for negative sweeps.
     */
    public static final float HALF_TURN = 180f;

    /**
     * Geometry in insertion order, which applyTo replays into a Path. Every add method fills it
     * and only reset empties it.
     */
    public final List<PathSegment> segments = new ArrayList<>();
    /**
     * Drawing operations, including the turn arcs that turnTo inserts between pieces. addQuad and
     * addCubic never add entries here.
     */
    public final List<SegmentDrawer> operations = new ArrayList<>();
    /**
     * Set by addQuad and addCubic, cleared only by reset.
     */
    public boolean curved;

    /**
     * The start X-coordinate of this path
     */
    public @Deprecated float startX;
    /**
     * The start Y-coordinate of this path
     */
    public @Deprecated float startY;
    /**
     * The X-coordinate of the path's current segment.<p>
     * set as start-X when not defined
     */
    public @Deprecated float currentX;
    /**
     * The Y-coordinate of the path's current segment.<p>
     * set as start-Y when not defined
     */
    public @Deprecated float currentY;
    /**
     * The current angle of the path's current segment<p>
     * The default angle represents the top and is
     * held by the constant
     * {@link PathBuilder#TOP_ANGLE}
     */
    public @Deprecated float currentAngle;
    /**
     * The angle of the path's current segment<p>
     * The default angle represents the top and is
     * held by the constant
     * {@link PathBuilder#TOP_ANGLE}
     */
    public @Deprecated float endAngle;

    /**
     * Starts at the origin facing TOP_ANGLE with an end angle of 270, the same state moveTo(0, 0)
     * leaves.
     */
    public PathBuilder() { moveTo(0, 0); }

    public PathBuilder(float x, float y) { moveTo(x, y); }

    /**
     * Get the current x of the path.<p>
     * If no segment has been added, the
     * start-x value is returned
     * when a movement has been set through
     * either {@link PathBuilder#moveTo(float, float) moveTo},
     * {@link PathBuilder#reset(float, float, float, float) reset}
     * (with x as the first param),
     * the constructor parameters or the initial x value of 0 will be returned
     *
     * @return The x-value of the path's current segment
     * if any segment has been started,
     * the start-x value of the path if defined
     * or 0 if no movement has occurred
     */
    public float getCurrentX() { return currentX; }

    /**
     * Get the current y of the path.<p>
     * If no segment has been added, the
     * start-y value is returned
     * when a movement has been set through
     * either {@link PathBuilder#moveTo(float, float) moveTo},
     * {@link PathBuilder#reset(float, float, float, float) reset}
     * (with y as the second param),
     * the constructor parameters or the initial y value of 0 will be returned
     *
     * @return The y-value of the path's current segment
     * if any segment has been started,
     * the start-y value of the path if defined
     * or 0 if no movement has occurred
     */
    public float getCurrentY() { return currentY; }

    /**
     * Get the x of the start of the path<p>
     * when a movement has been set through
     * either {@link PathBuilder#moveTo(float, float) moveTo},
     * {@link PathBuilder#reset(float, float, float, float) reset}
     * (with x as the first param),
     * the constructor parameters or the initial x value of 0 will be returned
     *
     * @return The x-value of the path start
     */
    public float getStartX() { return startX;}

    /**
     * Get the y of the start of the path<p>
     * when a movement has been set through
     * either {@link PathBuilder#moveTo(float, float) moveTo},
     * {@link PathBuilder#reset(float, float, float, float) reset}
     * (with y as the second param),
     * the constructor parameters or the initial y value of 0 will be returned
     *
     * @return The y-value of the path start
     */
    public float getStartY() { return startY; }

    /**
     * Check if the path contains at least one segment that
     * supports curves (see {@link CubicSegment} and
     * {@link QuadSegment}).<p>
     * Such segments include:
     * <ul>
     * <li>{@link PathBuilder#addQuad(float, float, float, float) quadratic paths}</li>
     * <li>{@link PathBuilder#addCubic(float, float, float, float, float, float) cubic paths}</li>
     * </ul>
     *
     * @return Whether the path contains at least one segment
     * that is curved
     */
    public boolean isCurved() {
        return curved;
    }

    /**
     * Create a snapshot of the current state of this PathBuilder into
     * a new instance of a {@link SegmentDrawer}
     *
     * @param matrix The matrix to apply when drawing
     * @return An instance of {@link SegmentDrawer}
     * that represents this PathBuilder when drawn
     */
    public @NonNull SegmentDrawer snapshot(Matrix matrix) {
        // Turning to the end angle first puts the closing turn arc into the copied list. This
        // changes the builder: the arc stays in operations and currentAngle moves. turnTo adds no
        // arc when the turn exceeds a half turn.
        turnTo(getEndAngle());
        return new SegmentDrawer() {
            // The matrix and the list are copied now, so a later reset or a change to the caller's
            // matrix does not alter the snapshot. The drawers inside the list are shared, not
            // copied.
            private final Matrix copy = new Matrix(matrix);
            private final List<SegmentDrawer> ops = new ArrayList<>(operations);

            @Override
            public void draw(Matrix matrix, SegmentRenderer ta, int libraryMajorVersion, Canvas canvas) {
                // The matrix argument is ignored. Every operation is drawn with the copy taken at
                // snapshot time.
                for (SegmentDrawer op : ops) {
                    op.draw(copy, ta, libraryMajorVersion, canvas);
                }
            }
        };
    }

    /**
     * Adds a quad path
     *
     * @param x1 X-coordinate of the control point
     * @param y1 Y-coordinate of the control point
     * @param x2 X-coordinate of the end point
     * @param y2 Y-coordinate of the end point
     */
    public void addQuad(float x1, float y1, float x2, float y2) {
        // This adds geometry only. No operation is appended and the current angle is unchanged, so
        // snapshots do not draw this curve.
        QuadSegment segment = new QuadSegment();
        QuadSegment.applyControlX(segment, x1);
        QuadSegment.applyControlY(segment, y1);
        QuadSegment.applyEndX(segment, x2);
        QuadSegment.applyEndY(segment, y2);
        this.segments.add(segment);
        this.curved = true;
        setCurrentX(x2);
        setCurrentY(y2);
    }

    /**
     * Adds a cubic path
     *
     * @param x1 X-coordinate of the 1st control point
     * @param y1 Y-coordinate of the 1st control point
     * @param x2 X-coordinate of the 2nd control point
     * @param y2 Y-coordinate of the 2nd control point
     * @param x3 X-coordinate of the end point
     * @param y3 Y-coordinate of the end point
     */
    public void addCubic(
            float x1, float y1, float x2, float y2, float x3, float y3
    ) {
        // Like addQuad, this only adds geometry and leaves the current angle alone.
        CubicSegment segment = new CubicSegment(x1, y1, x2, y2, x3, y3);
        this.segments.add(segment);
        this.curved = true;
        setCurrentX(x3);
        setCurrentY(y3);
    }

    /**
     * Adds an oval that will be used as a path
     * or connecting piece.
     *
     * @param x1 X-coordinate of the top-left corner
     *           of the oval's bounding box
     * @param y1 Y-coordinate of the top-left corner
     *           of the oval's bounding box
     * @param x2 X-coordinate of the bottom-right corner
     *           of the oval's bounding box
     * @param y2 Y-coordinate of the bottom-right corner
     *           of the oval's bounding box
     * @param start The angle at which to start drawing the arc
     *              where 0 degrees means "right here",
     *              90 degrees means "directly below" etc.
     * @param sweep The size of the arc to be drawn in degrees
     *              can be negative if the arc is turning backwards
     */
    public void addArc(
            float x1, float y1, float x2, float y2,
            float start,
            float sweep
    ) {
        // The arc is added both as geometry and as a drawing operation.
        ArcSegment segment = new ArcSegment(x1, y1, x2, y2);
        ArcSegment.setStartAngleOf(segment, start);
        ArcSegment.setSweepAngleOf(segment, sweep);
        segments.add(segment);
        ArcDrawer drawer = new ArcDrawer(segment);
        float endAngle = start + sweep;
        // A negative sweep runs against the heading, so the entry and exit headings are turned by
        // a half turn. Example: start 30 and sweep -60 give entry (30 + 180) % 360 = 210 and exit
        // (180 - 30) % 360 = 150.
        boolean turningBack = sweep < 0;
        appendOperation(
                drawer,
                turningBack ?
                        (start + HALF_TURN) % 360 : start,
                turningBack ? (HALF_TURN + endAngle) %
                        360f : endAngle);
        // The new current point is where the end angle meets the oval. Example: bounds (0, 0)-(20,
        // 10), start 0 and sweep 90 give centre (10, 5) and radii 10 and 5, so 90 degrees lands on
        // (10, 10).
        double toRad = Math.toRadians(endAngle);
        double cos = Math.cos(toRad);
        double sin = Math.sin(toRad);
        float rwExtra = (x2 - x1) / 2;
        float rhExtra = (y2 - y1) / 2;
        float centreX = (x1 + x2) * 0.5f;
        float centreY = (y1 + y2) * 0.5f;
        setCurrentX(
                centreX + (float) cos * rwExtra
        );
        setCurrentY(
                centreY + (float) sin * rhExtra
        );
    }

    /**
     * Add a line from the current position
     * to the given point.
     *
     * @param x1 The X value to draw towards
     * @param y1 The Y value to draw towards
     */
    public void addLine(float x1, float y1) {
        LineSegment segment = new LineSegment();
        LineSegment.setXOf(segment, x1);
        LineSegment.setYOf(segment, y1);
        segments.add(segment);
        // This captures the current point as the line's origin, so it must run before
        // setCurrentX/Y move the point to x1, y1.
        RotatedLine rotatedLine = new RotatedLine(
                segment, getCurrentX(), getCurrentY()
        );
        // A straight line enters and leaves with the same heading. Adding TOP_ANGLE maps the line
        // angle, which is 0 along +X, into the builder's convention, so a horizontal line gives
        // 270.
        appendOperation(
                rotatedLine,
                rotatedLine.getAngle() + TOP_ANGLE,
                rotatedLine.getAngle() + TOP_ANGLE
        );
        setCurrentX(x1);
        setCurrentY(y1);
    }

    /**
     * Add a corner to the path.<p>
     * If the corner lies on the current position
     * or on x1, y1, a single line to x1, y1 is added.<p>
     * If the corner turns backwards,
     * this method will instead add a line to the
     * corner and a line from there to x1, y1.
     *
     * @param xCorner The X value of the corner position
     * @param yCorner The Y value of the corner position
     * @param x1 The X value to draw towards and away from the corner
     * @param y1 The Y value to draw towards and away from the corner
     */
    public void addCorner(float xCorner, float yCorner, float x1, float y1) {
        // The tolerance is 0.001 per axis. && binds tighter than ||, so a corner that matches
        // either the current point or the end point reduces to one line.
        if(
                Math.abs(xCorner - getCurrentX()) < 0.001f &&
                        Math.abs(yCorner - getCurrentY()) < 0.001f ||
                        Math.abs(xCorner - x1) < 0.001f &&
                                Math.abs(yCorner - y1) < 0.001f
        ) {
            addLine(x1, y1);
            return;
        }
        // Both legs are built before the sweep is known. Only the rounded branch adds them to
        // segments, since addLine adds its own.
        LineSegment l1 = new LineSegment();
        LineSegment.setXOf(l1, xCorner);
        LineSegment.setYOf(l1, yCorner);
        LineSegment l2 = new LineSegment();
        LineSegment.setXOf(l2, x1);
        LineSegment.setYOf(l2, y1);
        // The current point is passed as the segment's cornerX/cornerY. The vertex itself is l1,
        // and l2 is the end point.
        CornerSegment segment = new CornerSegment(
                l1,
                l2,
                getCurrentX(),
                getCurrentY()
        );
        // Positive sweeps are drawn as two straight lines. Only non-positive sweeps get a rounded
        // corner operation, which enters along the incoming leg and leaves along the chord.
        if(segment.getSweep() > 0) {
            addLine(xCorner, yCorner);
            addLine(x1, y1);
        } else {
            segments.add(l1);
            segments.add(l2);
            appendOperation(
                    segment,
                    segment.getIncomingAngle() + TOP_ANGLE,
                    segment.getChordAngle() + TOP_ANGLE
            );

            // Set directly because no addLine call moves the current point in this branch.
            setCurrentX(x1);
            setCurrentY(y1);
        }
    }

    /**
     * Move to the provided X-Y coordinates.<p>
     * <b>This will reset all previous progress</b>
     * and reset the start angle and start X-Y to
     * the provided values
     *
     * @param x1 The X-coordinate to move to
     * @param y1 The Y-coordinate to move to
     *
     * @see PathBuilder#reset(float, float, float, float)
     */
    public void moveTo(float x1, float y1) {
        // The reset angle is TOP_ANGLE with zero change, so the end angle is also 270.
        reset(x1, y1, TOP_ANGLE, 0f);
    }

    /**
     * Reset all previous drawing progress<p>
     * and position to the provided values
     * and a new angle providing it's current
     * angle and an additional angle
     *
     * @param xStart The X-coordinate to reset to
     * @param yStart The Y-coordinate to reset to
     * @param startAngle The angle in degrees to
     *                   reset the angle to
     * @param endAngle The change in angle to
     *                 "reset" to
     */
    public void reset(float xStart, float yStart, float startAngle, float endAngle) {
        setStartX(xStart);
        setStartY(yStart);
        setCurrentX(xStart);
        setCurrentY(yStart);
        setCurrentAngle(startAngle);
        // The end angle is the start plus the change, modulo 360. Example: start 270 and change
        // 180 give 450 % 360 = 90. Java's % keeps the sign, so a negative sum stays negative.
        setEndAngle((startAngle + endAngle) % 360f);
        // Only the builder's lists are cleared. A Path already filled by applyTo is not touched.
        segments.clear();
        operations.clear();
        curved = false;
    }

    /**
     * Inserts a turn arc from the current angle to degree and makes degree current. Only clockwise
     * turns of up to a half turn are drawn. A larger turn returns early and leaves the current
     * angle unchanged.
     */
    public final void turnTo(float degree) {
        if(getCurrentAngle() != degree) {
            // Example: 270 to 0 gives (0 - 270 + 360) % 360 = 90, which is drawn. 0 to 270 gives
            // 270, which is skipped. This assumes both angles lie in [0, 360); otherwise the
            // remainder can fall outside that range.
            float arcAngle = (degree - getCurrentAngle() + 360f) %
                    360f;
            if(arcAngle > HALF_TURN) return;
            // The bounds have zero size at the current point, so the arc carries only a position,
            // a start angle and a sweep. It goes into operations only, never into segments, so
            // applyTo never sees it.
            ArcSegment segment = new ArcSegment(
                    getCurrentX(), getCurrentY(),
                    getCurrentX(), getCurrentY()
            );
            ArcSegment.setStartAngleOf(
                    segment, getCurrentAngle()
            );
            ArcSegment.setSweepAngleOf(
                    segment, arcAngle
            );
            operations.add(new ArcDrawer(segment));
            setCurrentAngle(degree);
        }
    }

    /**
     * The turn arc must be recorded before the operation so that it is drawn first. Afterwards the
     * exit heading becomes current for the next turn.
     */
    public final void appendOperation(
            SegmentDrawer operation,
            float angle,
            float endAngle
    ) {
        turnTo(angle);
        operations.add(operation);
        setCurrentAngle(endAngle);
    }

    /**
     * Apply the segments that have been added
     * through one of the PathBuilder's <code>add()
     * </code> methods to the given path.
     *
     * @param transform the transformations matrix to apply
     * @param path the {@link Path} to apply the segments to
     * @see PathBuilder#addArc(float, float, float, float, float, float)
     * @see PathBuilder#addCorner(float, float, float, float)
     * @see PathBuilder#addCubic(float, float, float, float, float, float)
     * @see PathBuilder#addQuad(float, float, float, float)
     */
    public void applyTo(Matrix transform, Path path) {
        // Segments are replayed in insertion order. No moveTo to startX/startY is emitted, so the
        // segments continue from the path's current point.
        for (int i = 0, s = segments.size(); i < s; i++) {
            segments.get(i).apply(transform, path);
        }
    }

    public final float getCurrentAngle() {
        return currentAngle;
    }

    public final void setCurrentAngle(float currentAngle) {
        this.currentAngle = currentAngle;
    }

    public final float getEndAngle() {
        return endAngle;
    }

    public final void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
    }

    public final void setCurrentX(float currentX) {
        this.currentX = currentX;
    }

    public final void setCurrentY(float currentY) {
        this.currentY = currentY;
    }

    public final void setStartX(float startX) {
        this.startX = startX;
    }

    public final void setStartY(float startY) {
        this.startY = startY;
    }

    /**
     * Geometry that is replayed into an Android Path. matrix holds the inverse transform and is
     * overwritten on every apply call.
     */
    public static abstract class PathSegment {
        public final Matrix matrix = new Matrix();

        public abstract void apply(Matrix matrix, Path path);
    }

    /**
     * A drawing operation. matrix is per-instance working space that draw implementations
     * overwrite.
     */
    public static abstract class SegmentDrawer {
        /**
         * Shared by all drawers. drawIdentity passes it without copying.
         */
        public final static Matrix IDENTITY = new Matrix();
        public final Matrix matrix = new Matrix();
        /**
         * Draws the operation with the identity matrix.
         *
         * @param ta the renderer
         * @param libraryMajorVersion the size value handed to the renderer
         * @param canvas the canvas to draw on
         */
        public final void drawIdentity(
                SegmentRenderer ta,
                int libraryMajorVersion,
                Canvas canvas
        ) {
            draw(IDENTITY, ta, libraryMajorVersion, canvas);
        }
        /**
         * Draws the operation on the provided canvas
         * while applying the specified transformations
         * beforehand.
         *
         * @param matrix The transformations to
         *                        apply to the canvas before drawing
         * @param ta The renderer
         * @param libraryMajorVersion The size value handed to the renderer
         * @param canvas The canvas to draw on
         */
        public abstract void draw(
                Matrix matrix,
                SegmentRenderer ta,
                int libraryMajorVersion,
                Canvas canvas
        );
    }

    /**
     * Holds only the end point. The line starts wherever the path currently ends.
     */
    public static class LineSegment extends PathSegment {
        public float x, y;

        public static float xOf(LineSegment line) {
            return line.x;
        }

        public static float setXOf(LineSegment line, float value) {
            line.x = value;
            return value;
        }

        public static float yOf(LineSegment line) {
            return line.y;
        }

        public static float setYOf(LineSegment line, float value) {
            line.y = value;
            return value;
        }


        @Override
        public void apply(@NonNull Matrix transform, @NonNull Path path) {
            // The path is mapped back into local space, the line is appended in local coordinates,
            // and the path is mapped forward again. The path therefore ends up in transformed
            // space with this segment included.
            Matrix inverse = matrix;
            transform.invert(inverse);
            path.transform(inverse);
            path.lineTo(x, y);
            path.transform(transform);
        }
    }

    /**
     * Draws a line from a fixed origin to the line's end point as a zero-height rectangle rotated
     * about the origin.
     */
    public static class RotatedLine extends SegmentDrawer {

        public final LineSegment line;
        public final float originX, originY;

        public RotatedLine(LineSegment line, float originX, float originY) {
            this.line = line;
            this.originX = originX;
            this.originY = originY;
        }

        @Override
        public void draw(
                Matrix transform,
                @NonNull SegmentRenderer ta,
                int libraryMajorVersion,
                @NonNull Canvas canvas
        ) {
            float y = LineSegment.yOf(line) - originY;
            float x = LineSegment.xOf(line) - originX;
            // Length from the origin to the end point. Example: origin (0, 0) and end (3, 4) give
            // 5.
            float lineLength = (float) Math.hypot(y, x);
            RectF rectangle = new RectF(0, 0, lineLength, 0);
            Matrix matrix = this.matrix;
            // Reset from transform on every call so that rotations from an earlier draw do not
            // accumulate. The pre-operations take effect in reverse order: rotate first, then
            // translate to the origin.
            matrix.set(transform);
            matrix.preTranslate(originX, originY);
            matrix.preRotate(getAngle());
            ta.drawEdge(canvas, matrix, rectangle, libraryMajorVersion);
        }

        public float getAngle() {
            // atan2 uses the signs of both offsets, so the result covers the full circle between
            // -180 and 180 degrees.
            return (float) Math.toDegrees(Math.atan2(LineSegment.yOf(line) - originY,
                    LineSegment.xOf(line) - originX)
            );
        }

    }

    /**
     * A rounded corner made of the incoming leg from (cornerX, cornerY) to l1, an arc at l1, and
     * the outgoing leg from l1 to l2. cornerX/cornerY hold the start of the incoming leg, not the
     * vertex.
     */
    public static class CornerSegment extends SegmentDrawer {

        public final LineSegment l1, l2;
        public final float cornerX, cornerY;

        public CornerSegment(
                LineSegment l1,
                LineSegment l2,
                float cornerX,
                float cornerY
        ) {
            this.l1 = l1;
            this.l2 = l2;
            this.cornerX = cornerX;
            this.cornerY = cornerY;
        }

        @Override
        public void draw(
                Matrix transform,
                SegmentRenderer ta,
                int libraryMajorVersion, Canvas canvas
        ) {
            float sweep = getSweep();
            // Positive sweeps draw nothing here, and addCorner never appends this segment for
            // them.
            if(sweep > 0) {
            } else {
                double prevDist = Math.hypot(
                        LineSegment.xOf(l1) - cornerX,
                        LineSegment.yOf(l1) - cornerY
                );
                double nextDist = Math.hypot(
                        LineSegment.xOf(l2) - LineSegment.xOf(l1),
                        LineSegment.yOf(l2) - LineSegment.yOf(l1)
                );
                // The radius is capped by libraryMajorVersion and by both leg lengths, so the
                // rounding never exceeds the shorter leg.
                float radius = (float) Math.min(
                        libraryMajorVersion,
                        Math.min(
                                prevDist, nextDist
                        )
                );
                // Distance from the vertex to where the rounding meets each leg, radius ·
                // tan(|sweep| / 2). Example: sweep -90 and radius 10 give tan(45°) · 10 = 10.
                double protract = Math.tan(
                        Math.toRadians(-sweep * 0.5f)
                ) * radius;
                // The incoming leg is shortened by protract so it stops where the arc begins. It
                // is skipped when the arc would take up the whole leg.
                if(prevDist > protract) {
                    RectF rect = new RectF(0, 0, (float) (prevDist - protract), 0);
                    // matrix, matrix2 and this.matrix are one object, and each piece resets it
                    // from transform before use.
                    Matrix matrix = this.matrix;
                    matrix.set(transform);
                    matrix.preTranslate(cornerX, cornerY);
                    matrix.preRotate(getIncomingAngle());
                    ta.drawEdge(canvas, matrix, rect, libraryMajorVersion);
                }
                RectF rect = new RectF(
                        0,
                        0, radius * 2, radius * 2
                );
                Matrix matrix = this.matrix;
                matrix.set(transform);
                matrix.preTranslate(
                        LineSegment.xOf(l1),
                        LineSegment.yOf(l1)
                );
                matrix.preRotate(getIncomingAngle());
                matrix.preTranslate(
                        (float) (-protract - radius),
                        (float) -radius * 2
                );
                ta.drawCorner(
                        canvas, matrix, rect, (int) radius, 450f, sweep, new float[] {
                                (float) (radius + protract),
                                radius * 2f
                        }
                );
                // The outgoing leg starts protract past the vertex along the chord. It is skipped
                // under the same condition as the incoming leg.
                if(nextDist > protract) {
                    RectF rect2 = new RectF(0, 0, (float) (nextDist - protract), 0);
                    Matrix matrix2 = this.matrix;
                    matrix2.set(transform);
                    matrix2.preTranslate(
                            LineSegment.xOf(l1),
                            LineSegment.yOf(l1)
                    );
                    matrix2.preRotate(getChordAngle());
                    matrix2.preTranslate(
                            (float) protract, 0
                    );
                    ta.drawEdge(canvas, matrix2, rect2, libraryMajorVersion);
                }
            }
        }

        public float getChordAngle() {
            return (float) Math.toDegrees(
                    Math.atan2(
                            LineSegment.yOf(l2) - LineSegment.yOf(l1),
                            LineSegment.xOf(l2) - LineSegment.xOf(l1)
                    )
            );
        }

        public float getIncomingAngle() {
            return (float) Math.toDegrees(
                    Math.atan2(
                            LineSegment.yOf(l1) - cornerY,
                            LineSegment.xOf(l1) - cornerX
                    )
            );
        }

        /**
         * The turn from the incoming angle to the chord angle, normalised to (-180, 180]. Example:
         * incoming 0 and chord -45 give 315, returned as -45; chord 90 gives 90.
         */
        public float getSweep() {
            float sweep = (getChordAngle() - getIncomingAngle()
                    + 360f) % 360f;
            return sweep <= 180f ? sweep : sweep - 360f;
        }

    }

    /**
     * Draws an ArcSegment with the transform it receives and uses no per-instance matrix.
     */
    public static class ArcDrawer extends SegmentDrawer {
        public final ArcSegment segment;

        public ArcDrawer(ArcSegment segment) {
            this.segment = segment;
        }

        @Override
        public void draw(Matrix transform, @NonNull SegmentRenderer ta, int libraryMajorVersion, @NonNull Canvas canvas) {
            float startAngle = ArcSegment.startAngleOf(segment),
                    sweepAngle = ArcSegment.sweepAngleOf(segment);
            ta.drawArc(
                    canvas,
                    transform, new RectF(
                            ArcSegment.leftOf(segment), ArcSegment.topOf(segment),
                            ArcSegment.rightOf(segment), ArcSegment.bottomOf(segment)
                    ),
                    libraryMajorVersion,
                    startAngle,
                    sweepAngle
            );
        }
    }

    /**
     * endX/endY have private accessors, so code outside the class sets them through the static
     * apply helpers.
     */
    public static class QuadSegment extends PathSegment {
        public @Deprecated float controlX, controlY, endX, endY;
        public static void applyControlX(QuadSegment instance, float x1) {
            instance.setControlX(x1);
        }
        public static void applyControlY(QuadSegment instance, float y1) {
            instance.setControlY(y1);
        }
        public static void applyEndX(QuadSegment instance, float x2) {
            instance.setEndX(x2);
        }
        public static void applyEndY(QuadSegment instance, float y2) {
            instance.setEndY(y2);
        }
        @Override
        public void apply(@NonNull Matrix transform, @NonNull Path path) {
            Matrix inverse = matrix;
            transform.invert(inverse);
            path.transform(inverse);
            path.quadTo(
                    getControlX(),
                    getControlY(),
                    getEndX(),
                    getEndY()
            );
            path.transform(transform);
        }

        private float getEndX() {
            return endX;
        }

        private float getEndY() {
            return endY;
        }

        private void setEndX(float endX) {
            this.endX = endX;
        }

        private void setEndY(float endY) {
            this.endY = endY;
        }

        public final float getControlX() {
            return controlX;
        }

        public final float getControlY() {
            return controlY;
        }

        public final void setControlX(float controlX) {
            this.controlX = controlX;
        }

        public final void setControlY(float controlY) {
            this.controlY = controlY;
        }
    }

    /**
     * The bounds are an oval's box. The angles follow Path.arcTo: degrees clockwise from +X.
     */
    public static class ArcSegment extends PathSegment {

        // Reused bounds passed to Path.arcTo
        public static final RectF BOUNDS = new RectF();
        public @Deprecated float left, top, right, bottom, startAngle, sweepAngle;

        public ArcSegment(
                float left,
                float top,
                float right,
                float bottom
        ) {
            setLeft(left);
            setTop(top);
            setRight(right);
            setBottom(bottom);
        }

        public static float leftOf(ArcSegment instance) {
            return instance.getLeft();
        }
        public static float topOf(ArcSegment instance) {
            return instance.getTop();
        }
        public static float rightOf(ArcSegment instance) {
            return instance.getRight();
        }
        public static float bottomOf(ArcSegment instance) {
            return instance.getBottom();
        }
        public static void setStartAngleOf(ArcSegment instance, float value) {
            instance.setStartAngle(value);
        }
        public static void setSweepAngleOf(ArcSegment instance, float value) {
            instance.setSweepAngle(value);
        }
        public static float startAngleOf(ArcSegment instance) {
            return instance.getStartAngle();
        }
        public static float sweepAngleOf(ArcSegment instance) {
            return instance.getSweepAngle();
        }

        @Override
        public void apply(@NonNull Matrix transform, @NonNull Path path) {
            Matrix inverse = matrix;
            transform.invert(inverse);
            path.transform(inverse);
            // Every ArcSegment shares this one RectF. It is refilled on every call, so no value
            // carries over.
            RectF bounds = BOUNDS;
            bounds.set(
                    getLeft(),
                    getTop(),
                    getRight(),
                    getBottom()
            );
            // With forceMoveTo false, Path.arcTo joins the path's last point to the arc's start
            // with a line when they differ, rather than starting a new contour.
            path.arcTo(
                    bounds,
                    getStartAngle(),
                    getSweepAngle(),
                    false
            );
            path.transform(transform);
        }

        public final float getLeft() {
            return left;
        }

        public final void setLeft(float left) {
            this.left = left;
        }

        public final float getTop() {
            return top;
        }

        public final void setTop(float top) {
            this.top = top;
        }

        public final float getRight() {
            return right;
        }

        public final void setRight(float right) {
            this.right = right;
        }

        public final float getBottom() {
            return bottom;
        }

        public final void setBottom(float bottom) {
            this.bottom = bottom;
        }

        public final float getStartAngle() {
            return startAngle;
        }

        public final void setStartAngle(float startAngle) {
            this.startAngle = startAngle;
        }

        public final float getSweepAngle() {
            return sweepAngle;
        }

        public final void setSweepAngle(float sweepAngle) {
            this.sweepAngle = sweepAngle;
        }

    }

    /**
     * Two control points and an end point. The curve starts at the path's current point.
     */
    public static class CubicSegment extends PathSegment {
        public float controlX1, controlY1, controlX2, controlY2, endX, endY;

        public CubicSegment(
                float controlX1,
                float controlY1,
                float controlX2,
                float controlY2,
                float endX,
                float endY
        ) {
            setControlX1(controlX1);
            setControlY1(controlY1);
            setControlX2(controlX2);
            setControlY2(controlY2);
            setEndX(endX);
            setEndY(endY);
        }

        @Override
        public void apply(@NonNull Matrix transform, @NonNull Path path) {
            Matrix inverse = matrix;
            transform.invert(inverse);
            path.transform(inverse);
            path.cubicTo(
                    getControlX1(), getControlY1(),
                    getControlX2(), getControlY2(),
                    getEndX(), getEndY()
            );
            path.transform(transform);
        }

        public final float getControlX1() {
            return controlX1;
        }

        public final void setControlX1(float controlX1) {
            this.controlX1 = controlX1;
        }

        public final float getControlY1() {
            return controlY1;
        }

        public final void setControlY1(float controlY1) {
            this.controlY1 = controlY1;
        }

        public final float getControlX2() {
            return controlX2;
        }

        public final void setControlX2(float controlX2) {
            this.controlX2 = controlX2;
        }

        public final float getControlY2() {
            return controlY2;
        }

        public final void setControlY2(float controlY2) {
            this.controlY2 = controlY2;
        }

        public final float getEndX() {
            return endX;
        }

        public final void setEndX(float endX) {
            this.endX = endX;
        }

        public final float getEndY() {
            return endY;
        }

        public final void setEndY(float endY) {
            this.endY = endY;
        }

    }

}
