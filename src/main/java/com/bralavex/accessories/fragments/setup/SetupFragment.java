/*
 * Provides the base screen for setup pages: onCreateView asks the subclass for its config rows and
 * optional request list, shows the visible rows in a ListView, and wires the back, help and home
 * buttons. Incoming messages are posted to the main thread and either consumed by a running
 * request/response sequence or passed to every config row. The sequence sends reqItems in order;
 * each reply is matched by its response prefix, and its handler gets the remaining text before the
 * next request is sent. The sequence ends with reqRespDone. start depends on reqItems having been
 * filled by onCreateView.
 */
package com.bralavex.accessories.fragments.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.fragments.HelpFragment;

import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;

public class SetupFragment extends BaseFragment {
    @Override public String getScreenTitle() { return "OVERRIDE!"; }
    /**
     * Holds every row, including hidden ones. The adapter only gets the visible subset built by
     * filteredConfigs.
     */
    protected ArrayList<BaseConfig> configItems;
    private SetupAdapter mAdapter;
    private ListView mListView;
    @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.setup_fragment, container, false);
        FontTextView titleTv = root.findViewById(R.id.title);
        titleTv.setText(getScreenTitle());

        // Both lists are built fresh each time the view is created. reqItems must be set here
        // before start can begin the sequence.
        reqItems = requestItems();
        configItems = configItems();
        mAdapter = new SetupAdapter(getActivity(), filteredConfigs());
        mListView = root.findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered, visible-only list, not configItems, so subclasses
                // must map it with that in mind.
                selected(position);
            }
        });

        ImageButton backButton = root.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MainActivity.instance.pop(); }
        });

        ImageButton helpButton = root.findViewById(R.id.help);
        // Help text is read once per view. A null value hides the button with INVISIBLE, which
        // keeps its space in the layout.
        final String helpText = helpText();
        if (helpText != null) {
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpFragment helpFragment = new HelpFragment();
                    helpFragment.helpText = helpText;
                    push(helpFragment);
                }
            });
        }
        else {
            helpButton.setVisibility(View.INVISIBLE);
        }

        ImageButton homeButton = root.findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { MainActivity.instance.popAll(); }
        });
        homeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                MainActivity.instance.openLog();
                // Returning true consumes the long press, so the ordinary click handler (popAll)
                // does not also fire.
                return true;
            }
        });

        return root;
    }

    /**
     * Subclasses must return a non-null list here, because filteredConfigs iterates it during
     * onCreateView.
     */
    protected ArrayList<BaseConfig> configItems() { return null; }
    protected ArrayList<ReqItem> requestItems() { return null; }

    /**
     * The sequence starts only when a subclass supplied requestItems. With an empty list,
     * sendRequestAtIndex(0) sends nothing, yet reqRespRunning is still set.
     */
    @Override protected void start() { if (reqItems != null) { reqRespRunning = true; sendRequestAtIndex(0); } }
    @Override protected void stop() { reqRespRunning = false; }

    protected String helpText() { return null; }
    protected void selected(int position) { /* OVERRIDE ME */ }
    protected ArrayList<BaseConfig> filteredConfigs() {
        ArrayList<BaseConfig> cfgs = new ArrayList<BaseConfig>();
        // Keeps only the rows whose isVisible is true, in their original order.
        for (BaseConfig cfg : configItems) if (cfg.isVisible()) cfgs.add(cfg);
        return cfgs;
    }
    /**
     * repopulate rebuilds the rows from the subclass. reload only re-filters the existing rows,
     * which picks up visibility changes.
     */
    protected void repopulate() { configItems = configItems(); reload(); }
    protected void reload() {
        mAdapter.clear();
        mAdapter.addAll(filteredConfigs());
        mAdapter.notifyDataSetChanged();
    }
    /**
     * Posting to mainThreadHandler means the row updates and prompts below run on the UI thread.
     */
    @Override public void messageReceived(final String msg, final String prefix, final String param) {
        mainThreadHandler.post(new Runnable() {
            @Override public void run() {
                boolean passToConfigs = false;
                // When reqItems is null, every message reaches the rows. When it is non-empty, a
                // message reaches them only if handleResponse did not consume it, which happens
                // only when no sequence is running. When it is an empty list, passToConfigs stays
                // false and the message reaches no row.
                if (reqItems != null) {
                    if (reqItems.size() > 0) {
                        passToConfigs = !handleResponse(msg);
                    }
                }
                else {
                    passToConfigs = true;
                }

                if (passToConfigs) {
                    for (int i = 0; i < configItems.size(); i++) {
                        // Every row receives the message, hidden ones included, because this loops
                        // over configItems rather than the filtered list.
                        configItems.get(i).processMessagae(msg, prefix, param);
                    }

                    // A VUM reply with param R opens a prompt whose OK returns to the top screen.
                    // ERROR is checked only when the prefix is not VUM, and it triggers a fresh
                    // RUM request.
                    if (prefix.equals("VUM")) {
                        if (param.equals("R")) {
                            String message = "READ ONLY MODE: TO MODIFY SETTINGS, ENTER SYSTEM SETUP BEFORE ACCESSING SETUP THROUGH THE APP.";
                            showPrompt(message, "OK", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainActivity.instance.popAll();
                                }
                            }, null);
                        }
                    } else if (msg.contains("ERROR")) {
                        Dakota.getInstance().sendMessage("RUM");
                    }
                }
            }
        });
    }

    public boolean isEnabled(int position) { return true; }

    public class SetupAdapter extends ArrayAdapter<BaseConfig> {
        public SetupAdapter(Context context, ArrayList<BaseConfig> cfgs) { super(context, 0, cfgs); }
        /**
         * A new view is inflated on every call and convertView is ignored. The handler, context
         * and enabled state are set before update so that update sees them.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseConfig cfg = getItem(position);
            View view = cfg.inflate(parent);
            cfg.bindView(view);
            cfg.setHandler(mainThreadHandler);
            cfg.setContext(getActivity());
            cfg.setEnabled(SetupFragment.this.isEnabled(position));
            cfg.update();

            return view;
        }
    }

    /**
     * Searches all rows, hidden ones too, and returns the first with a matching name, or null when
     * none matches.
     */
    public BaseConfig getConfigByName(String name) {
        for (int i=0; i < configItems.size(); i++) {
            if (configItems.get(i).getName().equals(name)) {
                return configItems.get(i);
            }
        }
        return null;
    }



    // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    // Code for parsing req/resp msg pairs
    public interface RespHandler {
        public void handle(String msg, String param);
    }

    /**
     * request is the message sent, response is the prefix expected back, and handler receives the
     * text that follows that prefix.
     */
    public class ReqItem {
        public String request;
        public String response;
        public RespHandler handler;

        public ReqItem(String req, String resp, RespHandler handler) {
            this.request = req;
            this.response = resp;
            this.handler = handler;
        }
    }
    protected ArrayList<ReqItem> reqItems;
    protected boolean reqRespRunning;
    /**
     * Index of the last request sent, used to resend it when the reply is ERROR.
     */
    private int reqIndex;

    /**
     * An index past the end is ignored, and reqIndex keeps its previous value.
     */
    public void sendRequestAtIndex(int i) {
        if (i < reqItems.size()) {
            reqIndex = i;
            Dakota.getInstance().sendMessage(reqItems.get(i).request);
        }
    }

    /**
     * Returns true whenever a sequence is running, so messages go to the rows only when no
     * sequence is active.
     */
    private boolean handleResponse(String msg) {
        boolean isProcessed = false;
        if (reqRespRunning) {
            isProcessed = false;

            int respIndex = -1;

            // The first matching prefix wins, so a response that is a prefix of a later one must
            // come after it in reqItems.
            for (int i = 0; i < reqItems.size(); i++) {
                if (msg.startsWith(reqItems.get(i).response)) {
                    respIndex = i;
                    break;
                }
            }

            // ERROR is tested before the prefix match is used, and it resends the current request
            // instead of advancing.
            if (msg.equals("ERROR")) {
                // resend current request...
                sendRequestAtIndex(reqIndex);
                isProcessed = true;
            }
            else if (respIndex > -1) {
                // The next request follows the index of the reply that matched, not reqIndex. For
                // example, with responses "VAB" and "VCD", the reply "VAB12" calls the first
                // handler with "12" and sends the second request, and the reply "VCD7" passes "7"
                // to the second handler and ends the sequence.
                ReqItem currentItem = reqItems.get(respIndex);
                currentItem.handler.handle(msg, msg.substring(currentItem.response.length()));

                if (respIndex < reqItems.size() -1) {
                    sendRequestAtIndex(respIndex + 1);
                    isProcessed = true;
                }
                else {
                    reqRespDone();
                    isProcessed = true;
                }
            }
            else {
                // didn't receive an expected value resend all requests...
                sendRequestAtIndex(0);
                isProcessed = true;
            }
        }
        return isProcessed;
    }

    /**
     * The base version only clears the running flag, so later messages flow to the config rows.
     */
    protected void reqRespDone() { reqRespRunning = false; }
}
