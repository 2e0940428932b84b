/*
 * Provides an integer preference edited in a dialog with a message line, a large value label and a
 * seek bar. Its message, suffix, default and maximum come from android-namespace XML attributes
 * read in the constructor. onCreateDialogView builds the view and onBindDialogView syncs it from
 * currentValue. The label shows progress plus 5, while the stored value is the raw progress.
 * showDialog reroutes the OK button to onClick, which stores and reports the progress and closes
 * the dialog.
 */
package com.cydevex.pixelpulse;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private SeekBar seekBar;
    private TextView valueView;
    private TextView messageView;

    private Context context;

    private String dialogMessage;
    /**
     * Read from the defaultValue XML attribute, 0 if absent; separate from the parameter of the
     * same name in onSetInitialValue.
     */
    private int defaultValue;
    /**
     * Seek bar maximum from the max attribute, 100 if absent; with 100 the label runs from 5 to
     * 105.
     */
    private int maxValue;
    /**
     * Raw seek bar progress, without the display offset of 5.
     */
    private int currentValue = 0;
    /**
     * Shown after the number, separated by a space; taken from the text attribute and null if
     * absent.
     */
    private String valueSuffix;

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.context = context;

        // A resource id of 0 means the attribute is a literal string or missing, so the literal is
        // read instead, which may be null.
        int dialogMessageId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageId == 0) {
            dialogMessage = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = context.getString(dialogMessageId);
        }
        int valueSuffixId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (valueSuffixId == 0) {
            valueSuffix = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            valueSuffix = context.getString(valueSuffixId);
        }
        defaultValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        maxValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        messageView = new TextView(context);
        messageView.setPadding(30, 10, 30, 10);
        if (this.dialogMessage != null) {
            messageView.setText(dialogMessage);
        }

        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Loads the stored progress, falling back to the XML default, before the bar is filled.
        if (this.shouldPersist())
            currentValue = this.getPersistedInt(defaultValue);

        // Max is set before progress so a progress above the SeekBar's default max of 100 is not
        // clamped.
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);

        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        seekBar.setProgress(currentValue);
        // Shows the value even when the progress does not change, as for a stored 0
        onProgressChanged(seekBar, currentValue, false);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            // When restoring, a preference that does not persist starts at 0 instead of the XML
            // default.
            currentValue = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            // This branch requires the framework-supplied default to be an Integer.
            currentValue = (Integer)defaultValue;
        }
    }

    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        String progressValue = String.valueOf(value + 5);// shown value is offset by 5 from the progress
        // Example: progress 20 with no suffix shows 25.
        valueView.setText(valueSuffix != null ? progressValue.concat(" " + valueSuffix) : progressValue);
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onStopTrackingTouch(SeekBar seek) {
    }

    public void showDialog(Bundle state) {
        super.showDialog(state);
        // getDialog returns the dialog only after super.showDialog, so this lookup must follow it;
        // the new listener replaces the button's default handling, so the dialog stays open until
        // onClick dismisses it.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
    }

    public void onClick(View v) {

        // When the preference does not persist, OK only closes the dialog and currentValue stays
        // as it was.
        if (shouldPersist()) {
            currentValue = seekBar.getProgress();
            // Stores the raw progress; a label of 25 stores 20.
            persistInt(seekBar.getProgress());
            callChangeListener(seekBar.getProgress());
        }

        ((AlertDialog) getDialog()).dismiss();
    }
}
