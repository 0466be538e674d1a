/*
 * Shows a scrolling list of evenly spaced decimal values in a dialog and reports the chosen one to
 * a listener. The constructor builds the display strings and finds the starting index.
 * onCreateView gives those strings to a NumberPicker whose own values are only indices, and
 * records each scroll in updated. On Done the last index is turned back into min plus index times
 * step. Display strings are scaled by multiplier, but the reported value is not.
 */
package com.bralavex.accessories.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontButton;
import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments arrive through a non-default constructor and are kept only in fields, which is the
 * pattern this lint check flags.
 */
@SuppressLint("ValidFragment")
public class FloatPickerDialogFragment extends DialogFragment {

    /**
     * The index is the position in the picker list. The value is min plus index steps, in the
     * caller's units.
     */
    public interface DialogListener {
        void onPicked(int index, float value);
        void onCancelled();
    }

    protected String prompt;
    protected List<String> valueStrings = new ArrayList<>();
    protected float min;
    protected float max;
    /**
     * Index into valueStrings of the starting entry, not the value itself.
     */
    protected int current;
    protected float multiplier;
    protected float step;
    protected DialogListener listener;

    protected NumberPicker picker;
    /**
     * Index last scrolled to, which Done reports; it starts equal to current so an untouched
     * picker reports the starting entry.
     */
    protected int updated;

    public FloatPickerDialogFragment() {
        // Required empty public constructor
    }

    /**
     * prompt must be non-null and step positive, since the prompt is uppercased at once and step
     * divides the range.
     */
    public FloatPickerDialogFragment(String prompt, float min, float max, float step, float current, float multiplier, DialogListener listener) {
        this.prompt = prompt.toUpperCase();
        this.min = min;
        this.max = max;
        this.step = step;
        this.multiplier = multiplier;
        this.listener = listener;

        // Values are counted by index from min, so float rounding neither drops the last one nor
        // misses current. A value within half a step of current is the current one. With no
        // match, current and updated both stay at index 0.
        for (int n = 0; n <= (int) ((max - min) / step + 0.001f); n++) {
            float value = min + n * step;
            // multiplier scales only the text, shown with one decimal: min 0, max 1, step 0.25 and
            // multiplier 100 give "0.0", "25.0", "50.0", "75.0", "100.0", while picking index 2
            // still reports 0.5.
            valueStrings.add(String.format("%.1f", value * multiplier));
            if (Math.abs(value - current) < step / 2) {
                this.current = valueStrings.size() - 1;
                this.updated = this.current;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_picker_int, container);

        FontTextView prompt = view.findViewById(R.id.prompt);
        prompt.setText(this.prompt);

        picker = view.findViewById(R.id.picker);
        picker.setMinValue(0);
        picker.setMaxValue(valueStrings.size() - 1);
        // The picker's values run from 0 to size minus 1 and these strings only label them, so
        // every value it hands back is a list index.
        picker.setDisplayedValues(valueStrings.toArray(new String[0]));
        picker.setValue(current);
        // Without wrapping, scrolling stops at the ends instead of jumping from the last entry to
        // the first.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int updated) {
                FloatPickerDialogFragment.this.updated = updated;
            }
        });

        FontButton doneButton = view.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first, then reports; with a null listener Done and Cancel only close
                // the dialog.
                dismiss();
                if (listener != null)
                    listener.onPicked(updated, min + updated * step);
            }
        });

        FontButton cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null)
                    listener.onCancelled();
            }
        });

        return view;
    }

}
