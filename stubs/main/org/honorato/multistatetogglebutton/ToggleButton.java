// Stand-in for ToggleButton of the multistatetogglebutton library
// (org.honorato.multistatetogglebutton), written from this project's calls only: a horizontal
// row that holds one selected position and reports changes of it to a listener.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ToggleButton extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    protected OnValueChangedListener listener;
    // -1 means no position is selected.
    protected int value = -1;

    public ToggleButton(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public int getValue() {
        return value;
    }

    /**
     * Selects a position. The listener is called, before this returns, only when the position
     * changes.
     */
    public void setValue(int value) {
        if (value == this.value) {
            return;
        }
        this.value = value;
        showValue();
        if (listener != null) {
            listener.onValueChanged(value);
        }
    }

    /**
     * Shows the current value; subclasses draw their elements here.
     */
    protected void showValue() {
    }

    /**
     * Enables or disables the row and every element in it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
