// Small working replacement for AChartEngine (org.achartengine.renderer.XYMultipleSeriesRenderer):
// how the whole chart is drawn (colours, grid, zoom buttons) plus one renderer per series.
// Defaults as in AChartEngine.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    /** A colour value meaning "not set": nothing is painted. */
    public static final int NO_COLOR = 0;
    private static final int TEXT_COLOR = Color.LTGRAY;

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    private boolean mApplyBackgroundColor;
    private int mBackgroundColor = Color.BLACK;
    private int mMarginsColor = NO_COLOR;
    private int mAxesColor = TEXT_COLOR;
    private int mLabelsColor = TEXT_COLOR;
    private int mXLabelsColor = TEXT_COLOR;
    private int[] mYLabelsColor = {TEXT_COLOR};
    private boolean mShowGrid;
    private int mGridColor = Color.argb(75, 200, 200, 200);
    private boolean mZoomButtonsVisible;
    private boolean mClickEnabled;
    private int mSelectableBuffer = 15;
    private float mLabelsTextSize = 10;
    private int mXLabels = 5;
    private int mYLabels = 5;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    /** Whether the background and margins colours are painted at all. */
    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getAxesColor() {
        return mAxesColor;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public int getLabelsColor() {
        return mLabelsColor;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return scale < mYLabelsColor.length ? mYLabelsColor[scale] : TEXT_COLOR;
    }

    /** The colour of the y labels of the given y scale (0 is the only one used). */
    public void setYLabelsColor(int scale, int color) {
        if (scale >= mYLabelsColor.length) {
            int[] grown = new int[scale + 1];
            java.util.Arrays.fill(grown, TEXT_COLOR);
            System.arraycopy(mYLabelsColor, 0, grown, 0, mYLabelsColor.length);
            mYLabelsColor = grown;
        }
        mYLabelsColor[scale] = color;
    }

    public boolean isShowGrid() {
        return mShowGrid;
    }

    public void setShowGrid(boolean showGrid) {
        mShowGrid = showGrid;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public boolean isZoomButtonsVisible() {
        return mZoomButtonsVisible;
    }

    /** Whether the zoom in / zoom out / fit buttons are shown on the chart. */
    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public boolean isClickEnabled() {
        return mClickEnabled;
    }

    /** Whether a tap on the chart goes to its click listener instead of panning. */
    public void setClickEnabled(boolean enabled) {
        mClickEnabled = enabled;
    }

    public int getSelectableBuffer() {
        return mSelectableBuffer;
    }

    /** How near (in pixels) a tap must be to a point to select it. */
    public void setSelectableBuffer(int buffer) {
        mSelectableBuffer = buffer;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public int getXLabels() {
        return mXLabels;
    }

    public int getYLabels() {
        return mYLabels;
    }
}
