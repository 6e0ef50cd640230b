// Small working replacement for AChartEngine (org.achartengine.renderer.XYSeriesRenderer): how one
// series is drawn (colour, point marks, value labels). Defaults as in AChartEngine.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int mColor = Color.BLUE;
    private PointStyle mPointStyle = PointStyle.POINT;
    private boolean mDisplayChartValues = false;

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public PointStyle getPointStyle() {
        return mPointStyle;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }

    public boolean isDisplayChartValues() {
        return mDisplayChartValues;
    }

    /** Whether each point's y value is written next to it. */
    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }
}
