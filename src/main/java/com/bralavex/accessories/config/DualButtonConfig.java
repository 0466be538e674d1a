/*
 * A configuration row with two buttons from the config_dual_button layout, each with its own title
 * and ClickListener. Both buttons share the row's visible and enabled flags. bindView attaches the
 * clicks and applies any text size set earlier, and update writes the titles and enabled state
 * into the buttons, so it has to run after bindView. Text size overrides are stored as a flag plus
 * a size, so a size set before binding is applied when the view is bound.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontButton;

public class DualButtonConfig extends BaseConfig {

    protected FontButton button1;
    protected String title1;

    protected FontButton button2;
    protected String title2;

    /**
     * Either listener may be null; a click on a button without a listener does nothing.
     */
    public DualButtonConfig(String name, String title1, String title2, ClickListener listener1, ClickListener listener2) {
        super(name);
        this.title1 = title1;
        this.clickListener1 = listener1;
        this.title2 = title2;
        this.clickListener2 = listener2;
    }

    @Override
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_dual_button, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;

        this.button1 = view.findViewById(R.id.button1);
        this.button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener1 != null) {
                    clickListener1.onClicked(DualButtonConfig.this);
                }
            }
        });
        // Sizes are applied only here, so a size set after binding takes effect at the next bind.
        if (button1TextSizeModified) {
            button1.setTextSize(button1TextSize);
        }


        this.button2 = view.findViewById(R.id.button2);
        this.button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener2 != null) {
                    clickListener2.onClicked(DualButtonConfig.this);
                }
            }
        });
        if (button2TextSizeModified) {
            button2.setTextSize(button2TextSize);
        }


    }

    @Override
    public void update() {
        // One enabled flag drives both buttons, so a disabled row shows both at half opacity.
        if (visible) {
            button1.setText(title1);
            button1.setEnabled(enabled);
            // style
            if (enabled) {
                button1.setAlpha(1.0f);
            } else{
                button1.setAlpha(0.5f);
            }
            button2.setText(title2);
            button2.setEnabled(enabled);
            // style
            if (enabled) {
                button2.setAlpha(1.0f);
            } else{
                button2.setAlpha(0.5f);
            }

        }
    }

    public void setTitle1(String title) {
        this.title1 = title;
    }
    public String getTitle1() {
        return this.title1;
    }

    public void setTitle2(String title) {
        this.title2 = title;
    }
    public String getTitle2() {
        return this.title2;
    }

    /**
     * The flag decides whether an override applies, not the size, so a size of 0 set through the
     * setter is still applied.
     */
    protected boolean button1TextSizeModified = false;
    protected int button1TextSize = 0;
    public void setButton1TextSizeDp(int size) {
        button1TextSizeModified = true;
        button1TextSize = size;
    }
    /**
     * Clearing does not undo a size already applied to a bound button; it only stops it being
     * applied at the next bind.
     */
    public void clearButton1TextSizeDp() {
        button1TextSizeModified = false;
        button1TextSize = 0;
    }

    protected boolean button2TextSizeModified = false;
    protected int button2TextSize = 0;
    public void setButton2TextSizeDp(int size) {
        button2TextSizeModified = true;
        button2TextSize = size;
    }
    public void clearButton2TextSizeDp() {
        button2TextSizeModified = false;
        button2TextSize = 0;
    }

    /**
     * Each field is called only for clicks on its own button.
     */
    protected ClickListener clickListener1;
    protected ClickListener clickListener2;

    public interface ClickListener {
        void onClicked(DualButtonConfig self);
    }

}
