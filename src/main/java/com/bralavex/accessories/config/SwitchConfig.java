/*
 * Configuration row showing a labelled two-choice toggle, where index 0 means on and index 1 means
 * off, each choice with a display label and a wire string. bindView wires the toggle and update
 * copies the label, choices, state and enabled flag into it, so bindView must run first. When a
 * command is set, a user switch sends "S" plus the command plus onValue or offValue through
 * Dakota, then notifies the ChangeListener. A matching incoming message sets the state and redraws
 * without sending anything.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;

import fr.arnaudguyon.smartfontslib.FontTextView;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;
import org.honorato.multistatetogglebutton.ToggleButton;

public class SwitchConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected MultiStateToggleButton toggle;
    /**
     * onValue and offValue are the strings sent on a change and compared against incoming message
     * values.
     */
    protected String label, onLabel, onValue, offLabel, offValue;
    protected boolean on;
    protected ChangeListener changeListener;

    public interface ChangeListener {
        void onChanged(SwitchConfig sw, boolean on);
    }

    /**
     * No command and no listener, so user changes are neither sent nor reported.
     */
    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on) {
        super(name);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = changeListener;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, String command) {
        super(name, command);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        changeListener = changeListener;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, String command, ChangeListener cl, MessageListener<SwitchConfig> ml) {
        super(name, command, ml);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = cl;
    }

    public SwitchConfig(String name, String label, String onLabel, String onValue, String offLabel, String offValue, boolean on, ChangeListener cl, MessageListener<SwitchConfig> ml) {
        super(name, ml);
        this.label = label;
        this.onLabel = onLabel;
        this.onValue = onValue;
        this.offLabel = offLabel;
        this.offValue = offValue;
        this.on = on;
        this.changeListener = cl;
    }

    @Override
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_switch, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        labelTextView = view.findViewById(R.id.label);
        toggle = view.findViewById(R.id.toggle);
        toggle.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // Index 0 is on; any other index is off.
                boolean newOn = (value == 0);
                // Acting only when the state differs stops echoes: when update sets the toggle
                // from the on field, newOn already equals on, so nothing is sent. With command "3"
                // and onValue "1", switching on sends "S31".
                if (on != newOn) {
                    on = newOn;
                    if (command != null) {
                        Dakota.getInstance().sendMessage("S" + command + (on ? onValue : offValue));
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(SwitchConfig.this, on);
                    }
                }
            }
        });
    }

    @Override
    public void update() {
        if (visible) {
            if (toggle != null) {
                if (labelTextView != null) {
                    labelTextView.setText(label);
                }
                CharSequence[] choices = new CharSequence[2];
                choices[0] = onLabel;
                choices[1] = offLabel;
                toggle.setElements(choices);
                // Always pushes the current state; the callback ignores it because it already
                // matches on.
                toggle.setValue(on ? 0 : 1);
                toggle.setEnabled(enabled);
                if (enabled) {
                    toggle.setAlpha(1.0f);
                } else {
                    toggle.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Stores the state only; the toggle shows it after the next update, and nothing is sent or
     * reported.
     */
    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return on;
    }

    @Override
    public boolean processMessagae(String message, String code, String value) {
        super.processMessagae(message, code, value);
        // Compares command with code minus its first character, the same matching the other config
        // rows use.
        if (code.substring(1).equals(command)) {
            // Any value other than onValue, including offValue or an unknown string, turns the
            // switch off.
            on = value.equals(onValue);
            update();
        }
        // Always true, whether or not the code matched.
        return true;
    }

}
