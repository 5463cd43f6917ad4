/*
 * Keeps a copy of the latest sample buffer. On each draw it turns the buffer into joined line
 * segments across the full width, with zero at the vertical middle. updateVisualizer copies and
 * asks for a redraw; onDraw reuses its point array while the buffer length stays the same.
 */
package cn.com.heaton.coolshoe.player.AudioFx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last samples given to updateVisualizer as a wave across the view.
 */
public class BaseVisualizerView extends View {
    private short[] mSamples;
    private float[] mPoints;
    private Paint mPaint = new Paint();

    public BaseVisualizerView(Context context) {
        super(context);
    }

    public BaseVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaint(Paint paint) {
        mPaint = paint;
    }

    public void updateVisualizer(short[] samples) {
        // Copied, so a caller that refills its buffer doesn't change what is drawn.
        mSamples = samples.clone();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSamples == null || mSamples.length < 2) {
            return;
        }
        int n = mSamples.length;
        // Four floats per segment (x0, y0, x1, y1) and n-1 segments; reallocated only when n
        // changes.
        if (mPoints == null || mPoints.length != (n - 1) * 4) {
            mPoints = new float[(n - 1) * 4];
        }
        float mid = getHeight() / 2f;
        // Example: height 200 gives mid 100; sample 32767 maps to y 0, 0 to y 100, -32767 to y
        // 200.
        float scaleY = mid / Short.MAX_VALUE;
        // n samples leave n-1 gaps, so the last point lands on the right edge.
        float stepX = getWidth() / (float) (n - 1);
        for (int i = 0; i < n - 1; i++) {
            mPoints[i * 4] = i * stepX;
            mPoints[i * 4 + 1] = mid - mSamples[i] * scaleY;
            mPoints[i * 4 + 2] = (i + 1) * stepX;
            mPoints[i * 4 + 3] = mid - mSamples[i + 1] * scaleY;
        }
        canvas.drawLines(mPoints, mPaint);
    }
}
