package unnamed;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores repeated clicks within an interval (500 ms unless given) and hands
 * each accepted click to {@link #onClick()}.
 */
public abstract class ClickAction implements View.OnClickListener {

    private final long interval;
    private long lastClickTime;
    private boolean clicked;

    public ClickAction() {
        this(500L);
    }

    public ClickAction(long interval) {
        this.interval = interval;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < interval) return;
        clicked = true;
        lastClickTime = now;
        onClick();
    }

    public abstract void onClick();
}
