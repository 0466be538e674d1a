/*
 * Base for configuration rows, each holding a name, a visible flag, an enabled flag, an optional
 * command and an optional message listener. Subclasses override inflate to build the row view,
 * bindView to find its widgets, and update to write state into them. Their update methods use
 * widgets found in bindView. processMessagae here only passes messages on to the message listener.
 */
package com.bralavex.accessories.config;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public class BaseConfig {

    protected Context context;
    protected Handler handler;

    protected boolean visible = true;
    protected boolean enabled = true;

    protected String name;

    protected int height;

    protected View view;

    public BaseConfig(String name) {
        this.name = name;
    }

    /**
     * command is the key that subclasses match incoming messages against.
     */
    public BaseConfig(String name, String command) {
        this.name = name;
        this.command = command;
        this.visible = true;
    }

    public BaseConfig(String name, MessageListener listener) {
        this.name = name;
        this.messageListener = listener;
        this.visible = true;
    }

    public BaseConfig(String name, String command, MessageListener listener) {
        this.name = name;
        this.command = command;
        this.messageListener = listener;
        this.visible = true;
    }

    // helper for inflating
    public View inflate(ViewGroup parent) {
        // Returns null here, so each subclass that shows a view must override it.
        return null;
    }

    public void bindView(View view) {
        this.view = view;
    }

    public void update() {

    }

    protected String command;

    /**
     * Returns true only when a listener was set and called; the message, key and value reach the
     * listener unchanged.
     */
    public boolean processMessagae(String message, String key, String value) {
        boolean response = false;
        if (messageListener != null) {
            messageListener.onMessage(this, key, value, message);
            response = true;
        }
        return response;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean getEnabled() {
        return this.enabled;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    public Context getContext() {
        return this.context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    public Handler getHandler() {
        return handler;
    }


    /**
     * Generic so that a subclass can receive itself with its own type, though the field below is
     * stored raw.
     */
    public interface MessageListener<T> {
        void onMessage(T config, String key, String value, String message);
    }

    MessageListener messageListener;
}
