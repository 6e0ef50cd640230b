// Small working replacement for AChartEngine (org.achartengine.GraphicalView): a View that draws
// the dataset as a line chart: background and margins, axes, x/y labels (dates for a time chart),
// optional grid, each series' line and point marks (scaled to the data's min/max), optional value
// labels, a legend, and zoom in / zoom out / fit buttons; dragging pans.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GraphicalView extends View {
    /**
     * Fixed in this stub, while AChartEngine takes the zoom factor from the renderer's zoom rate.
     */
    private static final double ZOOM_RATE = 1.5;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    /** Formats x values of a time chart; null for a numeric x axis. */
    private final SimpleDateFormat mDateFormat;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    /** Shown range {minX, maxX, minY, maxY}; null while it follows the data. */
    private double[] mRange;
    private final RectF mPlot = new RectF();
    private final RectF[] mZoomButtons = {new RectF(), new RectF(), new RectF()};
    private int mDownButton = -1;
    private float mLastX, mLastY;
    private boolean mMoved;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mDateFormat = dateFormat == null ? null : new SimpleDateFormat(dateFormat);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** Redraws the chart (from any thread). */
    public void repaint() {
        postInvalidate();
    }

    /** {minX, maxX, minY, maxY} of all series, widened where all values are equal; null if empty. */
    private double[] dataRange() {
        double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        boolean any = false;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                any = true;
                r[0] = Math.min(r[0], series.getX(i));
                r[1] = Math.max(r[1], series.getX(i));
                r[2] = Math.min(r[2], series.getY(i));
                r[3] = Math.max(r[3], series.getY(i));
            }
        }
        if (!any) {
            return null;
        }
        if (r[0] == r[1]) {
            double pad = mDateFormat != null ? 24 * 60 * 60 * 1000L : 1;
            r[0] -= pad;
            r[1] += pad;
        }
        if (r[2] == r[3]) {
            r[2] -= 1;
            r[3] += 1;
        }
        return r;
    }

    /**
     * No chart title or axis titles are drawn here, though AChartEngine draws the renderer's when
     * they are set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = mDensity;
        int w = getWidth();
        int h = getHeight();
        float textSize = mRenderer.getLabelsTextSize() * d;
        mPaint.setTextSize(textSize);
        mPaint.setStrokeWidth(d);
        if (mRenderer.isApplyBackgroundColor() && mRenderer.getMarginsColor() != XYMultipleSeriesRenderer.NO_COLOR) {
            canvas.drawColor(mRenderer.getMarginsColor());
        }
        // The renderer's own axis minimums and maximums are never consulted here, so the shown
        // range is the data's or the one left by panning and zooming, unlike AChartEngine, which
        // honours values set on the renderer.
        double[] range = mRange != null ? mRange : dataRange();

        // Labels of both axes (none without data)
        List<Double> yValues = new ArrayList<Double>();
        List<Double> xValues = new ArrayList<Double>();
        float yLabelWidth = 0;
        if (range != null) {
            yValues = niceValues(range[2], range[3], mRenderer.getYLabels());
            for (double v : yValues) {
                yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(label(v)));
            }
        }

        // Legend rows at the bottom
        float lineHeight = textSize * 1.5f;
        float legendSample = 20 * d;
        List<float[]> legendPos = new ArrayList<float[]>();
        float lx = 10 * d;
        int rows = mDataset.getSeriesCount() > 0 ? 1 : 0;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            String title = String.valueOf(mDataset.getSeriesAt(s).getTitle());
            float itemWidth = legendSample + 5 * d + mPaint.measureText(title) + 15 * d;
            if (lx + itemWidth > w && lx > 10 * d) {
                rows++;
                lx = 10 * d;
            }
            legendPos.add(new float[] {lx, rows});
            lx += itemWidth;
        }

        float left = 10 * d + yLabelWidth + 5 * d;
        float top = 20 * d;
        float right = w - 20 * d;
        float bottom = h - 10 * d - lineHeight - rows * lineHeight;
        if (right <= left || bottom <= top) {
            return;
        }
        mPlot.set(left, top, right, bottom);
        if (mRenderer.isApplyBackgroundColor()) {
            mPaint.setColor(mRenderer.getBackgroundColor());
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mPlot, mPaint);
        }

        if (range != null) {
            if (mDateFormat != null) {
                float labelWidth = mPaint.measureText(mDateFormat.format(new Date((long) range[1]))) * 1.3f;
                int count = (int) Math.max(1, Math.min(mRenderer.getXLabels(), (right - left) / labelWidth));
                for (int i = 0; i < count; i++) {
                    xValues.add(count == 1 ? range[0] : range[0] + (range[1] - range[0]) * i / (count - 1));
                }
            } else {
                xValues = niceValues(range[0], range[1], mRenderer.getXLabels());
            }
            // Grid, y labels, x labels
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            for (double v : yValues) {
                float y = toY(v, range);
                if (mRenderer.isShowGrid()) {
                    mPaint.setColor(mRenderer.getGridColor());
                    canvas.drawLine(left, y, right, y, mPaint);
                }
                mPaint.setColor(mRenderer.getYLabelsColor(0));
                canvas.drawText(label(v), left - 5 * d, y + textSize / 3, mPaint);
            }
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (double v : xValues) {
                float x = toX(v, range);
                if (mRenderer.isShowGrid()) {
                    mPaint.setColor(mRenderer.getGridColor());
                    canvas.drawLine(x, top, x, bottom, mPaint);
                }
                mPaint.setColor(mRenderer.getXLabelsColor());
                String text = mDateFormat != null ? mDateFormat.format(new Date((long) v)) : label(v);
                float half = mPaint.measureText(text) / 2;
                canvas.drawText(text, Math.max(half, Math.min(w - half, x)), bottom + 4 * d + textSize, mPaint);
            }
        }

        // Axes
        mPaint.setColor(mRenderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);

        // Series: lines, point marks and value labels, clipped near the plot area
        if (range != null) {
            float pointSize = 3 * d;
            canvas.save();
            canvas.clipRect(0, top - textSize * 2, w, bottom + pointSize);
            for (int s = 0; s < mDataset.getSeriesCount(); s++) {
                XYSeries series = mDataset.getSeriesAt(s);
                XYSeriesRenderer r = mRenderer.getSeriesRendererAt(s);
                mPaint.setColor(r.getColor());
                mPaint.setStyle(Paint.Style.STROKE);
                Path line = new Path();
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = toX(series.getX(i), range);
                    float y = toY(series.getY(i), range);
                    if (i == 0) {
                        line.moveTo(x, y);
                    } else {
                        line.lineTo(x, y);
                    }
                }
                canvas.drawPath(line, mPaint);
                mPaint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = toX(series.getX(i), range);
                    float y = toY(series.getY(i), range);
                    drawPoint(canvas, r.getPointStyle(), x, y, pointSize);
                    if (r.isDisplayChartValues()) {
                        mPaint.setStyle(Paint.Style.FILL);
                        canvas.drawText(label(series.getY(i)), x, y - pointSize - 3 * d, mPaint);
                        mPaint.setStyle(Paint.Style.STROKE);
                    }
                }
            }
            canvas.restore();
        }

        // Legend: a sample of the series' line and mark, then its title
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            float x = legendPos.get(s)[0];
            float y = bottom + lineHeight + legendPos.get(s)[1] * lineHeight;
            XYSeriesRenderer r = mRenderer.getSeriesRendererAt(s);
            mPaint.setColor(r.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x, y - textSize / 3, x + legendSample, y - textSize / 3, mPaint);
            drawPoint(canvas, r.getPointStyle(), x + legendSample / 2, y - textSize / 3, 3 * d);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRenderer.getLabelsColor());
            canvas.drawText(String.valueOf(mDataset.getSeriesAt(s).getTitle()), x + legendSample + 5 * d, y, mPaint);
        }

        // Zoom buttons: zoom in, zoom out, fit to the data
        if (mRenderer.isZoomButtonsVisible()) {
            float size = 28 * d;
            String[] glyphs = {"+", "\u2212", "1:1"};
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < 3; i++) {
                RectF b = mZoomButtons[i];
                // The buttons are drawn as text glyphs in this stub rather than the zoom icons
                // AChartEngine draws.
                b.set(right - (3 - i) * (size + 4 * d), bottom - size - 4 * d, right - (3 - i) * (size + 4 * d) + size, bottom - 4 * d);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0x99666666);
                canvas.drawRoundRect(b, 4 * d, 4 * d, mPaint);
                mPaint.setColor(0xffffffff);
                canvas.drawText(glyphs[i], b.centerX(), b.centerY() + textSize / 3, mPaint);
            }
        } else {
            for (RectF b : mZoomButtons) {
                b.setEmpty();
            }
        }
    }

    private float toX(double x, double[] range) {
        return (float) (mPlot.left + (x - range[0]) / (range[1] - range[0]) * mPlot.width());
    }

    private float toY(double y, double[] range) {
        return (float) (mPlot.bottom - (y - range[2]) / (range[3] - range[2]) * mPlot.height());
    }

    private void drawPoint(Canvas canvas, PointStyle style, float x, float y, float size) {
        Path p = new Path();
        switch (style) {
        case X:
            canvas.drawLine(x - size, y - size, x + size, y + size, mPaint);
            canvas.drawLine(x - size, y + size, x + size, y - size, mPaint);
            return;
        case CIRCLE:
            canvas.drawCircle(x, y, size, mPaint);
            return;
        case SQUARE:
            canvas.drawRect(x - size, y - size, x + size, y + size, mPaint);
            return;
        case TRIANGLE:
            p.moveTo(x, y - size - size / 2);
            p.lineTo(x - size, y + size);
            p.lineTo(x + size, y + size);
            break;
        case DIAMOND:
            p.moveTo(x, y - size);
            p.lineTo(x - size, y);
            p.lineTo(x, y + size);
            p.lineTo(x + size, y);
            break;
        default: // POINT
            canvas.drawPoint(x, y, mPaint);
            return;
        }
        p.close();
        canvas.drawPath(p, mPaint);
    }

    /** Round values (steps of 1, 2 or 5 times a power of ten) from min to max, about count of them. */
    private static List<Double> niceValues(double min, double max, int count) {
        List<Double> values = new ArrayList<Double>();
        double raw = (max - min) / Math.max(1, count);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double step = (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * magnitude;
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
            values.add(Math.round(v / step) * step);
        }
        return values;
    }

    /** A whole number without decimals, otherwise up to three decimals. */
    private static String label(double value) {
        if (value == Math.round(value)) {
            return Long.toString(Math.round(value));
        }
        return Double.toString(Math.round(value * 1000) / 1000.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only a single pointer is followed here, while AChartEngine also zooms with a two-finger
        // pinch when zoom is enabled.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownButton = -1;
            for (int i = 0; i < mZoomButtons.length; i++) {
                if (mZoomButtons[i].contains(x, y)) {
                    mDownButton = i;
                }
            }
            mLastX = x;
            mLastY = y;
            mMoved = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            double[] range = mRange != null ? mRange : dataRange();
            // Dragging pans without checking the renderer's pan setting, which AChartEngine obeys.
            if (mDownButton < 0 && range != null && mPlot.width() > 0 && mPlot.height() > 0
                    && (mMoved || Math.abs(x - mLastX) + Math.abs(y - mLastY) > 8 * mDensity)) {
                double dx = (x - mLastX) / mPlot.width() * (range[1] - range[0]);
                double dy = (y - mLastY) / mPlot.height() * (range[3] - range[2]);
                mRange = new double[] {range[0] - dx, range[1] - dx, range[2] + dy, range[3] + dy};
                mLastX = x;
                mLastY = y;
                mMoved = true;
                invalidate();
            }
            return true;
        case MotionEvent.ACTION_UP:
            if (mDownButton >= 0 && mZoomButtons[mDownButton].contains(x, y)) {
                if (mDownButton == 2) {
                    mRange = null;
                } else {
                    zoom(mDownButton == 0 ? ZOOM_RATE : 1 / ZOOM_RATE);
                }
                invalidate();
            } else if (!mMoved && mDownButton < 0 && mRenderer.isClickEnabled()) {
                performClick();
            }
            mDownButton = -1;
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Shows the middle 1/factor of the current range (factor < 1 widens it). */
    private void zoom(double factor) {
        double[] range = mRange != null ? mRange : dataRange();
        if (range == null) {
            return;
        }
        double cx = (range[0] + range[1]) / 2;
        double cy = (range[2] + range[3]) / 2;
        double hx = (range[1] - range[0]) / 2 / factor;
        double hy = (range[3] - range[2]) / 2 / factor;
        mRange = new double[] {cx - hx, cx + hx, cy - hy, cy + hy};
    }
}
