// Small working replacement for AChartEngine (org.achartengine.chart.PointStyle): the marks drawn
// at the data points of a series.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
