/*
 * Shows a dialog for picking a whole number from min to max in steps, with each entry displayed
 * scaled by multiplier. The constructor walks that range, storing each scaled value and its
 * truncated text, and marks the index whose raw number equals current. The picker shows the text
 * by index. On Done the stored scaled value is divided by multiplier, so the listener gets the raw
 * number back.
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

@SuppressLint("ValidFragment")
public class IntPickerDialogFragment extends DialogFragment {

    public interface IntPickerDialogListener {
        void onPicked(int index, int value);
        void onCancelled();
    }

    protected String prompt;
    /**
     * Kept parallel to valueStrings, so index n in either list is min plus n times step before
     * scaling.
     */
    protected List<Float> values = new ArrayList<>();
    protected List<String> valueStrings = new ArrayList<>();
    protected int min;
    protected int max;
    protected int current;
    protected float multiplier;
    protected int step;
    protected IntPickerDialogListener listener;

    protected NumberPicker picker;
    protected int updated;

    public IntPickerDialogFragment() {
        // Required empty public constructor
    }

    public IntPickerDialogFragment(String prompt, int min, int max, int step, int current, float multiplier, IntPickerDialogListener listener) {
        this.prompt = prompt.toUpperCase();
        this.min = min;
        this.max = max;
        this.step = step;
        this.multiplier = multiplier;
        this.listener = listener;

        // step must be positive, and max need not fall on the grid: min 0, max 10, step 4 gives
        // raw entries 0, 4 and 8.
        for (int i = min; i <= max; i += step) {
            values.add(i * multiplier);
            // The cast drops any fraction: with multiplier 1.5, raw 5 is stored as 7.5 but shown
            // as "7".
            valueStrings.add(Integer.toString((int) (i * multiplier)));
            // Only an exact match on the raw number picks the start index; otherwise current and
            // updated stay 0, the first entry.
            if (i == current) {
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
        picker.setDisplayedValues(valueStrings.toArray(new String[0]));
        picker.setValue(current);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int updated) {
                IntPickerDialogFragment.this.updated = updated;
            }
        });

        FontButton doneButton = view.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null)
                    listener.onPicked(updated, (int) (values.get(updated) / multiplier));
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
