/*
 * Drives one settings row with a label, a value text and a SeekBar covering minValue to maxValue.
 * The bar runs from 0 to maxValue minus minValue, and minValue is added back to every reading.
 * While dragging, only the text follows the bar. On release, a changed value is stored, sent as
 * "S" plus the command plus the zero-padded value through Dakota when a command is set, and then
 * reported to the change listener. processMessagae parses an incoming value, logs whether it
 * matched, and refreshes the row.
 */
package com.bralavex.accessories.config;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontTextView;

/**
 * The bar's range is fixed at bindView from minValue and maxValue, and this class has no setters
 * for either.
 */
public class SliderConfig extends BaseConfig {
    protected String label;
    protected int minValue;
    protected int maxValue;
    protected int currentValue;

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentvalue)
    {
        super(name);

        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
    }

    public interface ChangeListener { void onChanged(SliderConfig config, int newValue); }
    protected ChangeListener changeListener;

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentvalue, ChangeListener changeListener)
    {
        super(name);

        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
        this.changeListener = changeListener;
    }

    /**
     * A command alone turns on both sending on release and matching in processMessagae.
     */
    public SliderConfig(String name, String label, int minValue, int maxValue, int currentvalue, String command)
    {
        super(name, command);

        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
        this.changeListener = changeListener;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentvalue, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
        this.changeListener = changeListener;
    }

    public SliderConfig(String name, String label, int minValue, int maxValue, int currentvalue, String command, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(name, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
        this.changeListener = changeListener;
    }

    public View inflate(ViewGroup parent)
    {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_slider, parent, false);
    }

    /*********************************************************************************************************/

    protected FontTextView labelTextView;
    protected FontTextView valueTextView;
    protected SeekBar slider;

    /**
     * This must run before update, which writes through the fields set here.
     */
    public void bindView(View view)
    {
        this.view = view;

        labelTextView = view.findViewById(R.id.label);
        valueTextView = view.findViewById(R.id.value);
        slider = view.findViewById(R.id.slider);
        // The maximum is set before the progress so the progress is not clamped to the bar's
        // earlier maximum.
        slider.setMax(maxValue - minValue);
        slider.setProgress(currentValue - minValue);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // This also fires on programmatic setProgress calls, such as the one in update.
                // For example, minValue 10 with progress 15 shows "25".
                valueTextView.setText(Integer.toString(minValue+progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Reading the bar on release avoids sending a message for every step of the drag.
                int newValue = slider.getProgress() + minValue;
                // Releasing on the stored value sends nothing and does not call the listener.
                if (newValue != currentValue) {
                    currentValue = newValue;
                    valueTextView.setText(Integer.toString(currentValue));

                    if (command != null) {
                        // The pad width is the digit count of maxValue. For example, maxValue 100
                        // gives width 3.
                        String maxValueString = String.format("%d", maxValue);

                        Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, maxValueString.length()));
                    }

                    if (changeListener != null) {
                        changeListener.onChanged(SliderConfig.this, currentValue);
                    }
                }
            }
        });

    }

    public void update()
    {
        if (!visible) return;

        labelTextView.setText(label);
        valueTextView.setText(Integer.toString(currentValue));
        // This triggers onProgressChanged, which also rewrites the value text with the same
        // number.
        slider.setProgress(currentValue - minValue);

        labelTextView.setEnabled(enabled);
        valueTextView.setEnabled(enabled);
        slider.setEnabled(enabled);
        if (enabled) {
            valueTextView.setAlpha(1.0f);
            slider.setAlpha(1.0f);
        } else {
            valueTextView.setAlpha(0.5f);
            slider.setAlpha(0.5f);
        }
    }

    /**
     * This only stores the value. Call update to move the bar.
     */
    public void setCurrentValue(int value)
    {
        this.currentValue = value;
    }

    public int getCurrentValue() { return this.currentValue; }

    /*********************************************************************************************************/

    public boolean processMessagae(String message, String key, String value)
    {
        super.processMessagae(message, key, value);

        // For example, key "S05" matches command "05". currentValue is then set from the parsed
        // value, which is not clamped to minValue or maxValue.
        if (key.substring(1).equals(command)) {
            Log.d("RLT", "Setting " + message + "/" + key + "/" + value + "/ for " + name + "/" + command);
            this.currentValue = util.parseInt(value);
            update();
        } else {
            Log.d("RLT", "Ignoring " + message + "/" + key + "/" + value + "/ for " + name + "/" + command);
        }
        return true;
    }
}
