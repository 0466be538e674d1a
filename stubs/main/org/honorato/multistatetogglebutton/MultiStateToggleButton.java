// Stand-in for MultiStateToggleButton of the multistatetogglebutton library
// (org.honorato.multistatetogglebutton), written from this project's calls only: one Button per
// element, the selected one drawn in a different colour; a tap selects that element.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class MultiStateToggleButton extends ToggleButton {

    private static final int SELECTED_BACKGROUND = Color.parseColor("#1565C0");
    private static final int SELECTED_TEXT = Color.WHITE;
    private static final int NORMAL_BACKGROUND = Color.parseColor("#E0E0E0");
    private static final int NORMAL_TEXT = Color.parseColor("#212121");

    public MultiStateToggleButton(Context context) {
        super(context);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the buttons with one per element. The selected position is kept while it still
     * exists; otherwise nothing is selected. The listener is not called here.
     */
    public void setElements(CharSequence[] elements) {
        removeAllViews();
        int count = elements == null ? 0 : elements.length;
        if (value >= count) {
            value = -1;
        }
        for (int i = 0; i < count; i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(elements[i]);
            button.setEnabled(isEnabled());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(position);
                }
            });
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        showValue();
    }

    @Override
    protected void showValue() {
        for (int i = 0; i < getChildCount(); i++) {
            Button button = (Button) getChildAt(i);
            boolean selected = i == value;
            button.setSelected(selected);
            button.setBackgroundColor(selected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
            button.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
        }
    }
}
