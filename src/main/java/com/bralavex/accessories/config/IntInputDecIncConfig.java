/*
 * Drives one settings row with a label, an editable integer field and decrement and increment
 * buttons. The constructors store the label, the starting value, an optional input filter and the
 * listeners, and pass the name, plus an optional command and message listener, to BaseConfig.
 * inflate creates the row, bindView finds its widgets and wires them, and update copies the stored
 * state into them, so bindView has to run before update. The buttons and the keyboard action only
 * report to listeners and never change value themselves. Only setValue and processMessagae change
 * it.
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

public class IntInputDecIncConfig extends BaseConfig {
    protected String label;
    /**
     * The number update writes into the field. User edits and button taps leave it unchanged until
     * a listener calls setValue.
     */
    protected int value;
    /**
     * This is the only filter update installs on the field. When it is null, update clears every
     * filter.
     */
    protected InputFilter filter;

    public interface ClickListener { void onClicked(IntInputDecIncConfig config); }
    /**
     * These are only notified on a tap. A listener has to call setValue and then update for the
     * field to change.
     */
    protected ClickListener decClickListener;
    protected ClickListener incClickListener;

    public interface ChangeListener { void onChanged(IntInputDecIncConfig config, int newValue); }
    protected ChangeListener changeListener;

    /**
     * The constructors differ only in which of command, change listener and message listener they
     * take. Any listener that is not passed stays null, and the matching event is then ignored.
     */
    public IntInputDecIncConfig(String name, String label, int value,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    public IntInputDecIncConfig(String name, String label, int value, InputFilter filter,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;

        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    public IntInputDecIncConfig(String name, String label, int value, InputFilter filter, ChangeListener changeListener,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    public IntInputDecIncConfig(String name, String label, int value, InputFilter filter, String command,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name, command);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    public IntInputDecIncConfig(String name, String label, int value, InputFilter filter, ChangeListener changeListener,
                                MessageListener<IntInputDecIncConfig> messageListener,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    public IntInputDecIncConfig(String name, String label, int value, InputFilter filter, String command,
                                ChangeListener changeListener,
                                MessageListener<IntInputDecIncConfig> messageListener,
                                ClickListener decClickListener, ClickListener incClickListener) {
        super(name, command, messageListener);
        this.label = label;
        this.value = value;
        this.filter = filter;
        this.changeListener = changeListener;
        this.decClickListener = decClickListener;
        this.incClickListener = incClickListener;
    }

    /**
     * With attachToRoot set to false, the row is returned unattached, so the caller adds it to
     * parent itself. Parent still supplies the context and the layout params.
     */
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_input_dec_inc, parent, false);
    }

    /*********************************************************************************************************/

    protected FontTextView labelTextView;
    protected ImageButton decButton;
    protected FontEditText valueEditText;
    protected ImageButton incButton;

    /**
     * This fills the widget fields that update writes through, so it must run first.
     */
    public void bindView(View view)
    {
        this.view = view;

        decButton = view.findViewById(R.id.decButton);
        incButton = view.findViewById(R.id.incButton);
        labelTextView = view.findViewById(R.id.leftLabel);
        valueEditText = view.findViewById(R.id.input_dec_int);

        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (decClickListener != null) {
                    decClickListener.onClicked(IntInputDecIncConfig.this);
                }
            }
        });

        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (incClickListener != null) {
                    incClickListener.onClicked(IntInputDecIncConfig.this);
                }
            }
        });

        // This asks for a number keyboard, and the decimal flag lets a decimal separator be typed.
        valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Without a change listener, the action does nothing here, and the focus and
                // keyboard are left as they are.
                if (changeListener != null) {
                    v.clearFocus();
                    MainActivity.instance.hideKeyboard(v);
                    // The parsed text goes only to the listener. The value field is not updated,
                    // so getValue returns the old number until setValue is called.
                    changeListener.onChanged(IntInputDecIncConfig.this, util.parseInt(v.getText().toString()));
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
    }

    public void update()
    {
        // Hidden rows skip all widget work, so a change made while hidden shows up only on a later
        // update call.
        if (!visible) return;

        labelTextView.setText(label);
        // This overwrites whatever the user has typed but not yet submitted.
        valueEditText.setText(String.valueOf(value));
        if (filter != null) {
            valueEditText.setFilters(new InputFilter[]{filter});
        } else {
            // An empty array removes a filter that an earlier update installed.
            valueEditText.setFilters(new InputFilter[0]);
        }

        // A disabled field is shown at half alpha. The buttons are not disabled here.
        valueEditText.setEnabled(enabled);
        if (enabled) {
            valueEditText.setAlpha(1.0f);
        } else {
            valueEditText.setAlpha(0.5f);
        }
    }

    /**
     * This only stores the number. Call update to show it.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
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

    public InputFilter getFilter() {
        return this.filter;
    }

    /*********************************************************************************************************/

    public boolean processMessagae(String message, String key, String value) {
        // The base class sees every message first, whether or not the key matches this row.
        super.processMessagae(message, key, value);
        // The first character of key is skipped and the rest must equal command exactly. A
        // null command never matches, and an empty key throws StringIndexOutOfBoundsException.
        if (key.substring(1).equals(command)) {
            // For example, key "S12" with command "12" and value "40" sets the value to 40 and
            // refreshes the row.
            this.value = util.parseInt(value);
            update();
        }
        // This returns true whether or not the key matched.
        return true;
    }
}
