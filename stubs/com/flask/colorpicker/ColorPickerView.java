package com.flask.colorpicker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the flask colour picker's view, which no registry serves: the served
 * com.jaredrummler ColorPickerView draws and picks the colour, and each colour the user picks
 * goes to every OnColorSelectedListener.
 */
public class ColorPickerView extends com.jaredrummler.android.colorpicker.ColorPickerView {
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final List<OnColorSelectedListener> listeners = new ArrayList<>();

    public ColorPickerView(Context context) {
        super(context);
        // Selected listeners hear every change here; the flask view tells them only when the
        // finger lifts.
        setOnColorChangedListener(color -> {
            for (OnColorSelectedListener listener : listeners) {
                listener.onColorSelected(color);
            }
        });
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }
}
