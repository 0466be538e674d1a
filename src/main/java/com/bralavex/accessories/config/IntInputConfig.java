/*
 * Shows one labelled whole number as a numeric text field, using the same row layout as the text
 * input. bindView sets a number keyboard and hooks the editor action. update writes the number as
 * text and applies the filter and enabled state. Finishing an edit passes the text, parsed by
 * util.parseInt, to the change listener without storing it. A message matching command parses its
 * value the same way and redraws.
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

public class IntInputConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontEditText valueEditText;

    /**
     * Optional filter; it is the field's only filter, and no length limit is added.
     */
    protected InputFilter filter;

    protected String label;
    /**
     * Typing does not change this; only setValue, a constructor or a matching message do.
     */
    protected int value;

    public interface ChangeListener {
        /**
         * Gets the parsed number; the listener must call setValue if the stored value should
         * follow.
         */
        void onChanged(IntInputConfig config, int value);
    };

    protected IntInputConfig.ChangeListener changeListener;

    /**
     * Without a filter or listener, update clears the filters and edits are ignored.
     */
    public IntInputConfig(String newKey, String newLabel, int newValue) {
        super(newKey);
        label = newLabel;
        value = newValue;
    }

    public IntInputConfig(String newKey, String newLabel, int newValue, InputFilter newFilter) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
    }

    public IntInputConfig(String newKey, String newLabel, int newValue, InputFilter newFilter, IntInputConfig.ChangeListener newChangeListener) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    public IntInputConfig(String newKey, String newLabel, int newValue, InputFilter newFilter, String newCommand) {
        super(newKey, newCommand);
        label = newLabel;
        value = newValue;
        filter = newFilter;
    }

    public IntInputConfig(String newKey, String newLabel, int newValue, InputFilter newFilter, IntInputConfig.ChangeListener newChangeListener, MessageListener<IntInputConfig> newMessageListener) {
        super(newKey, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    public IntInputConfig(String newKey, String newLabel, int newValue, InputFilter newFilter, String newCommand, IntInputConfig.ChangeListener newChangeListener, MessageListener<IntInputConfig> newMessageListener) {
        super(newKey, newCommand, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    @Override
    public View inflate(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // Same layout and ids as the free-text row; the number behaviour comes from bindView.
        return layoutInflater.inflate(R.layout.config_input, viewGroup, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        labelTextView = view.findViewById(R.id.label);
        valueEditText = view.findViewById(R.id.input);
        // Plain number keyboard, with neither the decimal nor the signed flag.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action. It acts only when a listener is set, and returns
                // false so default handling continues.
                if(changeListener != null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    changeListener.onChanged(IntInputConfig.this, util.parseInt(v.getText().toString()));
                }
                return false;
            }
        });
    }

    @Override
    public void update() {
        if (visible) {
            // Widgets are used without null checks, so bindView must run first.
            labelTextView.setText(label);
            // The int is written as decimal text, e.g. 42 becomes "42".
            valueEditText.setText(String.valueOf(value));
            if(filter != null) {
                InputFilter[] filters = new InputFilter[1];
                filters[0] = filter;
                valueEditText.setFilters(filters);
            }else{
                valueEditText.setFilters(new InputFilter[0]);
            }
            // A disabled field is also dimmed to half opacity.
            valueEditText.setEnabled(enabled);
            if(enabled) {
                valueEditText.setAlpha(1.0f);
            }else{
                valueEditText.setAlpha(0.5f);
            }
        }
    }

    /**
     * Does not redraw; call update to show it.
     */
    public void setValue(int newValue) {
        value = newValue;
    }

    public int getValue() {
        return value;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public String getLabel() {
        return label;
    }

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
            value = util.parseInt(msgValue);
            update();
        }
        return true;
    }

}
