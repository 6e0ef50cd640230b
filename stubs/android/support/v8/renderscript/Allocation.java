// Replacement for the RenderScript support library (android.support.v8.renderscript), in plain
// Java: a 2D block of RGBA_8888 pixels, held as premultiplied ARGB ints (the way a Bitmap keeps
// them), copied from and back to a Bitmap.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    private final Type mType;
    /** Premultiplied ARGB, row by row. */
    final int[] mData;

    private Allocation(Type type) {
        mType = type;
        mData = new int[type.getCount()];
    }

    /** An allocation holding a copy of the bitmap's pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        Allocation a = new Allocation(new Type(Element.U8_4(rs), b.getWidth(), b.getHeight()));
        b.getPixels(a.mData, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int i = 0; i < a.mData.length; i++) {
            int c = a.mData[i];
            int alpha = c >>> 24;
            if (alpha != 255) {
                a.mData[i] = (alpha << 24) | (((c >> 16) & 0xff) * alpha / 255 << 16)
                        | (((c >> 8) & 0xff) * alpha / 255 << 8) | ((c & 0xff) * alpha / 255);
            }
        }
        return a;
    }

    /** A cleared allocation of the given type. */
    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    /** Writes the pixels into the bitmap, which must be mutable and of the same size. */
    public void copyTo(Bitmap b) {
        if (b.getWidth() != mType.getX() || b.getHeight() != mType.getY()) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        int[] pixels = new int[mData.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = mData[i];
            int alpha = c >>> 24;
            if (alpha == 255 || alpha == 0) {
                pixels[i] = alpha == 0 ? 0 : c;
            } else {
                pixels[i] = (alpha << 24) | (unpremultiply((c >> 16) & 0xff, alpha) << 16)
                        | (unpremultiply((c >> 8) & 0xff, alpha) << 8) | unpremultiply(c & 0xff, alpha);
            }
        }
        b.setPixels(pixels, 0, mType.getX(), 0, 0, mType.getX(), mType.getY());
    }

    private static int unpremultiply(int value, int alpha) {
        return Math.min(255, (value * 255 + alpha / 2) / alpha);
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
