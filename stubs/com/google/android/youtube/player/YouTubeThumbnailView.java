// Stand-in for the YouTube Android Player API (com.google.android.youtube.player): an ImageView
// for a video's thumbnail. No image is fetched: a loaded video shows a drawn placeholder (dark
// frame with the red play button), and the listeners are called as the library calls them.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Prepares a loader for this view; the listener gets it on the main thread. */
    public void initialize(String developerKey, final OnInitializedListener listener) {
        if (listener == null) {
            throw new NullPointerException("onInitializedlistener cannot be null");
        }
        // The developer key is ignored and success is always posted here, whereas the YouTube
        // library connects to the YouTube app and can call onInitializationFailure instead.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubeThumbnailView.this, new Loader(YouTubeThumbnailView.this));
            }
        });
    }

    private static final class Loader implements YouTubeThumbnailLoader {
        private final YouTubeThumbnailView mView;
        private OnThumbnailLoadedListener mListener;
        private boolean mReleased;

        Loader(YouTubeThumbnailView view) {
            mView = view;
        }

        @Override
        public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
            mListener = listener;
        }

        @Override
        public void setVideo(final String videoId) {
            if (mReleased) {
                throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            }
            mView.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mReleased) {
                        return;
                    }
                    if (videoId == null || videoId.length() == 0) {
                        if (mListener != null) {
                            mListener.onThumbnailError(mView, ErrorReason.BAD_VIDEO_ID);
                        }
                        return;
                    }
                    mView.setImageDrawable(new PlaceholderDrawable());
                    if (mListener != null) {
                        mListener.onThumbnailLoaded(mView, videoId);
                    }
                }
            });
        }

        @Override
        public void release() {
            mReleased = true;
        }
    }

    /** A 480x360 (YouTube's "hqdefault" size) dark frame with a red play button. */
    private static final class PlaceholderDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mAlpha = 255;

        private void color(int color) {
            mPaint.setColor(color);
            mPaint.setAlpha(Color.alpha(color) * mAlpha / 255);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            color(Color.rgb(33, 33, 33));
            canvas.drawRect(b, mPaint);
            float h = Math.min(b.width(), b.height()) * 0.3f;
            float w = h * 1.4f;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            color(Color.rgb(230, 33, 23));
            canvas.drawRoundRect(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), h / 4, h / 4, mPaint);
            Path play = new Path();
            play.moveTo(cx - h / 5, cy - h / 4);
            play.lineTo(cx + h / 4, cy);
            play.lineTo(cx - h / 5, cy + h / 4);
            play.close();
            color(Color.WHITE);
            canvas.drawPath(play, mPaint);
        }

        @Override
        public int getIntrinsicWidth() {
            return 480;
        }

        @Override
        public int getIntrinsicHeight() {
            return 360;
        }

        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return mAlpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
        }
    }
}
