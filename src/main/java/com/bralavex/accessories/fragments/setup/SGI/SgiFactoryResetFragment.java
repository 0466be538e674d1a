/*
 * Builds a confirm-then-reset screen with two buttons that each ask an OK/Cancel question and, on
 * OK, show a "Resetting" progress indicator and send a factory-reset command for speed (SSFSRESET)
 * or tach (SSFTRESET) settings over the Dakota connection. The indicator stays up until
 * messageReceived sees the matching reply code (VSFS or VSFT) with the value OK, which it handles
 * on the main-thread handler.
 */
package com.bralavex.accessories.fragments.setup.SGI;

import android.content.DialogInterface;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class SgiFactoryResetFragment extends SetupFragment {
    /**
     * One TextConfig instance is placed twice in the item list to act as both spacer lines.
     */
    private TextConfig blankLine;

    @Override
    public String getScreenTitle() {return "SGI Factory Reset";}

    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Recreated on each configItems call, so the field always refers to the spacer of the
        // latest list.
        blankLine =                         new TextConfig("blankLine","");

        return new ArrayList<>(Arrays.asList(
                new TextConfig("instructions","Reset to factory settings?"),
                blankLine,
                new ButtonConfig("speedReset", "Speed Reset", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig me) {
                        // The reset command is sent only from the OK listener; the second listener
                        // is null, so cancelling sends nothing.
                        showOkCancelPrompt("Do you really want to return to factory speed settings?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showProgress("Resetting");
                                        // The progress shown above is cleared only when a VSFS
                                        // reply with value OK reaches messageReceived.
                                        Dakota.getInstance().sendMessage("SSFSRESET");
                                    }
                                }, null
                        );
                    }
                }),
                blankLine,
                new ButtonConfig("tachReset", "Tach Reset", new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig me) {
                        showOkCancelPrompt("Do you really want to return to factory tach settings?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showProgress("Resetting");
                                        Dakota.getInstance().sendMessage("SSFTRESET");
                                    }
                                }, null
                        );
                    }
                }))
        );
    }

    @Override
    public void messageReceived(String message, final String code, final String value) {
        // The base class handles the message first; this override adds only the progress handling.
        super.messageReceived(message, code, value);

        // hideProgress is posted to mainThreadHandler, so it runs on that handler's thread
        // whichever thread delivered the message.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // code and value must be non-null here; any other code, or any value but OK,
                // leaves the progress indicator showing.
                if (code.equals("VSFS")) {
                    if (value.equals("OK")) {
                        hideProgress();
                    }
                }
                else if (code.equals("VSFT")) {
                    if (value.equals("OK")) {
                        hideProgress();
                    }
                }
            }
        });

    }
}
