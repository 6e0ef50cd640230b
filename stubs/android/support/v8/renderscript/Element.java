// Replacement for the RenderScript support library (android.support.v8.renderscript), in plain
// Java: the data type of one cell of an Allocation. Only the 4 x 8-bit pixel (RGBA) type is made.
package android.support.v8.renderscript;

public class Element {
    private final int mVectorSize;

    private Element(int vectorSize) {
        mVectorSize = vectorSize;
    }

    /** Four unsigned 8-bit channels per cell: an RGBA_8888 pixel. */
    public static Element U8_4(RenderScript rs) {
        return new Element(4);
    }

    public int getVectorSize() {
        return mVectorSize;
    }

    /** Same kind of cell. */
    public boolean isCompatible(Element e) {
        return e != null && e.mVectorSize == mVectorSize;
    }
}
