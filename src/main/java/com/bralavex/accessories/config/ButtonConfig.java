/*
 * A configuration row with one button whose title and enabled state come from this object and
 * whose clicks go to a ClickListener. bindView finds the button in the inflated config_button
 * layout and attaches the click and touch handlers. update writes to that button, so it has to run
 * after bindView. While touched, the button is drawn at 75% opacity and goes back to full on
 * release.
 */
package com.bralavex.accessories.config;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontButton;

public class ButtonConfig extends BaseConfig {

    protected FontButton button;
    protected String title;

    public ButtonConfig(String name, String title, ClickListener listener) {
        super(name);
        this.title = title;
        this.clickListener = listener;
    }



    @Override
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_button, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;

        this.button = view.findViewById(R.id.button);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClicked(ButtonConfig.this);
                }
            }
        });

        this.button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false leaves the touch unconsumed, so the click listener still fires.
                onTouchHandler(event.getAction());

                return false;
            }
        });

    }

    private void onTouchHandler(int eventAction) {
        if (eventAction == MotionEvent.ACTION_UP) {
            // Action on the up touch.
            button.setAlpha(1.0f);

        } else if (eventAction == MotionEvent.ACTION_DOWN) {
            // Action on the down touch
            button.setAlpha(.75f);
        }
    }

    @Override
    public void update() {
        // Nothing is written while the row is hidden, and a disabled button is drawn at half
        // opacity.
        if (visible) {
            button.setText(title);
            button.setEnabled(enabled);
            // style
            if (enabled) {
                button.setAlpha(1.0f);
            } else{
                button.setAlpha(0.5f);
            }
        }

    }

    /**
     * Only stores the title; update shows it.
     */
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return this.title;
    }

    protected ClickListener clickListener;

    /**
     * self lets one listener tell apart the rows it serves.
     */
    public interface ClickListener {
        void onClicked(ButtonConfig self);
    }

}
