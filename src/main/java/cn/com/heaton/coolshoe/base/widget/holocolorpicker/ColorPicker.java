package cn.com.heaton.coolshoe.base.widget.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * HoloColorPicker's wheel with one listener for both the wheel and its opacity bar.
 */
public class ColorPicker extends com.larswerkman.holocolorpicker.ColorPicker {

    public interface OnColorChangedListener {
        /** The wheel moved; color is the wheel's opaque color. */
        void onColorChanged(int color);

        /** The opacity bar moved; color includes the new alpha. */
        void onAlphaChanged(int color);
    }

    private OnColorChangedListener mListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public void addOpacityBar(final OpacityBar bar) {
        super.addOpacityBar(bar);
        bar.setOnOpacityChangedListener(new OpacityBar.OnOpacityChangedListener() {
            @Override
            public void onOpacityChanged(int opacity) {
                if (mListener != null) {
                    mListener.onAlphaChanged(bar.getColor());
                }
            }
        });
    }

    /**
     * The library also reports the bar's moves as center color changes; only a move of the wheel
     * itself is passed on as onColorChanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int old = getColor();
        boolean handled = super.onTouchEvent(event);
        if (mListener != null && getColor() != old) {
            mListener.onColorChanged(getColor());
        }
        return handled;
    }
}
