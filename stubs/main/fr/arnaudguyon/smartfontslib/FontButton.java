// Stand-in for FontButton of the smartfontslib library (fr.arnaudguyon.smartfontslib),
// written from this project's calls only: the layouts inflate it and the code uses it as a
// plain Button. The library's custom font attribute is not read; the text shows in the
// theme's font.
package fr.arnaudguyon.smartfontslib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
