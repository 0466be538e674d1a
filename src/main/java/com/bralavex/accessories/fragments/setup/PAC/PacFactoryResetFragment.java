/*
 * Offers one Factory Reset button that, after an OK/Cancel confirmation, shows a "Resetting"
 * progress and sends "SPFRESET" through Dakota. The screen closes only when messageReceived sees a
 * reply with code "VPF" and value "OK", which hides the progress and pops the screen.
 */
package com.bralavex.accessories.fragments.setup.PAC;

import android.content.DialogInterface;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class PacFactoryResetFragment extends SetupFragment {
    @Override
    public String getScreenTitle() {
        return "PAC Factory Reset";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {

        return new ArrayList<>(Arrays.asList(

                new TextConfig("instructions", "Reset to factory settings?"),
                new TextConfig("blankLine", ""),

                new ButtonConfig("factoryReset", "Factory Reset", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {

                        String msg = "Do you really want to return to factory settings?";

                        // Only the OK listener starts the reset; Cancel gets no listener.
                        showOkCancelPrompt(msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showProgress("Resetting");

                                        Dakota.getInstance().sendMessage("SPFRESET");
                                    }
                                }, null
                        );
                    }
                })

                ));
    }

    @Override
    public void messageReceived(final String message, final String code, final String value) {
        super.messageReceived(message, code, value);

        // The reply is checked on the main thread after the superclass has handled the message;
        // any other code or value leaves the progress shown and the screen open.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code.equals("VPF") && value.equals("OK")) {
                    hideProgress();

                    pop();
                }
            }
        });
    }
}
