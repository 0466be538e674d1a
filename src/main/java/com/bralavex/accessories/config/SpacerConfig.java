/*
 * Adds a blank, full-width row of fixed height to a list-style config screen; it has no widgets,
 * so bindView only keeps the view and update does nothing.
 */
package com.bralavex.accessories.config;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class SpacerConfig extends BaseConfig {

    protected int space;

    public SpacerConfig(String key, int space) {
        super(key);
        this.space = space;
    }

    @Override
    public View inflate(ViewGroup parent) {
        View view = new View(parent.getContext());
        // space goes into the layout params as pixels, without any dp conversion.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.space);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public void bindView(View view) {
        this.view = view;
    }

    @Override
    public void update() {
    }
}
