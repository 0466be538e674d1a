/*
 * Top menu with four entries that asks the accessory for its model each time the screen starts and
 * stores the replies. On start it sends "RUP". A "VUP" reply saves the model under "modelNum",
 * shows it and, for one model only, sends "REI". A "VEI" reply saves under "ecdInputSignal"
 * whether the value was "S". Replies are handled through mainThreadHandler.
 */
package com.bralavex.accessories.fragments;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;

public class MainMenuFragment extends MenuFragment {

    @Override
    public String getScreenTitle() { return "main menu"; }

    private String model = "XXX-XXXX";

    @Override
    protected void start() {
        // Called from onStart, so returning to this screen sends the request again.
        Dakota.getInstance().sendMessage("RUP");
    }

    @Override
    protected MenuItem[] menuItems() {
        return new MenuItem[] {
            new MenuItem("setup",       MenuItemType.Menu,      "setup.SetupMenuFragment",     R.drawable.setup_icon),
            new MenuItem("diagnostics", MenuItemType.Screen,    "DiagnosticsFragment",      R.drawable.diagnostics_icon),
            new MenuItem("information", MenuItemType.Screen,    "InformationFragment",      R.drawable.info_icon),
            new MenuItem("disconnect",  MenuItemType.Screen,    "DisconnectFragment",    R.drawable.disconnect_icon)
        };
    }

    @Override
    protected void setDeviceModel(String model) {
        deviceModel.setText(model);
    }

    @Override
    public void messageReceived(String message, final String code, final String value) {
        super.messageReceived(message, code, value);
        // Posting moves the preference writes and label update onto the handler made in onCreate,
        // whatever thread delivered the message; code and value are final so the Runnable can
        // capture them.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code.equals("VUP")) {
                    SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("modelNum", value);
                    model = value;
                    // commit writes synchronously, so the information screen reads the new model
                    // the next time it builds its list.
                    editor.commit();
                    setDeviceModel(value);
                    if (model.equals("ECD-200BT"))
                        Dakota.getInstance().sendMessage("REI");
                } else if (code.equals("VEI")) {
                    SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Any value other than exactly "S" stores false.
                    if (value.equals("S"))
                        editor.putBoolean("ecdInputSignal", true);
                    else
                        editor.putBoolean("ecdInputSignal", false);
                    editor.commit();
                }
            }
        });
    }

}
