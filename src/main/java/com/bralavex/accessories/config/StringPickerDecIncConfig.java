/*
 * Works like the plain string picker row but adds decrement and increment buttons beside the
 * value. The value button opens a dialog over displayValues; a pick stores the index, redraws,
 * sends "S" + command + values[index] when a command is set, and notifies the change listener. The
 * dec and inc buttons change nothing themselves: they only call their click listeners, which must
 * move currentIndex, for example through setCurrentIndex, and call update() for any change to
 * show. Incoming messages with a matching code select the first entry of values equal to the
 * message value.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.dialogs.StringPickerDialogFragment;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

public class StringPickerDecIncConfig extends BaseConfig {

    protected FontTextView labelTextView;
    protected FontButton valueButton;
    protected ImageButton incButton;
    protected ImageButton decButton;

    protected boolean valueButtonSetWidth = false;
    protected int valueButtonWidth = 0;
    protected boolean valueButtonTextSizeModified = false;
    protected int valueButtonTextSize = 0;

    protected String label;
    protected String[] values;
    protected String[] displayValues;
    protected int currentIndex;
    protected String stringOverrideValue;       // If not null, replaces the currently displayed valueButton text

    public interface ChangeListener {
        void onChanged(StringPickerDecIncConfig stringPickerConfig, int index, String value);
    }

    protected ChangeListener changeListener;

    /**
     * Gets the row itself, so the listener can read or set its index through the public getters
     * and setters.
     */
    public interface ClickListener {
        void onClicked(StringPickerDecIncConfig stringPickerConfig);
    }

    /**
     * Either may be null; a tap on that button then does nothing.
     */
    protected ClickListener decClickListener;
    protected ClickListener incClickListener;

    /**
     * No constructor checks that currentIndex lies inside the arrays, although update() indexes
     * displayValues with it.
     */
    public StringPickerDecIncConfig(String key, String label, String[] values, String[] displayValues, int currentIndex, ChangeListener changeListener, ClickListener decCLickListener, ClickListener incClickListener) {
        super(key);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
        this.decClickListener = decCLickListener;
        this.incClickListener = incClickListener;
    }

    public StringPickerDecIncConfig(String key, String label, String[] values, String[] displayValues, int currentIndex, ChangeListener changeListener, ClickListener decCLickListener, ClickListener incClickListener, MessageListener<StringPickerDecIncConfig> messageListener) {
        super(key, messageListener);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
        this.decClickListener = decCLickListener;
        this.incClickListener = incClickListener;
    }

    /**
     * With no change listener here, a pick only redraws the row and, when a command is set, sends
     * it.
     */
    public StringPickerDecIncConfig(String key, String label, String[] values, String[] displayValues, int currentIndex, ClickListener decCLickListener, ClickListener incClickListener) {
        super(key);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.decClickListener = decCLickListener;
        this.incClickListener = incClickListener;
    }

    public StringPickerDecIncConfig(String key, String label, String[] values, String[] displayValues, int currentIndex, String command, ChangeListener changeListener, ClickListener decCLickListener, ClickListener incClickListener, MessageListener<StringPickerDecIncConfig> messageListener) {
        super(key, command, messageListener);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
        this.decClickListener = decCLickListener;
        this.incClickListener = incClickListener;
    }

    public StringPickerDecIncConfig(String key, String label, String[] values, String[] displayValues, int currentIndex, String command, ClickListener decCLickListener, ClickListener incClickListener) {
        super(key, command);
        this.label = label;
        this.values = values;
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.changeListener = changeListener;
        this.decClickListener = decCLickListener;
        this.incClickListener = incClickListener;
    }

    @Override
    public View inflate(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // bindView looks up decButton, incButton, leftLabel and valueButton in this layout.
        return inflater.inflate(R.layout.config_picker_int_dec_inc, parent, false);
    }

    @Override
    public void bindView(View aView) {

        view = aView;

        decButton = view.findViewById(R.id.decButton);
        incButton = view.findViewById(R.id.incButton);
        labelTextView = view.findViewById(R.id.leftLabel);

        valueButton = view.findViewById(R.id.valueButton);
        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

        // Stored overrides from setWidth and setTextSizeDp take effect only here, at bind time.
        if (valueButtonSetWidth == true) {
            valueButton.getLayoutParams().width = valueButtonWidth;
        }
        if (valueButtonTextSizeModified == true) {
            valueButton.setTextSize(valueButtonTextSize);
        }

        // There is no bounds or wrap logic in the row; stepping through the list is left entirely
        // to decClickListener.
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (decClickListener != null) {
                    decClickListener.onClicked(StringPickerDecIncConfig.this);
                }
            }
        });

        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (incClickListener != null) {
                    incClickListener.onClicked(StringPickerDecIncConfig.this);
                }
            }
        });
    }

    /**
     * The number is passed unchanged to setTextSize when bindView runs.
     */
    public void setTextSizeDp(int textSizeDp) {
        valueButtonTextSizeModified = true;
        valueButtonTextSize = textSizeDp;
    }

    public void clearTextSizeDp() {
        valueButtonTextSizeModified = false;
        valueButtonTextSize = 0;
    }

    /**
     * Converted to pixels once, now, so bindView can write it straight into the layout params.
     */
    public void setWidth(int widthDp) {
        valueButtonSetWidth = true;
        valueButtonWidth = MainActivity.instance.dp2px(widthDp);
    }

    public void clearSetWidth() {
        valueButtonSetWidth = false;
        valueButtonWidth = 0;
    }

    protected void openPicker() {

        // The dialog opens on currentIndex and lists displayValues.
        StringPickerDialogFragment pickerDialog = new StringPickerDialogFragment(label, displayValues, currentIndex, new StringPickerDialogFragment.DialogListener() {
            @Override
            public void onPicked(int index, String value) {
                // The index, not the dialog's value argument, decides what is sent and reported.
                currentIndex = index;
                update();
                if (command != null) {
                    // Only the raw value is sent: values {"10","20"} with displayValues {"10
                    // s","20 s"}, picking index 1 sends "S" + command + "20".
                    Dakota.getInstance().sendMessage("S" + command + values[currentIndex]);
                }
                if (changeListener != null) {
                    changeListener.onChanged(StringPickerDecIncConfig.this, index, values[index]);
                }
            }

            @Override
            public void onCancelled() {
            }
        });

        MainActivity.instance.showDialog(pickerDialog);

    }

    @Override
    public void update() {

        // The views are only looked up in bindView, so this branch relies on bindView having run.
        if (visible == true) {

            labelTextView.setText(label);
            // An override replaces the button text but leaves currentIndex as it is.
            if (stringOverrideValue != null) {
                valueButton.setText(stringOverrideValue);
            } else {
                valueButton.setText(displayValues[currentIndex]);
            }

            // dec and inc are disabled together with the value button, and a disabled button does
            // not deliver clicks, so neither click listener runs while the row is disabled.
            valueButton.setEnabled(enabled);
            decButton.setEnabled(enabled);
            incButton.setEnabled(enabled);

            if (enabled == true) {
                valueButton.setAlpha(1.0f);
                decButton.setAlpha(1.0f);
                incButton.setAlpha(1.0f);
            } else {
                valueButton.setAlpha(0.5f);
                decButton.setAlpha(0.5f);
                incButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * None of these setters redraws or sends; call update() afterwards, and keep values and
     * displayValues the same length.
     */
    public void setValues(String[] values) {
        this.values = values;
    }

    public void setDisplayValues(String[] displayValues) {
        this.displayValues = displayValues;
    }

    /**
     * A dec or inc listener that steps the index through this must call update() itself, and
     * nothing is sent unless it sends too.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Returns the raw value at index, not its display text.
     */
    public String getStringAtIndex(int index) {
        return this.values[index];
    }

    public void setStringOverrideValue(String stringOverrideValue) {
        this.stringOverrideValue = stringOverrideValue;
    }

    public void clearStringOverrideValue() {
        this.stringOverrideValue = null;
    }

    public String getStringOverrideValue() {
        return this.stringOverrideValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean processMessagae(String message, String code, String value) {

        super.processMessagae(message, code, value);

        // The first character of code is dropped and the rest is compared with this row's command.
        String command = code.substring(1);

        if (command.equals(this.command)) {

            // Linear search where the first equal entry wins; an unknown value keeps the current
            // index, and the row is still redrawn.
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    currentIndex = i;
                    break;
                }
            }

            update();


        }

        // Returns true whether or not the message matched this row.
        return true;

    }

}
