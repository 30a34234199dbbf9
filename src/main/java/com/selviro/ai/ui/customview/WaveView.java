/*
 * Keeps up to 120 peak levels in a sliding array and draws them as bars aligned to the right edge.
 * addWaveData takes samples only between startWave and stopWave and only while not paused.
 * startWave clears the bars, while stopWave and holdWave keep the bars already drawn.
 */
package com.selviro.ai.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Draws the recording's waveform: a bar per block of PCM samples (its peak), newest on the right.
 * started, paused and held states only decide whether new data is taken and the view redrawn.
 */
public class WaveView extends View {

    /**
     * Each bar gets width/120 of the view, so exactly this many fit across it.
     */
    private static final int MAX_BARS = 120;

    private final float[] bars = new float[MAX_BARS];
    private int count;
    private boolean running;
    private boolean paused;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setWaveColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void startWave() {
        running = true;
        paused = false;
        count = 0;
        invalidate();
    }

    public void stopWave() {
        running = false;
        paused = false;
        invalidate();
    }

    public void pauseWave() {
        paused = true;
    }

    public void resumeWave() {
        paused = false;
    }

    /** Keeps the bars drawn so far without taking new data. */
    public void holdWave() {
        paused = true;
        invalidate();
    }

    public void addWaveData(short[] data, int length) {
        if (!running || paused || data == null) {
            return;
        }
        int peak = 0;
        for (int i = 0; i < Math.min(length, data.length); i++) {
            peak = Math.max(peak, Math.abs((int) data[i]));
        }
        // When the array is full, the oldest bar drops off the left and the rest shift one place,
        // so count never exceeds MAX_BARS.
        if (count == MAX_BARS) {
            System.arraycopy(bars, 1, bars, 0, MAX_BARS - 1);
            count--;
        }
        // The peak is scaled to 0..1, for example 16384 gives 0.5; the int cast makes the abs of
        // -32768 equal 32768, which gives exactly 1.
        bars[count++] = peak / 32768f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float step = w / MAX_BARS;
        float mid = h / 2f;
        for (int i = 0; i < count; i++) {
            // The half-height is at least one pixel, so silence still draws a thin bar.
            float half = Math.max(1f, bars[i] * mid);
            // The newest bar (i = count - 1) starts one step from the right edge, for example
            // width 1200 gives step 10 and x = 1190.
            float x = w - (count - i) * step;
            canvas.drawRect(x, mid - half, x + step * 0.6f, mid + half, paint);
        }
    }
}
