// Stands in for com.flask.colorpicker.OnColorSelectedListener (the colorpicker library, not served).
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
