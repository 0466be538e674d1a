/*
 * Configuration row displaying a text string in a chosen colour, with its layout picked by the
 * decorator and an optional fixed height. Settings reach the view in a fixed order: the decorator
 * must be set before inflate and the height before bindView, while text and colour take effect at
 * the next update. An incoming message whose code matches the command replaces the text and
 * redraws.
 */
package com.bralavex.accessories.config;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class TextConfig extends BaseConfig {

    public enum Decorator {
        None,
        Up,
        Down,
        Selected,
    }

    protected FontTextView textView;
    /**
     * color is a string for Color.parseColor and defaults to black; a string it cannot parse makes
     * update throw IllegalArgumentException.
     */
    protected String text, color = "#000000";
    /**
     * Read only in inflate, so changing it later does not affect a view that is already inflated.
     */
    protected Decorator decorator = Decorator.None;
    /**
     * viewSetHeight says whether viewHeight, held in pixels, overrides the text view's height.
     */
    protected boolean viewSetHeight = false;
    protected int viewHeight = 0;

    public TextConfig(String name, String text) {
        super(name);
        this.text = text;
    }

    public TextConfig(String name, String text, String command) {
        super(name, command);
        this.text = text;
    }

    public TextConfig(String name, String text, String command, MessageListener<TextConfig> ml) {
        super(name, command, ml);
        this.text = text;
    }

    public TextConfig(String name, String text, MessageListener<TextConfig> ml) {
        super(name, ml);
        this.text = text;
    }

    @Override
    public View inflate(ViewGroup parent) {
        // Each decorator picks its own layout file, and each of those layouts must contain a view
        // with id text for bindView.
        int layout = 0;
        switch (decorator) {
            case None:
                layout = R.layout.config_text;
                break;
            case Up:
                layout = R.layout.config_text_up;
                break;
            case Down:
                layout = R.layout.config_text_down;
                break;
            case Selected:
                layout = R.layout.config_text_selected;
                break;

        }
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void bindView(View view) {
        this.view = view;
        textView = view.findViewById(R.id.text);
        // The height stays as the layout defines it unless setHeight was called.
        if (viewSetHeight) {
            textView.setHeight(viewHeight);
        }
    }

    public void setTextColor(String color) {
        this.color = color;
    }

    @Override
    public void update() {
        if (visible) {
            if (textView != null) {
                textView.setText(text);
                textView.setTextColor(Color.parseColor(color));
            }
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setDecorator(Decorator decorator) {
        this.decorator = decorator;
    }

    public Decorator getDecorator() {
        return this.decorator;
    }

    /**
     * Converts dp to pixels at call time through MainActivity.instance, which must already exist.
     */
    public void setHeight(int heightDp) {
        viewSetHeight = true;
        viewHeight = MainActivity.instance.dp2px(heightDp);
    }

    public void clearSetHeight() {
        viewSetHeight = false;
        viewHeight = 0;
    }

    @Override
    public boolean processMessagae(String message, String code, String value) {
        super.processMessagae(message, code, value);
        // On a matching code, minus its first character, the message value becomes the text
        // exactly as received.
        if (code.substring(1).equals(command)) {
            text = value;
            update();
        }
        return true;
    }
}
