package com.flask.colorpicker;

/** Stand-in for the flask colour picker's listener: see ColorPickerView. */
public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
