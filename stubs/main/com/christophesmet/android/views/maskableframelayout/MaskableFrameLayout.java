// Stand-in for MaskableFrameLayout of the maskableframelayout library
// (com.christophesmet.android.views.maskableframelayout), written from this project's calls
// only: the menu layout inflates it as a FrameLayout. No mask is drawn; children show as they are.
package com.christophesmet.android.views.maskableframelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaskableFrameLayout extends FrameLayout {

    public MaskableFrameLayout(Context context) {
        super(context);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
