/*
 * Shows a labelled float with its units on a button, and lets the user choose a new value in a
 * picker dialog bounded by min, max and step. Tapping the value button or the dropdown button
 * opens the same dialog. A pick stores the value, redraws the row, sends a set message when a
 * command is configured, and then notifies the change listener. update shows the stored value
 * times multiplier, unless an override string is set. An incoming message that matches the command
 * replaces the value without sending anything or notifying the listener.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.dialogs.FloatPickerDialogFragment;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class FloatPickerConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontButton valueButton;

    /**
     * Second tap target; it opens the same picker as valueButton.
     */
    protected ImageButton dropdownButton;

    protected String label;
    protected String units;
    /**
     * The bounds and step are passed unchanged to the dialog.
     */
    protected float minValue;
    protected float maxValue;
    protected float stepValue;
    /**
     * Display scale: a stored 12.0 with multiplier 0.5 shows as "6.0". It is also passed to the
     * dialog, but it is not applied to the value that is sent.
     */
    protected float multiplier;

    /**
     * Unscaled value; this is what gets picked, sent and returned by getCurrentValue.
     */
    protected float currentValue;

    /**
     * When non-null, this text is shown as it is in place of the formatted number.
     */
    protected String stringOverrideValue;

    public interface ChangeListener {
        /**
         * Called after the pick is stored and any message sent, with the dialog's index and value.
         */
        void onChanged(FloatPickerConfig config, int position, float value);
    }

    protected FloatPickerConfig.ChangeListener changeListener;

    /**
     * Without a command, picks are stored and reported but never sent.
     */
    public FloatPickerConfig(String newKey,  String newLabel,  float newMinValue,  float newMaxValue,  float newStepValue,  float newCurrentValue, String newUnits, float newMultiplier) {
        super(newKey);
        label = newLabel;
        minValue = newMinValue;
        maxValue = newMaxValue;
        stepValue = newStepValue;
        currentValue = newCurrentValue;
        units = newUnits;
        multiplier = newMultiplier;
    }

    public FloatPickerConfig(String newKey,  String newLabel,  float newMinValue,  float newMaxValue,  float newStepValue,  float newCurrentValue, String newUnits, float newMultiplier, FloatPickerConfig.ChangeListener newChangeListener) {
        super(newKey);
        label = newLabel;
        minValue = newMinValue;
        maxValue = newMaxValue;
        stepValue = newStepValue;
        currentValue = newCurrentValue;
        units = newUnits;
        multiplier = newMultiplier;
        changeListener = newChangeListener;
    }

    public FloatPickerConfig(String newKey,  String newLabel,  float newMinValue,  float newMaxValue,  float newStepValue,  float newCurrentValue, String newUnits, float newMultiplier, String newCommand) {
        super(newKey, newCommand);
        label = newLabel;
        minValue = newMinValue;
        maxValue = newMaxValue;
        stepValue = newStepValue;
        currentValue = newCurrentValue;
        units = newUnits;
        multiplier = newMultiplier;
    }

    public FloatPickerConfig(String newKey,  String newLabel,  float newMinValue,  float newMaxValue,  float newStepValue,  float newCurrentValue, String newUnits, float newMultiplier, FloatPickerConfig.ChangeListener newChangeListener, MessageListener<FloatPickerConfig> newMessageListener) {
        super(newKey, newMessageListener);
        label = newLabel;
        minValue = newMinValue;
        maxValue = newMaxValue;
        stepValue = newStepValue;
        currentValue = newCurrentValue;
        units = newUnits;
        multiplier = newMultiplier;
        changeListener = newChangeListener;
    }

    public FloatPickerConfig(String newKey,  String newLabel,  float newMinValue,  float newMaxValue,  float newStepValue,  float newCurrentValue, String newUnits, float newMultiplier, String newCommand, FloatPickerConfig.ChangeListener newChangeListener, MessageListener<FloatPickerConfig> newMessageListener) {
        super(newKey, newCommand, newMessageListener);
        label = newLabel;
        minValue = newMinValue;
        maxValue = newMaxValue;
        stepValue = newStepValue;
        currentValue = newCurrentValue;
        units = newUnits;
        multiplier = newMultiplier;
        changeListener = newChangeListener;
    }

    @Override
    public View inflate(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Reuses the config_picker_int layout.
        return layoutInflater.inflate(R.layout.config_picker_int, viewGroup, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;

        labelTextView = view.findViewById(R.id.label);

        valueButton = view.findViewById(R.id.valueButton);
        // Both buttons call openPicker, so they act the same way.
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

        dropdownButton = view.findViewById(R.id.dropdownButton);
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

    }

    public void setMultiplier(float newMultiplier) {
        multiplier = newMultiplier;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setUnits(String newUnits) {
        units = newUnits;
    }

    public String getUnits() {
        return units;
    }

    /**
     * Shown from the next update until clearStringOverrideValue and another update bring back the
     * number.
     */
    public void setStringOverrideValue(String newValue) {
        stringOverrideValue = newValue;
    }

    public void clearStringOverrideValue() {
        stringOverrideValue = null;
    }

    protected void openPicker() {
        // The dialog title is the label, plus a space and the units when units are non-null, e.g.
        // label "Speed" with units "km/h" gives "Speed km/h".
        final FloatPickerDialogFragment dialogFragment = new FloatPickerDialogFragment(label + (units != null ? " " + units : ""), minValue, maxValue, stepValue, currentValue, multiplier, new FloatPickerDialogFragment.DialogListener() {
            @Override
            public void onPicked(int index, float value) {
                // Stored before update so the redraw shows the picked value.
                currentValue = value;
                update();
                if(command != null) {
                    // Width is the digit count of maxValue's integer part, e.g. maxValue 150.0
                    // gives "150", so 3.
                    int maxStrLen = String.format("%d", (int) maxValue).length();
                    // Adding 0.5 and then casting rounds positive values to the nearest whole
                    // number, e.g. 7.6 gives 8. It goes to zeroPad with the width above and
                    // follows "S" and the command.
                    Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad((int) (currentValue + 0.5), maxStrLen));
                }
                if(changeListener != null) {
                    changeListener.onChanged(FloatPickerConfig.this, index, value);
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        // The dialog result arrives later through onPicked; cancelling leaves the value and the
        // device untouched.
        MainActivity.instance.showDialog(dialogFragment);
    }

    @Override
    public void update() {
        // No null checks here: bindView must have run before update is called on a visible row.
        if (visible) {
            labelTextView.setText(label);
            if(stringOverrideValue != null) {
                valueButton.setText(stringOverrideValue);
            }else{
                // "%.1f" keeps one decimal, e.g. 12.34 with multiplier 1 gives "12.3". With no
                // locale given it uses the default locale, so the separator may be a comma.
                valueButton.setText(String.format("%.1f", currentValue * multiplier) + (units != null? " " + units : ""));
            }
            // Both buttons are disabled and dimmed together, so neither can open the picker.
            valueButton.setEnabled(enabled);
            dropdownButton.setEnabled(enabled);
            if(enabled) {
                valueButton.setAlpha(1.0f);
                dropdownButton.setAlpha(1.0f);
            }else{
                valueButton.setAlpha(0.5f);
                dropdownButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Does not redraw; call update afterwards.
     */
    public void setCurrentValue(float newValue) {
        currentValue = newValue;
    }

    public float getCurrentValue() {
        return currentValue;
    }


    @Override
    public boolean processMessagae(String message, String msgHeader, String msgValue) {
        super.processMessagae(message, msgHeader, msgValue);
        if(msgHeader.substring(1).equals(command)) {
            currentValue = util.parseFloat(msgValue);
            update();
        }
        return true;
    }

}
