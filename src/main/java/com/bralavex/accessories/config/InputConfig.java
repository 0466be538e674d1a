/*
 * Shows one labelled free-text field holding a String value, as a config row built on BaseConfig.
 * inflate creates the row, bindView finds the widgets and hooks the editor action, and update
 * copies the label, text, filters and enabled state into them. Finishing an edit passes the raw
 * text to the change listener but does not store it. A message whose header, after its first
 * character, equals command replaces the value as it is.
 */
package com.bralavex.accessories.config;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontEditText;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class InputConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontEditText valueEditText;

    protected InputFilter filter;
    /**
     * Default limit of 20 characters. It is applied only alongside a non-null filter.
     */
    protected int maxLength = 20;

    protected String label;
    /**
     * Typing does not update this; only setValue, a constructor or a matching message do.
     */
    protected String value;

    public interface ChangeListener {
        /**
         * Gets the field's text as it is, with no parsing or trimming.
         */
        void onChanged(InputConfig config, String value);
    };

    protected InputConfig.ChangeListener changeListener;

    /**
     * Fields not passed here stay null, so edits are ignored and the field gets no filters at all.
     */
    public InputConfig(String newKey, String newLabel, String newValue) {
        super(newKey);
        label = newLabel;
        value = newValue;
    }

    public InputConfig(String newKey, String newLabel, String newValue, InputFilter newFilter) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
    }

    public InputConfig(String newKey, String newLabel, String newValue, InputFilter newFilter, InputConfig.ChangeListener newChangeListener) {
        super(newKey);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    public InputConfig(String newKey, String newLabel, String newValue, InputFilter newFilter, InputConfig.ChangeListener newChangeListener, MessageListener<InputConfig> newMessageListener) {
        super(newKey, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    public InputConfig(String newKey, String newLabel, String newValue, InputFilter newFilter, String newCommand) {
        super(newKey, newCommand);
        label = newLabel;
        value = newValue;
        filter = newFilter;
    }

    public InputConfig(String newKey, String newLabel, String newValue, InputFilter newFilter, String newCommand, InputConfig.ChangeListener newChangeListener, MessageListener<InputConfig> newMessageListener) {
        super(newKey, newCommand, newMessageListener);
        label = newLabel;
        value = newValue;
        filter = newFilter;
        changeListener = newChangeListener;
    }

    @Override
    public View inflate(ViewGroup viewGroup) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return layoutInflater.inflate(R.layout.config_input, viewGroup, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        labelTextView = view.findViewById(R.id.label);
        valueEditText = view.findViewById(R.id.input);
        // Runs for any editor action. It clears focus and hides the keyboard only when a listener
        // is set, and returning false keeps the default handling.
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(changeListener != null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    changeListener.onChanged(InputConfig.this, v.getText().toString());
                }
                return false;
            }
        });
    }

    @Override
    public void update() {
        if (visible) {
            // Widgets are used without null checks, so bindView must run before update on a
            // visible row.
            labelTextView.setText(label);
            valueEditText.setText(value);
            // With a filter, the field gets it plus a length limit, e.g. maxLength 20 stops typing
            // at 20 characters. Without one, all filters are removed, including the length limit.
            if(filter != null) {
                InputFilter[] filters = new InputFilter[2];
                filters[0] = filter;
                filters[1] = new InputFilter.LengthFilter(maxLength);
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

    public void setValue(String newValue) {
        value = newValue;
    }

    public String getValue() {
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

    /**
     * Takes effect on the next update, and only when a filter is set.
     */
    public void setMaxLength(int newMaxLength) {
        maxLength = newMaxLength;
    }

    @Override
    public boolean processMessagae(String message, String msgHeader, String msgValue) {
        super.processMessagae(message, msgHeader, msgValue);
        if(msgHeader.substring(1).equals(command)) {
            value = msgValue;
            update();
        }
        return true;
    }

}
