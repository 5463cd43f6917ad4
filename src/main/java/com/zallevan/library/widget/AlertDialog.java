package com.zallevan.library.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog with a theme and a content layout.
 */
public class AlertDialog extends Dialog {

    public AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setView(int layoutId) {
        setContentView(layoutId);
    }
}
