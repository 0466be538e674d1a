/*
 * Presents a confirmation screen whose button, after a second OK/Cancel prompt, sends the SEFRESET
 * message through the Dakota singleton. The screen closes itself when a VEF reply with value OK
 * arrives. That reply check is posted to the main-thread handler, so the screen is popped from
 * there rather than from the messageReceived caller.
 */
package com.bralavex.accessories.fragments.setup.ECD;

import android.content.DialogInterface;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class EcdFactoryResetFragment extends SetupFragment {

    @Override
    public String getScreenTitle() {
        return "ECD Factory Reset";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        return new ArrayList<>(Arrays.asList(
                new TextConfig("instructions", "Reset to factory settings?"),
                new TextConfig("blankLine", ""),
                new ButtonConfig("factoryReset", "Factory Reset", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(final ButtonConfig button) {
                        // Only the first listener sends anything; the second listener argument is
                        // null, so the other prompt choice has no action of its own here.
                        showOkCancelPrompt("Do you really want to factory settings?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Dakota.getInstance().sendMessage("SEFRESET");
                                    }
                                },
                                null);
                    }
                })
        ));
    }

    @Override
    public void messageReceived(String name, final String code, final String value) {
        super.messageReceived(name, code, value);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a VEF reply carrying exactly OK closes the screen; any other code, or VEF
                // with another value, leaves it open after the superclass has handled the message.
                if (code.equals("VEF")) {
                    if (value.equals("OK")) {
                        pop();
                    }
                }
            }
        });
    }
}
