/*
 * Lets the user pick one label from a fixed set in a dialog, reporting both its index and its
 * text. The constructor uppercases the prompt and every label and takes the start index as given.
 * The picker indexes the label array directly, and updatedIndex follows each scroll until Done
 * reads it.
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

@SuppressLint("ValidFragment")
public class StringPickerDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onPicked(int index, String value);
        void onCancelled();
    }

    protected String prompt;
    protected String[] displayValues;
    protected int currentIndex;
    protected DialogListener listener;

    protected NumberPicker picker;
    protected int updatedIndex;

    public StringPickerDialogFragment() {
        // Required empty public constructor
    }

    /**
     * currentIndex must lie within displayValues: it is used unchecked as the picker's start value
     * and, if the user never scrolls, as the index reported on Done.
     */
    public StringPickerDialogFragment(String prompt, String[] displayValues, int currentIndex, DialogListener listener) {
        this.prompt = prompt.toUpperCase();
        this.displayValues = displayValues;
        this.currentIndex = currentIndex;
        this.listener = listener;
        updatedIndex = currentIndex;

        // Writes back into the passed array, so the caller's own array ends up uppercased and
        // onPicked hands over the uppercased label.
        for (int i = 0; i < displayValues.length; i++)
            displayValues[i] = displayValues[i].toUpperCase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_picker_int, container);

        FontTextView prompt = view.findViewById(R.id.prompt);
        prompt.setText(this.prompt);

        picker = view.findViewById(R.id.picker);
        picker.setMinValue(0);
        picker.setMaxValue(displayValues.length - 1);
        picker.setDisplayedValues(displayValues);
        picker.setValue(currentIndex);
        // Without wrapping, scrolling stops at the first and last label instead of cycling.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int old, int updated) {
                updatedIndex = updated;
            }
        });

        FontButton doneButton = view.findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null)
                    listener.onPicked(updatedIndex, displayValues[updatedIndex]);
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
