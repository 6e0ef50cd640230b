// Small working replacement for AChartEngine (org.achartengine.model.XYSeries): a titled series of
// (x, y) points, kept in x order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String mTitle;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    /** Adds a point after any points with an x not greater than x. */
    public synchronized void add(double x, double y) {
        int i = mPoints.size();
        while (i > 0 && mPoints.get(i - 1)[0] > x) {
            i--;
        }
        mPoints.add(i, new double[] {x, y});
    }

    public synchronized int getItemCount() {
        return mPoints.size();
    }

    public synchronized double getX(int index) {
        return mPoints.get(index)[0];
    }

    public synchronized double getY(int index) {
        return mPoints.get(index)[1];
    }
}
