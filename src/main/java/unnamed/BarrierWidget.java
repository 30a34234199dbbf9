/*
 * Configures a barrier helper from a chosen side and margin. setSide and margin only store
 * values, and apply creates the Barrier on first use, then pushes a numeric direction and
 * the margin into it.
 */
package unnamed;

import androidx.constraintlayout.core.state.ConstraintReference;
import androidx.constraintlayout.core.state.HelperReference;
import androidx.constraintlayout.core.state.State;
import androidx.constraintlayout.core.widgets.Barrier;
import androidx.constraintlayout.core.widgets.HelperWidget;

public class BarrierWidget extends HelperReference {
    public State.Direction side;
    public int margin;
    public Barrier barrierHelper;

    public BarrierWidget(State constraintWidget) {
        super(constraintWidget, State.Helper.BARRIER);
    }

    @Override
    public HelperWidget getHelperWidget() {
        if (this.barrierHelper == null) {
            this.barrierHelper = new Barrier();
        }
        return this.barrierHelper;
    }

    public void setSide(State.Direction side) {
        this.side = side;
    }

    @Override
    public void apply() {
        getHelperWidget();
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
        barrierHelper.setBarrierType(direction);
        barrierHelper.setMargin(margin);


    }

    @Override
    public ConstraintReference margin(int margin) {
        this.margin = margin;
        return this;
    }

    @Override
    public ConstraintReference margin(Object margin) {
        margin(mState.convertDimension(margin));
        return this;
    }

}
