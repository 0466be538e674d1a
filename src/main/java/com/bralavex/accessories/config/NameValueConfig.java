/*
 * Drives a read-only settings row that shows a label beside a text value. Only the constructor
 * that takes a boolean can turn on HTML rendering, and update then shows the value as HTML with
 * clickable links. processMessagae replaces the value with the raw message text and refreshes the
 * row. bindView must run before update, which writes through the two text views it fills.
 */
package com.bralavex.accessories.config;

import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.R;

import fr.arnaudguyon.smartfontslib.FontTextView;

public class NameValueConfig extends BaseConfig {
    protected String label;
    protected String value;
    /**
     * This is fixed at construction, because no setter changes it.
     */
    protected boolean isHtmlString = false;

    public NameValueConfig(String name, String label, String value)
    {
        super(name);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, MessageListener<NameValueConfig> messageListener)
    {
        super(name, messageListener);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, String command)
    {
        super(name, command);
        this.label = label;
        this.value = value;
    }

    public NameValueConfig(String name, String label, String value, String command, MessageListener<NameValueConfig> messageListener)
    {
        super(name, command, messageListener);
        this.label = label;
        this.value = value;
    }

    /**
     * An html value of true makes update parse value as HTML. The row has no command or message
     * listener.
     */
    public NameValueConfig(String name, String label, String value, boolean html)
    {
        super(name);
        this.label = label;
        this.value = value;
        if (html) {
            isHtmlString = true;
        } else {
            isHtmlString = false;
        }
    }

    /**
     * The row is returned unattached to parent.
     */
    public View inflate(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.config_namevalue, parent, false);
    }

    /*********************************************************************************************************/

    protected FontTextView labelTextView;
    protected FontTextView valueTextView;

    public void bindView(View view)
    {
        this.view = view;

        labelTextView = view.findViewById(R.id.label);
        valueTextView = view.findViewById(R.id.value);
    }

    public void update()
    {
        if (!visible) return;

        labelTextView.setText(label);
        if (isHtmlString) {
            // API 24 and later need the overload that takes a mode flag. Older versions only have
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                valueTextView.setText(Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY));
            } else {
                valueTextView.setText(Html.fromHtml(value));
            }
            // Without this movement method, links in the HTML would show but not respond to taps.
            valueTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            valueTextView.setText(value);
        }
    }

    /**
     * This only stores the text. Call update to show it.
     */
    public void setValue(String value) { this.value = value; }
    public String getValue() { return this.value; }

    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return this.label; }

    /*********************************************************************************************************/

    public boolean processMessagae(String message, String key, String value) {
        super.processMessagae(message, key, value);
        // On a match, the message value is shown as it is, with no parsing.
        if (key.substring(1).equals(command)) {
            this.value = value;
            update();
        }
        return true;
    }
}
