/*
 * Configures a barrier helper from a chosen side and margin. setSide and setMargin only store
 * values, and apply creates the BarrierHelper on first use, then pushes a numeric direction and
 * the margin into it.
 */
package unnamed;

public class BarrierWidget extends WidgetBase {
    public ConstraintWidget.Side side;
    public int margin;
    public BarrierHelper barrierHelper;

    public BarrierWidget(ConstraintWidget constraintWidget) {
        super(constraintWidget, ConstraintWidget.BarrierType.BARRIER);
    }

    @Override
    public Helper getHelper() {
        if (this.barrierHelper == null) {
            this.barrierHelper = new BarrierHelper();
        }
        return this.barrierHelper;
    }

    public void setSide(ConstraintWidget.Side side) {
        this.side = side;
    }

    @Override
    public void apply() {
        getHelper();
        int direction = 0;
        // RIGHT and END map to 1, TOP to 2, BOTTOM to 3, and any other side to 0; side must be set
        // before apply, because switching on a null enum throws NullPointerException.
        switch (side) {
            case RIGHT:
            case END:
                direction = 1;
                break;
            case TOP:
                direction = 2;
                break;
            case BOTTOM:
                direction = 3;
                break;
            default:
                direction = 0;
                break;
        }
        barrierHelper.setDirection(direction);
        barrierHelper.setMargin(margin);


    }

    @Override
    public Builder setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    @Override
    public Builder setMargin(Object margin) {
        setMargin(ObjectUtils.toInt(margin));
        return this;
    }

}
