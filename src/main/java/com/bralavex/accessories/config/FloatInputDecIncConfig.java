/*
 * Shows one labelled decimal number as an editable text field with a decrement and an increment
 * button, as a config row built on BaseConfig. inflate creates the row, bindView finds its widgets
 * and wires their listeners, and update copies the label, value, filter and enabled state into
 * them. The buttons never change the value themselves: each tap is passed on to its click
 * listener. Finishing an edit passes the parsed text to the change listener. An incoming message
 * whose header, after its first character, equals command replaces the value and redraws the row.
 */
package com.bralavex.accessories.config;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontEditText;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class FloatInputDecIncConfig extends BaseConfig {

    /**
     * The label and text field are null until bindView runs, so update checks both before using
     * them.
     */
    protected FontTextView labelTextView;
    protected FontEditText valueEditText;

    /**
     * Optional filter for the text field, applied on the next update.
     */
    protected InputFilter filter;

    protected String label;
    /**
     * Value shown in the field. Typing does not write it back: edited text goes only to
     * changeListener, so this changes only through setValue, a constructor or a matching message.
     */
    protected float value;

    protected ImageButton decButton;
    protected ImageButton incButton;

    /**
     * Gets the number parsed from the field when the user finishes editing; the listener must call
     * setValue itself if the stored value should follow.
     */
    public interface ChangeListener {
        void onChanged(FloatInputDecIncConfig config, float value);
    };

    /**
     * Gets this config on a button tap; any stepping of the value is up to the listener.
     */
    public interface ClickListener {
        void onClicked(FloatInputDecIncConfig config);
    }

    protected FloatInputDecIncConfig.ChangeListener changeListener;
    protected FloatInputDecIncConfig.ClickListener decClickListener;
    protected FloatInputDecIncConfig.ClickListener incClickListener;

    /**
     * Fields not passed here stay null, so taps and edits are ignored and update clears the
     * field's filters.
     */
    public FloatInputDecIncConfig(String newKey, String newLabel, float newValue) {
        super(newKey);
        label = newLabel;
        value = newValue;
    }

    public FloatInputDecIncConfig(String newKey, String newLabel, float newValue, InputFilter newFilter, FloatInputDecIncConfig.ClickListener newDecClickListener, FloatInputDecIncConfig.ClickListener newIncClickListener) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        decClickListener = newDecClickListener;
        incClickListener = newIncClickListener;

    }

    public FloatInputDecIncConfig(String newKey, String newLabel, float newValue, InputFilter newFilter, FloatInputDecIncConfig.ChangeListener newChangeListener, FloatInputDecIncConfig.ClickListener newDecClickListener, FloatInputDecIncConfig.ClickListener newIncClickListener) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
        decClickListener = newDecClickListener;
        incClickListener = newIncClickListener;
    }

    /**
     * With a command set, incoming messages for that command can replace the value; see
     * processMessagae.
     */
    public FloatInputDecIncConfig(String newKey, String newLabel, float newValue, InputFilter newFilter, String newCommand, FloatInputDecIncConfig.ClickListener newDecClickListener, FloatInputDecIncConfig.ClickListener newIncClickListener) {
        super(newKey, newCommand);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        decClickListener = newDecClickListener;
        incClickListener = newIncClickListener;
    }

    /**
     * The value comes in as an int and widens to float on assignment, so 3 is stored as 3.0.
     */
    public FloatInputDecIncConfig(String newKey, String newLabel, int newValue, InputFilter newFilter, FloatInputDecIncConfig.ChangeListener newChangeListener, MessageListener<FloatInputDecIncConfig> newMessageListener, FloatInputDecIncConfig.ClickListener newDecClickListener, FloatInputDecIncConfig.ClickListener newIncClickListener) {
        super(newKey, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
        decClickListener = newDecClickListener;
        incClickListener = newIncClickListener;
    }

    public FloatInputDecIncConfig(String newKey, String newLabel, float newValue, InputFilter newFilter, String newCommand, FloatInputDecIncConfig.ChangeListener newChangeListener, MessageListener<FloatInputDecIncConfig> newMessageListener, FloatInputDecIncConfig.ClickListener newDecClickListener, FloatInputDecIncConfig.ClickListener newIncClickListener) {
        super(newKey, newCommand, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
        decClickListener = newDecClickListener;
        incClickListener = newIncClickListener;
    }

    @Override
    public View inflate(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return layoutInflater.inflate(R.layout.config_input_dec_inc, viewGroup, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        decButton = view.findViewById(R.id.decButton);
        // A tap hands this config to decClickListener; with no listener set, the tap does nothing.
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(decClickListener != null) {
                    decClickListener.onClicked(FloatInputDecIncConfig.this);
                }
            }
        });
        incButton = view.findViewById(R.id.incButton);
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(incClickListener != null) {
                    incClickListener.onClicked(FloatInputDecIncConfig.this);
                }
            }
        });
        labelTextView = view.findViewById(R.id.leftLabel);
        valueEditText = view.findViewById(R.id.input_dec_int);
        decButton = view.findViewById(R.id.decButton);
        incButton = view.findViewById(R.id.incButton);
        // Number keyboard that allows a decimal point; the signed flag is not set.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(changeListener != null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    changeListener.onChanged(FloatInputDecIncConfig.this, util.parseFloat(v.getText().toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void update() {
        // Hidden rows are skipped, so a change made while hidden shows only on an update after
        // visible is set again.
        if (visible) {
            if (labelTextView != null) {
                labelTextView.setText(label);
            }
            if (valueEditText != null) {
                // String.valueOf on a float always shows a decimal part, e.g. 2.5 gives "2.5" and
                // 3 gives "3.0".
                valueEditText.setText(String.valueOf(value));
                // Only the single configured filter is installed. When it is null, the filters
                // are cleared.
                if(filter != null) {
                    InputFilter[] filters = new InputFilter[1];
                    filters[0] = filter;
                    valueEditText.setFilters(filters);
                }else{
                    valueEditText.setFilters(new InputFilter[0]);
                }
                // Only the text field follows enabled here, and it is also dimmed to half opacity
                // when disabled.
                valueEditText.setEnabled(enabled);
                if(enabled) {
                    valueEditText.setAlpha(1.0f);
                }else{
                    valueEditText.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Does not redraw; call update to show the new value.
     */
    public void setValue(float newValue) {
        value = newValue;
    }

    public float getValue() {
        return value;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Takes effect on the next update.
     */
    public void setFilter(InputFilter newFilter) {
        filter = newFilter;
    }

    public InputFilter getFilter() {
        return filter;
    }


    @Override
    public boolean processMessagae(String message, String msgHeader, String msgValue) {
        super.processMessagae(message, msgHeader, msgValue);
        if(msgHeader.substring(1).equals(command)) {
            value = util.parseFloat(msgValue);
            update();
        }
        return true;
    }

}
