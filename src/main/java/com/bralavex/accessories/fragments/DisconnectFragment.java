/*
 * Disconnect screen built from the SetupFragment config list: an instruction line, a blank line
 * and a button. The button asks for confirmation. Only Ok acts, first clearing the saved device in
 * Dakota and then dropping the current connection.
 */
package com.bralavex.accessories.fragments;

import android.content.DialogInterface;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class DisconnectFragment extends SetupFragment {

    @Override
    public String getScreenTitle() { return "disconnect"; }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<>(Arrays.asList(
            new TextConfig("instructions", "Disconnect from current device to select another accessory from available paired devices?"),
            new TextConfig("blankLine", ""),
            new ButtonConfig("disconnect", "disconnect", new ButtonConfig.ClickListener() {
                @Override
                public void onClicked(ButtonConfig config) {
                    showOkCancelPrompt("Do you really want to disconnect from this accessory?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The saved device is cleared before the disconnect call, so both
                            // steps have run by the time this click handler returns.
                            Dakota.getInstance().clearSavedDevice();
                            Dakota.getInstance().disconnect();
                        }
                    }, null);
                }
            })
        ));
    }
}
