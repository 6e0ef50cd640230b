// Replacement for the RenderScript support library (android.support.v8.renderscript), in plain
// Java: the shape of an Allocation (element and 2D size).
package android.support.v8.renderscript;

public class Type {
    private final Element mElement;
    private final int mX;
    private final int mY;

    Type(Element element, int x, int y) {
        mElement = element;
        mX = x;
        mY = y;
    }

    public Element getElement() {
        return mElement;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getCount() {
        return mX * mY;
    }
}
