// Stands in for com.flask.colorpicker.ColorPickerView (the colorpicker library, not served): a color
// wheel; a touch picks the color under the finger (hue from the angle, saturation from the distance
// to the center).
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ColorPickerView extends View {
    private final ArrayList<OnColorSelectedListener> mListeners = new ArrayList<OnColorSelectedListener>();
    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f;
        mHuePaint.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        mWhitePaint.setShader(new RadialGradient(cx, cy, Math.max(1f, Math.min(cx, cy)), Color.WHITE,
                Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, mHuePaint);
        canvas.drawCircle(cx, cy, r, mWhitePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
            float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            float sat = Math.min(1f, (float) Math.hypot(dx, dy) / (Math.min(getWidth(), getHeight()) / 2f));
            // Brightness is fixed at 1 here, and hue and saturation come straight from the touch
            // point; the library instead picks the nearest of its drawn color circles and applies
            // its lightness slider.
            int color = Color.HSVToColor(new float[]{hue, sat, 1f});
            for (OnColorSelectedListener listener : mListeners) {
                listener.onColorSelected(color);
            }
        }
        return true;
    }
}
