/*
 * A configuration row with a label and a decimal number field that shows a float value. bindView
 * switches the field to decimal number input and, when a ChangeListener exists, reports the parsed
 * text each time an editor action fires. update writes the label, value, input filter and enabled
 * state into the views. An incoming message whose key, minus its first character, equals command
 * replaces value and refreshes the views.
 */
package com.bralavex.accessories.config;

import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.util;

import fr.arnaudguyon.smartfontslib.FontEditText;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class FloatInputConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontEditText valueEditText;

    protected String label;
    /**
     * update shows it with String.valueOf, so 2.5f appears as "2.5" and 3f as "3.0".
     */
    protected float value;
    /**
     * Null means no filter, and update then removes every filter from the field.
     */
    protected InputFilter filter;

    public FloatInputConfig(String name, String label, float value) {
        super(name);
        this.label = label;
        this.value = value;
    }
    public FloatInputConfig(String name, String label, float value, InputFilter filter) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
    }
    public FloatInputConfig(String name, String label, float value, InputFilter filter, ChangeListener changeListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    /**
     * key becomes command, the string incoming messages are matched against.
     */
    public FloatInputConfig(String name, String label, float value, InputFilter filter, String key) {
        super(name, key);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    /**
     * The int value is stored widened to float, so 5 becomes 5.0f.
     */
    public FloatInputConfig(String name, String label, int value, InputFilter filter, ChangeListener changeListener, MessageListener<FloatInputConfig> messageListener) {
        super(name, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    public FloatInputConfig(String name, String label, float value, InputFilter filter, String key, ChangeListener changeListener, MessageListener<FloatInputConfig> messageListener) {
        super(name, key, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_input, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;

        this.labelTextView = view.findViewById(R.id.label);

        this.valueEditText = view.findViewById(R.id.input);
        // The decimal flag allows a decimal point; without the signed flag a minus sign is not
        // accepted.
        this.valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // With no ChangeListener the action leaves focus and keyboard as they are.
                if (changeListener != null) {
                    // value is not changed here, so the listener has to call setValue for update
                    // to show the new number.
                    view.clearFocus();
                    MainActivity.instance.hideKeyboard(view);
                    changeListener.onChanged(FloatInputConfig.this, util.parseFloat(view.getText().toString()));
                }
                // Returning false lets the default handling of the editor action go on.
                return false;
            }
        });

    }

    public void update() {
        if (visible) {
            // The null checks let update run before bindView without failing.
            if (labelTextView != null) {
                labelTextView.setText(label);
            }

            if (valueEditText != null) {
                // Rewrites the field from value on each update, replacing any typed text that was
                // not stored.
                valueEditText.setText(String.valueOf(value));
                // Filters are set again on each update, so a filter changed with setFilter applies
                // at the next update.
                if (filter != null){
                    valueEditText.setFilters(new InputFilter[]{filter});
                } else {
                    valueEditText.setFilters(new InputFilter[0]);
                }
                // style
                valueEditText.setEnabled(enabled);
                if (enabled) {
                    valueEditText.setAlpha(1.0f);
                } else{
                    valueEditText.setAlpha(0.5f);
                }
            }

        }
    }

    /**
     * Only stores the value; update shows it.
     */
    public void setValue(float value) {
        this.value = value;
    }
    public float getValue() {
        return this.value;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public String getLabel() {
        return this.label;
    }

    public void setFilter(InputFilter filter) {
        this.filter = filter;
    }
    public InputFilter getFilter() {return this.filter;}

    @Override
    public boolean processMessagae(String message, String key, String value) {
        // The message listener is called first, and this method then returns true whether or not
        // the key matched, while the base returns false when no listener is set.
        super.processMessagae(message, key, value);
        // when the key matched the target command,
        // update the value and update the view.
        if (key.substring(1).equals(command)) {
            // update then redraws the label and the field with the new value.
            this.value = util.parseFloat(value);
            update();
        }

        return true;
    }

    protected ChangeListener changeListener;

    /**
     * Receives the number parsed from the field text; self lets one listener serve several rows.
     */
    public interface ChangeListener {
        void onChanged(FloatInputConfig self, float value);
    }

}
