/*
 * Renders helpText as styled text when the view is created, and its back button pops the screen
 * off the activity's stack.
 */
package com.bralavex.accessories.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralavex.accessories.R;

/**
 * Shows a setup screen's help text, which is written in HTML.
 */
public class HelpFragment extends BaseFragment {
    /**
     * Read only in onCreateView, so it must be set before the screen is pushed. Later changes are
     * not shown.
     */
    public String helpText;

    @Override
    public String getScreenTitle() { return "help"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.help_fragment, container, false);
        TextView textView = root.findViewById(R.id.help_text);
        // fromHtml turns tags such as <b> into styling, so no raw tags appear on screen.
        textView.setText(Html.fromHtml(helpText));
        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });
        return root;
    }
}
