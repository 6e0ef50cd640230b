// Replacement for the RenderScript support library (android.support.v8.renderscript), in plain
// Java: the Gaussian blur intrinsic (separable kernel, sigma = 0.4 * radius + 0.6 as the
// intrinsic uses, edges clamped) over premultiplied RGBA pixels.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    /** The element must be U8_4 (pixels). */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        if (!e.isCompatible(Element.U8_4(rs))) {
            throw new IllegalArgumentException("Unsuported element type.");
        }
        return new ScriptIntrinsicBlur();
    }

    /** Blur radius in pixels, 0 < radius <= 25 (default 5). */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        mRadius = radius;
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    /** Blurs the input into aout (same size). */
    public void forEach(Allocation aout) {
        if (mInput == null) {
            throw new IllegalStateException("Input not set");
        }
        int w = mInput.getType().getX();
        int h = mInput.getType().getY();
        if (aout.getType().getX() != w || aout.getType().getY() != h) {
            throw new IllegalArgumentException("Input and output sizes differ");
        }
        int r = (int) Math.ceil(mRadius);
        float sigma = 0.4f * mRadius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] tmp = new int[w * h];
        pass(mInput.mData, tmp, w, h, kernel, r, 1, w);   // along rows
        pass(tmp, aout.mData, h, w, kernel, r, w, 1);     // along columns
    }

    /**
     * Convolves every line of the image with the kernel. A line has len cells spaced step apart;
     * lines start lineStep apart.
     */
    private static void pass(int[] src, int[] dst, int len, int lines, float[] kernel, int r, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int j = Math.max(0, Math.min(len - 1, i + k));
                    int c = src[base + j * step];
                    float wk = kernel[k + r];
                    a += (c >>> 24) * wk;
                    red += ((c >> 16) & 0xff) * wk;
                    g += ((c >> 8) & 0xff) * wk;
                    b += (c & 0xff) * wk;
                }
                dst[base + i * step] = (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
