/*
 * Configuration row showing a labelled three-position toggle whose positions map to the Left, Mid
 * and Right values and to three wire strings. inflate creates the row's view, bindView wires the
 * toggle, and update pushes the label, choices, position and enabled state into it, so bindView
 * must run before update or setValue can have any effect. A user change sends "S" plus the command
 * plus the chosen wire string through Dakota, then notifies the ChangeListener. An incoming
 * message with a matching code moves the switch without sending anything back. The setting flag,
 * shared between update/setValue and the toggle callback, tells code-driven changes from user
 * ones.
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

public class Switch3Config extends BaseConfig {

    /**
     * Order matters: ordinals 0, 1 and 2 are the toggle indices, matching both the choices array
     * built in update and the Value.values() lookup in the toggle callback.
     */
    public enum Value {
        Left,
        Mid,
        Right
    }

    protected FontTextView labelTextView;
    protected MultiStateToggleButton toggle;
    /**
     * Each position has a display label and a wire string; the wire strings are what gets sent on
     * a change and what incoming message values are matched against.
     */
    protected String label, leftLabel, leftValue, midLabel, midValue, rightLabel, rightValue;
    protected Value value;
    protected ChangeListener changeListener;
    // set while the toggle is changed from code, so that change is not sent out again
    private boolean setting = false;

    public interface ChangeListener {
        void onChanged(Switch3Config sw, Value value);
    }

    /**
     * No command here, so user changes reach only the listener and are never sent as messages.
     */
    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, ChangeListener cl) {
        super(name);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        changeListener = cl;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value mid, Value value, String ls) {
        super(name);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
    }

    /**
     * With a command, each user change is also sent as a message.
     */
    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, String command) {
        super(name, command);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        changeListener = changeListener;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, String command, ChangeListener cl, MessageListener<Switch3Config> ml) {
        super(name, command, ml);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        changeListener = cl;
    }

    public Switch3Config(String name, String label, String leftLabel, String leftValue, String midLabel, String midValue, String rightLabel, String rightValue, Value value, ChangeListener cl, MessageListener<Switch3Config> ml) {
        super(name, ml);
        this.label = label;
        this.leftLabel = leftLabel;
        this.leftValue = leftValue;
        this.midLabel = midLabel;
        this.midValue = midValue;
        this.rightLabel = rightLabel;
        this.rightValue = rightValue;
        this.value = value;
        changeListener = cl;
    }

    @Override
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_switch3, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        labelTextView = view.findViewById(R.id.label);
        toggle = view.findViewById(R.id.toggle);
        toggle.setOnValueChangedListener(new ToggleButton.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // A change made by update or setValue only records the new position and clears the
                // flag, so a message-driven or code-driven change is not sent again or reported to
                // the listener.
                if (setting) {
                    setting = false;
                    Switch3Config.this.value = Value.values()[value];
                } else {
                    // Maps the index to the enum: toggle index 2 becomes Right, and with command
                    // "4" and rightValue "1" the sent text is "S41".
                    Switch3Config.this.value = Value.values()[value];
                    if (command != null) {
                        String val = null;
                        switch (Switch3Config.this.value) {
                            case Left:
                                val = Switch3Config.this.leftValue;
                                break;
                            case Mid:
                                val = Switch3Config.this.midValue;
                                break;
                            case Right:
                                val = Switch3Config.this.rightValue;
                                break;
                        }
                        Dakota.getInstance().sendMessage("S" + Switch3Config.this.command + val);
                    }
                    if (changeListener != null) {
                        changeListener.onChanged(Switch3Config.this, Switch3Config.this.value);
                    }
                }
            }
        });
    }

    @Override
    public void update() {
        // Does nothing until the row is visible and bindView has stored the toggle.
        if (visible) {
            if (toggle != null) {
                labelTextView.setText(this.label);
                CharSequence[] choices = new CharSequence[3];
                choices[0] = leftLabel;
                choices[1] = midLabel;
                choices[2] = rightLabel;
                // The elements are reset on every update, in ordinal order.
                toggle.setElements(choices);
                // The flag is raised only when the position really changes, because the callback
                // that clears it is expected only on a change; an equal position leaves the toggle
                // untouched.
                if (toggle.getValue() != value.ordinal()) {
                    setting = true;
                    toggle.setValue(value.ordinal());
                }
                toggle.setEnabled(enabled);
                // A disabled toggle is drawn at half opacity.
                if (enabled) {
                    toggle.setAlpha(1.0f);
                } else {
                    toggle.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Moves the toggle only; the value field is set later by the toggle callback, and nothing is
     * sent or reported. Needs bindView first, since toggle is used directly.
     */
    public void setValue(Value value) {
        if (toggle.getValue() != value.ordinal()) {
            setting = true;
            toggle.setValue(value.ordinal());
        }
    }

    /**
     * Returns the last recorded position, whether it came from a constructor, the toggle callback
     * or a message.
     */
    public Value getValue() {
        return value;
    }

    @Override
    public boolean processMessagae(String message, String code, String value) {
        super.processMessagae(message, code, value);
        // The first character of code is dropped before comparing with command, so for code "X7"
        // only "7" is compared; a null command never matches.
        if (code.substring(1).equals(command)) {
            // Unrecognised wire strings fall through to Mid: with leftValue "0" and rightValue
            // "2", an incoming "5" selects Mid.
            if (value.equals(leftValue)) this.value = Value.Left;
            else if (value.equals(rightValue)) this.value = Value.Right;
            else this.value = Value.Mid;
            // update then moves the toggle with the setting flag raised, so the callback does not
            // send the value back.
            update();
        }
        // Always reports the message as handled, whether or not it matched.
        return true;
    }
}
