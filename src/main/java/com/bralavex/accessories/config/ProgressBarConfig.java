/*
 * Drives a read-only settings row with a label and a ProgressBar for a value between minValue and
 * maxValue. bindView sets the bar's scale and initial progress, and update refreshes only the
 * label, progress and enabled look. The bar has no listener, and this row has no command or
 * message handling.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class ProgressBarConfig extends BaseConfig {
    protected String label;
    protected int minValue;
    protected int maxValue;
    protected int currentValue;

    public ProgressBarConfig(String name, String label, int minValue, int maxValue, int currentvalue)
    {
        super(name);

        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentvalue;
    }

    public View inflate(ViewGroup parent)
    {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_progress_bar, parent, false);
    }

    /*********************************************************************************************************/

    protected FontTextView labelTextView;
    /**
     * The bar works in offsets from minValue, not in raw values.
     */
    private ProgressBar mProgressBar;

    /**
     * This sets the bar's maximum, and update never changes it, so the scale stays as it was at
     * bind time.
     */
    public void bindView(View view)
    {
        this.view = view;

        labelTextView = view.findViewById(R.id.label);
        mProgressBar = view.findViewById(R.id.progressBar);

        labelTextView.setText(label);
        // Progress is the offset from minValue: min 10 and current 25 gives 15, on a full scale
        // of maxValue - minValue.
        mProgressBar.setMax(maxValue - minValue);
        mProgressBar.setProgress(currentValue - minValue);

        // A disabled bar is dimmed to half alpha. The label is only disabled.
        labelTextView.setEnabled(enabled);
        mProgressBar.setEnabled(enabled);
        if (enabled) {
            mProgressBar.setAlpha(1.0f);
        } else {
            mProgressBar.setAlpha(0.5f);
        }
    }

    public void update()
    {
        // Hidden rows are skipped entirely, and they pick up the current value on a later visible
        // update.
        if (!visible) return;

        labelTextView.setText(label);
        mProgressBar.setProgress(currentValue - minValue);

        mProgressBar.setEnabled(enabled);
        if (enabled) {
            mProgressBar.setAlpha(1.0f);
        } else {
            mProgressBar.setAlpha(0.5f);
        }
    }

    /**
     * This only stores the value. Call update to move the bar.
     */
    public void setCurrentValue(int value)
    {
        this.currentValue = value;
    }

    public int getCurrentValue() { return this.currentValue; }
}
