package cn.com.heaton.coolshoe.base.widget.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * HoloColorPicker's opacity bar, settable without a listener call.
 */
public class OpacityBar extends com.larswerkman.holocolorpicker.OpacityBar {

    public OpacityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the pointer to opacity (0-255). With silent the listener is not told, as when the
     * caller has already sent that color; otherwise it hears the change as after a drag.
     */
    public void setOpacity(int opacity, boolean silent) {
        setOpacity(opacity);
        if (!silent && getOnOpacityChangedListener() != null) {
            getOnOpacityChangedListener().onOpacityChanged(getOpacity());
        }
    }
}
