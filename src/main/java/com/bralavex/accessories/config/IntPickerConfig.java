/*
 * Drives one settings row that shows an integer as a button labelled with the scaled value and
 * units. Tapping the value button or the dropdown button opens an IntPickerDialogFragment over
 * minValue to maxValue in steps of stepValue. A pick stores the new value, refreshes the row,
 * sends "S" plus the command plus the zero-padded value through Dakota when a command is set, and
 * then notifies the change listener. setCurrentValue snaps a value to the min/step grid, while
 * processMessagae stores an incoming value as it is.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.dialogs.IntPickerDialogFragment;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class IntPickerConfig extends BaseConfig {
    protected String label;
    protected int minValue;
    protected int maxValue;
    /**
     * This is the spacing of the picker's choices and of the grid that setCurrentValue snaps to.
     * The snapping loop needs it to be positive.
     */
    protected int stepValue;
    protected int currentValue;

    protected String units;
    /**
     * This scales only what is displayed. currentValue and the value sent in messages stay
     * unscaled.
     */
    protected float multiplier;
    /**
     * While this is non-null, the button shows this text in place of the number and units.
     */
    protected String stringOverrideValue;

    /**
     * The int multiplier is widened to the float field.
     */
    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, int multiplier)
    {
        super(name);

        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
    }

    public interface ChangeListener { void onChanged(IntPickerConfig config, int index, int newValue); }
    protected ChangeListener changeListener;

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, ChangeListener changeListener)
    {
        super(name);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, String command)
    {
        super(name, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, ChangeListener changeListener, MessageListener<IntPickerConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    public IntPickerConfig(String name, String label, int minValue, int maxValue, int stepValue, int currentvalue, String units, float multiplier, String command, ChangeListener changeListener, MessageListener<IntPickerConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
        this.currentValue = currentvalue;
        this.units = units;
        this.multiplier = multiplier;
        this.changeListener = changeListener;
    }

    /**
     * The row is returned unattached to parent, so the caller adds it.
     */
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_picker_int, parent, false);
    }

    /*********************************************************************************************************/

    protected FontTextView labelTextView;
    protected FontButton valueButton;
    protected ImageButton dropdownButton;

    /**
     * This must run before update, which writes through the fields set here. Both buttons open the
     * same picker.
     */
    public void bindView(View view)
    {
        this.view = view;

        labelTextView = view.findViewById(R.id.label);

        valueButton = view.findViewById(R.id.valueButton);
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openPicker();
            }
        });

        dropdownButton = view.findViewById(R.id.dropdownButton);
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                openPicker();
            }
        });
    }

    /**
     * The dialog starts at currentValue, and its range, step and multiplier are read each time it
     * opens, so setter changes apply to the next open.
     */
    protected void openPicker()
    {
        // The title joins label and units with a space. A null units leaves the label alone.
        IntPickerDialogFragment pickerDialog = new IntPickerDialogFragment(
                label + (units != null ? " " + units : ""), minValue, maxValue, stepValue, currentValue, multiplier,
                new IntPickerDialogFragment.IntPickerDialogListener() {
                    @Override
                    public void onPicked(int index, int newValue) {
                        // The row is refreshed before the message and the listener, so both see
                        // the new value already on screen.
                        currentValue = newValue;
                        update();

                        if (command != null) {
                            // The pad width is the digit count of maxValue. For example, maxValue
                            // 255 gives width 3.
                            String maxValueString = String.format("%d", maxValue);

                            // For example, command "07" with maxValue 255 and a pick of 5 sends
                            // "S07" followed by zeroPad(5, 3).
                            Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, maxValueString.length()));
                        }

                        if (changeListener != null) {
                            changeListener.onChanged(IntPickerConfig.this, index, newValue);
                        }
                    }
                    @Override
                    public void onCancelled() {}
                }
        );
        // The dialog is shown through the activity's static instance, so that instance must be set
        // when a button is tapped.
        MainActivity.instance.showDialog(pickerDialog);
    }

    public void update()
    {
        if (!visible) return;

        labelTextView.setText(label);

        if (stringOverrideValue != null) {
            valueButton.setText(stringOverrideValue);
        } else {
            // The int cast truncates the scaled value. For example, currentValue 7 with multiplier
            // 0.5 gives 3.5, shown as "3", and with units "V" as "3 V".
            valueButton.setText(Integer.toString((int)(currentValue * multiplier)) + (units != null ? " " + units : ""));
        }

        // Both buttons share the enabled state, and both are dimmed to half alpha when disabled.
        valueButton.setEnabled(enabled);
        dropdownButton.setEnabled(enabled);

        if (enabled) {
            valueButton.setAlpha(1.0f);
            dropdownButton.setAlpha(1.0f);
        } else {
            valueButton.setAlpha(0.5f);
            dropdownButton.setAlpha(0.5f);
        }
    }

    public void setMinValue(int minValue) { this.minValue = minValue; }
    public int getMinValue() { return this.minValue; }

    public void setMaxValue(int maxValue) { this.maxValue = maxValue; }
    public int getMaxValue() { return this.maxValue; }

    public void setStepValue(int stepValue) { this.stepValue = stepValue; }
    public int getStepValue() { return this.stepValue; }

    /**
     * Values are snapped down to the nearest grid point at or below them. With min 0, max 10, step
     * 3 and current 5, the loop passes 0 and 3, then meets 6 and stores 3. With current -2, the
     * first value 0 is already higher, so minValue is stored.
     */
    public void setCurrentValue(int currentvalue)
    {
        this.currentValue = currentvalue;

        // We have to "snap" the current value to a valid entry, based on the min, max and step values
        int prevValue = minValue;

        for (int value = minValue; value <= maxValue; value = value + stepValue) {
            if (value == currentvalue) { // Exact match, so we're all good
                return;
            }

            if (value < currentvalue) { // It's less than passed value, so save it for possible comparison next time through
                prevValue = value;
                continue;
            }
            if (value > currentvalue) {  // If it's over-snapped, set it to the previous valid value and bail out
                this.currentValue = prevValue;
                return;
            }
        }

        // Still not found? Completely out of range, e.g. max=7,min=1,step=1,current=8, so set to max
        this.currentValue = maxValue;
    }

    public int getCurrentValue() { return this.currentValue; }

    public void setUnits(String units) { this.units = units; }
    public String getUnits() { return this.units; }

    public void setMultiplier(float multiplier) { this.multiplier = multiplier; }
    public float getMultiplier() { return this.multiplier; }

    /**
     * Passing null returns the button to showing the number and units.
     */
    public void setStringOverrideValue(String stringOverrideValue) { this.stringOverrideValue = stringOverrideValue; }
    public String getStringOverrideValue() { return this.stringOverrideValue; }

    public boolean processMessagae(String message, String key, String value)
    {
        super.processMessagae(message, key, value);

        // Unlike setCurrentValue, the incoming value is not snapped to the grid.
        if (key.substring(1).equals(command)) {
            this.currentValue = util.parseInt(value);
            update();
        }
        return true;
    }
}
