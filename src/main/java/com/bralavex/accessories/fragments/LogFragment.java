/*
 * Shows the communication log in a list whose adapter is built on Dakota's commLog list itself.
 * The screen registers on MainActivity in start and unregisters in stop, so only a started log
 * screen can be reached through logFragment.
 */
package com.bralavex.accessories.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;

/**
 * Lists Dakota's communication log. While the screen is shown, Dakota refreshes the adapter on
 * every message it logs.
 */
public class LogFragment extends BaseFragment {
    /**
     * Recreated with every new view, so the adapter held here always belongs to the list currently
     * shown.
     */
    public ArrayAdapter<String> adapter;

    @Override
    public String getScreenTitle() { return "communication log"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.log_fragment, container, false);
        // ArrayAdapter keeps the list it is given rather than a copy, so entries appended to
        // commLog appear once the adapter is told its data changed.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, Dakota.getInstance().commLog);
        ListView listView = root.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        root.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });
        return root;
    }

    @Override
    protected void start() {
        MainActivity.instance.logFragment = this;
    }

    @Override
    protected void stop() {
        // Cleared so that the log is not treated as shown once it has stopped.
        MainActivity.instance.logFragment = null;
    }
}
