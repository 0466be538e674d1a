/*
 * Shows an integer setting as a labelled slider plus a check box that pins the value to
 * checkMaxValue, and keeps currentValue, the widgets and the remote side in step. bindView wires
 * both controls. A finished drag or a toggle of the box writes currentValue, calls update() to
 * redraw, sends "S" + command + padded value when a command is set, and then tells the change
 * listener. update() pushes currentValue back into the views and sets the box while updatingCheck
 * is raised, so that programmatic toggle sends nothing. processMessagae sets currentValue from an
 * incoming value whose code matches command.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class SliderMaxConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontTextView valueTextView;
    protected CheckBox maxCheck;
    protected SeekBar slider;

    protected String label;
    protected int minValue;
    protected int maxValue;
    /**
     * Value that stands for the checked state: ticking the box sets currentValue to it, and
     * update() ticks the box exactly when currentValue equals it.
     */
    protected int checkMaxValue;
    /**
     * Holds the real value, not slider progress; progress is derived as currentValue - minValue,
     * so minValue 10 and currentValue 40 give progress 30.
     */
    protected int currentValue;
    protected ChangeListener changeListener;

    public interface ChangeListener {
        void onChanged(SliderMaxConfig slider, int value);
    }

    /**
     * The constructors differ only in which of command, change listener and message listener they
     * pass on; none checks that minValue <= currentValue <= maxValue.
     */
    public SliderMaxConfig(String key, String label, int minValue, int maxValue, int checkMaxValue, int currentValue) {
        super(key);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
    }

    public SliderMaxConfig(String key, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, ChangeListener changeListener) {
        super(key);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderMaxConfig(String key, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(key, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderMaxConfig(String key, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, String command) {
        super(key, command);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    public SliderMaxConfig(String key, String label, int minValue, int maxValue, int checkMaxValue, int currentValue, String command, ChangeListener changeListener, MessageListener<SliderConfig> messageListener) {
        super(key, command, messageListener);
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.checkMaxValue = checkMaxValue;
        this.currentValue = currentValue;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the row comes back unattached and the parent adds it itself.
        return inflater.inflate(R.layout.config_slidermax, parent, false);
    }

    @Override
    public void bindView(View aView) {

        view = aView;

        labelTextView = view.findViewById(R.id.label);
        valueTextView = view.findViewById(R.id.value);
        maxCheck = view.findViewById(R.id.max);
        slider = view.findViewById(R.id.slider);

        // SeekBar counts from 0, so the range is shifted: minValue 10 and maxValue 100 give a bar
        // of 0..90.
        slider.setMax(maxValue - minValue);
        slider.setProgress(currentValue - minValue);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the box is ticked the text shows checkMaxValue whatever the thumb
                // position.
                if(maxCheck.isChecked()==true) {
                    valueTextView.setText(Integer.toString(checkMaxValue));
                } else {
                    valueTextView.setText(Integer.toString(minValue + progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Only the release of a drag commits a value; onProgressChanged above changes the
                // text alone, so nothing is sent while the thumb moves.
                int newValue = slider.getProgress() + minValue;

                // Skipping an equal value avoids a resend when the thumb is released where it
                // started.
                if (newValue != currentValue) {
                    currentValue = newValue;
                    // update() runs before the send, so if the new value differs from
                    // checkMaxValue the box is cleared under updatingCheck, without its listener
                    // sending a second message.
                    update();
                    if (command != null) {
                        // Pad width is the digit count of maxValue, e.g. maxValue 255 gives 3, and
                        // that width is passed to zeroPad.
                        int chars = String.format("%d", maxValue).length();
                        Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, chars));
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(SliderMaxConfig.this, currentValue);
                    }
                }

            }
        });

        maxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked == true){
                    // updatingCheck is true only inside update(); this test keeps a redraw from
                    // echoing a message back.
                    if(updatingCheck==false){
                        currentValue= checkMaxValue;
                        update();
                        if (command != null) {
                            // Here the pad width comes from the digits of checkMaxValue, not of
                            // maxValue as in the other two paths.
                            int chars = String.format("%d", checkMaxValue).length();
                            Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, chars));
                        }
                        if (changeListener != null) {
                            changeListener.onChanged(SliderMaxConfig.this, currentValue);
                        }
                    }
                }else{
                    if (updatingCheck == false) {
                        // Unticking falls back to maxValue, not to the thumb's last position.
                        currentValue = maxValue;
                        update();
                        if (command != null) {
                            int chars = String.format("%d", maxValue).length();
                            Dakota.getInstance().sendMessage("S" + command + BaseFragment.zeroPad(currentValue, chars));
                        }
                        if (changeListener != null) {
                            changeListener.onChanged(SliderMaxConfig.this, currentValue);
                        }
                    }
                }
            }
        });

    }

    /**
     * Raised by update() around its setChecked calls; CompoundButton calls its listener
     * synchronously when the state changes, so the flag is seen inside onCheckedChanged.
     */
    private boolean updatingCheck=false;

    @Override
    public void update() {

        // The views are only looked up in bindView, so update() relies on bindView having run
        // whenever visible is true.
        if (visible == true) {

            labelTextView.setText(label);

            updatingCheck=true;

            if(currentValue==checkMaxValue){
                maxCheck.setChecked(true);
            }else{
                maxCheck.setChecked(false);
            }

            updatingCheck=false;

            valueTextView.setText(Integer.toString(currentValue));
            // A changed progress here also fires onProgressChanged, which rewrites the value text,
            // showing checkMaxValue if the box is ticked.
            slider.setProgress(currentValue - minValue);

            labelTextView.setEnabled(enabled);
            valueTextView.setEnabled(enabled);
            slider.setEnabled(enabled);
            maxCheck.setEnabled(enabled);

            if (enabled == true) {
                valueTextView.setAlpha(1.0f);
                slider.setAlpha(1.0f);
                maxCheck.setAlpha(1.0f);

            } else {
                valueTextView.setAlpha(0.5f);
                slider.setAlpha(0.5f);
                maxCheck.setAlpha(0.5f);
            }
        }

    }

    /**
     * Does not redraw; call update() afterwards to show the new value.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    @Override
    public boolean processMessagae(String message, String code, String value) {

        super.processMessagae(message, code, value);

        // The first character of code is dropped and the rest is compared with this row's command.
        String command = code.substring(1);

        if (command.equals(this.command)) {
            currentValue = util.parseInt(value);
            update();
        }

        // Returns true whether or not the message matched this row.
        return true;

    }
}
