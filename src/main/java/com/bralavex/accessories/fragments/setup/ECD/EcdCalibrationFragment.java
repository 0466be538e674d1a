/*
 * Menu screen offering two calibration routes: Auto Cal pushes the drive-a-marked-distance screen
 * and Cal Adjust pushes the preset and step-adjust screen, each by a name string. Each start sends
 * RECP, and configItems() assembles the help text that helpText() returns.
 */
package com.bralavex.accessories.fragments.setup.ECD;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcdCalibrationFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private TextConfig blankLine;

    private TextConfig autoCalInstructionsTxt;
    private ButtonConfig autoCalBtn;
    private TextConfig adjustInstructionsTxt;
    private ButtonConfig adjustBtn;

    @Override
    public String getScreenTitle() {
        return "ECD Signal Cal";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        blankLine = new TextConfig("blankLine", "");

        autoCalInstructionsTxt = new TextConfig("autoCalInstructionsTxt", "To calibrate automatically by driving a marked mile, select \'Auto Cal\'. If Pulses Per Mile (PPM) of transmission speed sensor is unknown, use this method.");

        autoCalBtn = new ButtonConfig("autoCalBtn", "Auto Cal", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig buttonConfig) {
                // The string matches the ECD package folder and the class name of the target
                // screen, so renaming that class means updating this string.
                EcdCalibrationFragment.this.push("ECD.EcdAutoCalFragment");
            }
        });

        adjustInstructionsTxt = new TextConfig("adjustInstructionsTxt", "If PPM of transmission speed sensor is known or to make adjustments after an \'Auto Cal\', select \'Cal Adjust\' (it is suggested that you have a passenger to set this adjustment while you drive your vehicle).");

        adjustBtn = new ButtonConfig("adjustBtn", "Cal Adjust", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig buttonConfig) {
                // Same naming pattern; the adjust screen picks signal or bus mode itself from
                // preferences when it builds its items.
                EcdCalibrationFragment.this.push("ECD.EcdAdjustFragment");
            }
        });

        // helpText() returns this field, so the help text is there only once configItems() has
        // run.
        helpStr_Items = helpStr_AutoCalBtn + helpStr_AdjustBtn;

        // The one blankLine item is listed three times to put vertical space between the two
        // groups.
        return new ArrayList<>(Arrays.asList(autoCalInstructionsTxt, autoCalBtn, blankLine, blankLine, blankLine, adjustInstructionsTxt, adjustBtn));
    }

    @Override
    protected void start() {
        // RECP is sent each time this menu starts, with no timer or repeat.
        Dakota.getInstance().sendMessage("RECP");
    }

    @Override
    protected String helpText() {
        return helpStr_Items;
    }

    private Timer updateTimer;

    private final String helpStr_AutoCalBtn = "<b>Auto Cal:</b><br>Press to enter Auto Calibration menu. This menu allows you to automatically make a calibration  by driving a marked mile. Use this method if the Pulses Per Mile (PPM) of transmission speed sensor is unknown. This method does not require another person riding in the vehicle.<br><br>";

    private final String helpStr_AdjustBtn = "<b>Cal Adjust:</b><br>If the PPM of the transmission speed sensor is known or to make adjustments while driving, Press this to enter the Cal Adjust menu. Note that it suggested that you have a passenger to set this adjustment while you drive your vehicle.<br><br>";

    private String helpStr_Items;
}
