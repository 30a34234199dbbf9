/*
 * Draws a combined chart through one sub-renderer per chart type that has data, built in the
 * chart's draw order. Each drawing call is forwarded to the sub-renderers in list order, so
 * earlier entries are painted first. The chart is held through a weak reference; once it is
 * collected, createRenderers leaves the list empty and drawHighlighted returns without drawing.
 * For highlights, each sub-renderer's data group is located in the combined data and only the
 * matching highlights are passed on, with the highlights list reused as scratch space between
 * sub-renderers.
 */
package unnamed;

import android.graphics.Canvas;
import android.util.Log;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 组合的图表渲染器
 */
public class CombinedChartRenderer extends ChartRenderer {

    /**
     * 所有图表的渲染器列表
     */
    public List<ChartRenderer> renderers = new ArrayList<>(5);

    /**
     * Weak so the renderer does not keep the chart alive; each use must check the result of get()
     * for null.
     */
    public WeakReference<Chart> chartRef;

    public CombinedChartRenderer(CombinedChart chart, ChartAnimation animator, ChartViewport viewPortHandler){
        super(animator, viewPortHandler);
        this.chartRef = new WeakReference<Chart>(chart);
        createRenderers();
    }

    @Override
    public void drawData(Canvas c) {
        for (ChartRenderer renderer : renderers) {
            renderer.drawData(c);
        }
    }

    @Override
    public void drawGridBackground(Canvas c) {
        for (ChartRenderer renderer : renderers) {
            renderer.drawGridBackground(c);
        }
    }

    /**
     * Reused buffer that drawHighlighted refills for every sub-renderer; its contents mean
     * something only during that call.
     */
    public List<Highlight> highlights = new ArrayList<>();

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        Chart chart = chartRef.get();
        if (chart == null) {
            return;
        }
        for (ChartRenderer renderer : renderers) {
            // Stays -1 when the renderer is not one of the five listed types or its data group is
            // not found in the combined data; then only highlights whose c() is -1 pass the filter
            // below.
            int index = -1;
            ChartDataGroup dataProvider = null;
            if (renderer instanceof BarChartRenderer) {
                dataProvider = ((BarChartRenderer) renderer).h.v();
            } else if (renderer instanceof LineChartRenderer) {
                dataProvider = ((LineChartRenderer) renderer).i.r();
            } else if (renderer instanceof CandleStickChartRenderer) {
                dataProvider = ((CandleStickChartRenderer) renderer).i.y();
            } else if (renderer instanceof ScatterChartRenderer) {
                dataProvider = ((ScatterChartRenderer) renderer).i.c();
            } else if (renderer instanceof BubbleChartRenderer) {
                dataProvider = ((BubbleChartRenderer) renderer).h.b();
            }
            if (dataProvider != null) {
                // 通过 dataProvider 找到在所有图表列表中的位置
                index = ((CombinedChartData) chart.getData()).getDataGroups().indexOf(dataProvider);
            }

            // 后面的参数只需要renderer的所属的图标的高亮点
            this.highlights.clear();
            for (Highlight h : indices) {
                // Example: given highlights whose c() values are 0, 1 and -1, the renderer whose
                // data group sits at index 1 receives the second and third.
                if (h.c() == index || h.c() == -1) { // -1的话说明是可以操作所有图表
                    this.highlights.add(h);
                }
            }
            // toArray copies the filtered entries, so clearing the shared list for the next
            // renderer leaves what this one received unchanged.
            renderer.drawHighlighted(c, this.highlights.toArray(new Highlight[this.highlights.size()]));
        }
    }

    @Override
    public void drawValue(Canvas c, String valueText, float x, float y, int color) {
        Log.e("MPAndroidChart", "Erroneous call to drawValue() in CombinedChartRenderer!");
    }

    @Override
    public void drawExtras(Canvas c) {
        for (ChartRenderer renderer : renderers) {
            renderer.drawExtras(c);
        }
    }

    @Override
    public void initBuffers() {
        for (ChartRenderer renderer : renderers) {
            renderer.initBuffers();
        }
    }

    /**
     * 根据组合图表的drawOrder参数，判断渲染器提供哪些图表的渲染
     */
    public void createRenderers() {
        // Cleared first so repeated calls rebuild rather than append; a type repeated in the draw
        // order still adds a second renderer of that type.
        renderers.clear();
        CombinedChart chart = (CombinedChart) chartRef.get();
        if (chart == null) return;
        CombinedChart.DrawOrder[] orders = chart.getDrawOrder();
        // A type named in the draw order but without data gets no renderer, so list positions need
        // not match draw order positions.
        for (CombinedChart.DrawOrder order : orders) {
            switch (order) {
                case BAR:
                    if (chart.getBarData() != null) {
                        renderers.add(new BarChartRenderer(chart, animator, viewPortHandler));
                    }
                    break;
                case LINE:
                    if (chart.getLineData() != null) {
                        renderers.add(new LineChartRenderer(chart, animator, viewPortHandler));
                    }
                    break;
                case CANDLE:
                    if (chart.getCandleData() != null) {
                        renderers.add(new CandleStickChartRenderer(chart, animator, viewPortHandler));
                    }
                    break;
                case SCATTER:
                    if (chart.getScatterData() != null) {
                        renderers.add(new ScatterChartRenderer(chart, animator, viewPortHandler));
                    }
                    break;
                case BUBBLE:
                    if (chart.getBubbleData() != null) {
                        renderers.add(new BubbleChartRenderer(chart, animator, viewPortHandler));
                    }
                    break;
            }
        }
    }

    public ChartRenderer getRenderer(int index) {
        // Out-of-range indices return null instead of throwing.
        if (index < 0 || index >= renderers.size())
            return null;
        return renderers.get(index);
    }

    /**
     * Returns the live list, so changes made through it alter what is drawn.
     */
    public List<ChartRenderer> getRenderers() {
        return renderers;
    }

    public void setRenderers(List<ChartRenderer> renderers) {
        this.renderers = renderers;
    }
}
