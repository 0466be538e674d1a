/*
 * Builds the PAC fan setup screen as a twelve-row list of config items and keeps it matched to the
 * device's replies. configItems reads the stored sender type from the activity's private
 * preferences. Type 9 fills rows 3 to 5 with the high-speed shut-off header, switch and picker.
 * Any other type puts blank lines in those rows, so every later row has the same index in both
 * layouts. start then sends five read requests in turn, and the fan mode and speed picker
 * listeners rewrite rows or picker state as replies arrive, then call reload. isEnabled and
 * helpText branch on the same sender type, which stays 0 until configItems has run.
 */
package com.bralavex.accessories.fragments.setup.PAC;

import android.content.Context;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.FloatPickerConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.Switch3Config;
import com.bralavex.accessories.config.SwitchConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacFanFragment extends SetupFragment
{
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Read request codes that start sends in list order. configItems rebuilds this list each time
     * it runs.
     */
    private ArrayList<String> populateRequests;
    /**
     * Index of the next request to send. start resets it to 0 and the posted runnable advances it.
     */
    private int populateReqIndex = 0;
    private Runnable populateRunnable;
    /**
     * Sender type cached by configItems. The value 9 turns on the shut-off rows, the shut-off help
     * paragraph and the row 5 enable check.
     */
    private int pacSenderTypeValue;


    private ArrayList<BaseConfig> screenItems;

    /**
     * Whether the off-speed picker in row 5 can be used. It is cleared when the shut-off switch
     * goes off or the device reports 255, and set again when the switch goes on.
     */
    private boolean highSpeedPkrEnabled = true;

    // Help String
    private final String helpStr_PacFanTitle = "<b>PAC FAN SETUP</b><br><br>";
    private final String helpStr_PacFanMode = "<b>Fan Mode:</b><br>Select the Fan Mode from available options. Select <i>SINGLE</i> for single fan applications. Select <i>TWO</i> for two fan applications. Select <i>DUAL</i> for single fan two speed applications.<br><br>";
    private final String helpStr_PacKeyOffDelay = "<b>Key Off Delay:</b><br>Select the amount of time the fan will stay on after vehicle's key is turned off.<br><br>";
    private final String helpStr_TestingHeader = "<b><u>Testing</u></b><br>";
    private final String helpStr_TestSelect = "<br>Select test to conduct from available options. When accessory has completed testing (a few seconds), this will return to <i>OFF</i>.<br><br>";
    private final String helpStr_PacHiSpeedShutOff = "<b>High Speed Shut-Off:</b><br>Enable/Disable the High Speed Shut-Off by selecting <i>ON</i> or <i>OFF</i>. If enabled, select the speed at which the fan turns off. In order to view as MPH, select Fahrenheit temperature units in the <i>PAC TEMP SETUP</i>  . Select Celsius to view as KPH. This setting is only available when <i>BIM/Aux I/O</i> is selected in the <i>PAC SENDER SETUP</i> menu.<br><br>";

    /**
     * Rebuilt from the fixed pieces above on every helpText call.
     */
    private String helpStr_Items;

    private TextConfig blankLine;
    private TextConfig modeHeader;
    private Switch3Config fanModeSw;

    private TextConfig highSpeedDisableHeader;
    private SwitchConfig highSpeedDisableSw;
    private FloatPickerConfig highSpeedDisablePkr;

    private TextConfig keyOffHeader;
    private StringPickerConfig keyOffDelayPkr;

    private TextConfig testHeader;
    private SwitchConfig testSingleSw;
    private Switch3Config testDualSw;

    /**
     * Row that holds the test switch. The fan mode listener swaps the single or dual test switch
     * into this slot, and both layouts place it at 11.
     */
    private int testSwScreenLocation = 11;

    @Override
    public String getScreenTitle()
    {
        return "PAC Fan Setup";
    }

    @Override
    protected ArrayList<BaseConfig> configItems()
    {
        populateRequests = new ArrayList<>(Arrays.asList("RPU", "RPM", "RPO", "RPD", "RPTF"));

        // The value is written by PacSenderFragment when its sender picker gets a VPS reply. With
        // nothing stored, the default 0 selects the layout without shut-off rows.
        pacSenderTypeValue = MainActivity.instance.getPreferences(Context.MODE_PRIVATE).getInt("pacSenderType", 0);

        blankLine = new TextConfig("blankLine", "");

        modeHeader = new TextConfig("modeHeader", "Fan Mode");
        // The listener acts only on VPM replies. A value of 1 puts the two-position single test
        // switch in the test row, and any other value (such as 2 or D) puts the three-position
        // dual switch there. reload then redraws the list.
        fanModeSw = new Switch3Config("fanModeSw", "Mode", "Single", "1", "Two", "2", "Dual", "D", Switch3Config.Value.Mid, "PM", null, new BaseConfig.MessageListener<Switch3Config>()
                {
                    @Override
                    public void onMessage(Switch3Config config, String code, String value, String message)
                    {
                        if (code.equals("VPM"))
                        {
                            if(value.equals("1"))
                            {
                                screenItems.set(testSwScreenLocation, testSingleSw);
                            }
                            else
                            {
                                screenItems.set(testSwScreenLocation, testDualSw);
                            }
                            reload();
                        }
                    }
                });

        highSpeedDisableHeader = new TextConfig("highSpeedDisableHeader", "High Speed Shut-off");
        // The listener reads highSpeedDisablePkr when the switch fires, which is after configItems
        // has assigned it. Turning the switch on sends SPO50. Turning it off sends SPO255, the
        // same 255 that the picker's VPO branch treats as off, and shows OFF on the picker.
        highSpeedDisableSw = new SwitchConfig("highSpeedDisableSw", "", "On", "N", "Off", "F", true, new SwitchConfig.ChangeListener()
        {
            @Override
            public void onChanged(SwitchConfig config, boolean on)
            {
                if (on)
                {
                    highSpeedPkrEnabled = true;
                    highSpeedDisablePkr.clearStringOverrideValue();
                    Dakota.getInstance().sendMessage("SPO50");
                }
                else
                {
                    highSpeedPkrEnabled = false;
                    highSpeedDisablePkr.setStringOverrideValue("OFF");
                    Dakota.getInstance().sendMessage("SPO255");
                }
                // Refreshes the picker's text before reload, so the OFF override or its removal
                // shows together with the new enable flag.
                highSpeedDisablePkr.update();

                reload();
            }
        }, null);
        // Any pick sends SPO followed by Float.toString of the value, so a pick of 65 goes out as
        // SPO65.0.
        highSpeedDisablePkr = new FloatPickerConfig("highSpeedDisablePkr", "Off Speed", 50, 120, 5, 165, "kph", 1, new FloatPickerConfig.ChangeListener()
        {
            @Override
            public void onChanged(FloatPickerConfig config, int index, float value)
            {
                Dakota.getInstance().sendMessage("SPO" + Float.toString(value));
            }
        }, new BaseConfig.MessageListener<FloatPickerConfig>()
        {
            @Override
            public void onMessage(FloatPickerConfig config, String code, String value, String message)
            {
                // VPU carries the temperature unit, and per the help text the speed units follow
                // it. F gives MPH with multiplier .62. Any other value gives KPH with multiplier
                // 1.
                if (code.equals("VPU"))
                {
                    if (value.equals("F"))
                    {
                        // Fahrenheit
                        config.setMultiplier(.62f);
                        config.setUnits("MPH");
                    }
                    else
                    {
                        // Celsius
                        config.setMultiplier(1f);
                        config.setUnits("KPH");
                    }
                    config.update();
                }
                else if (code.equals("VPO"))
                {
                    // A VPO value of 255 marks the shut-off as off. The switch state, the OFF text
                    // and the disabled row all follow from it, the same as the switch's off
                    // branch. Any other value, such as 70, becomes the picker's current value.
                    if(util.parseInt(value) == 255)
                    {
                        highSpeedDisableSw.setOn(false);
                        highSpeedDisableSw.update();
                        config.setStringOverrideValue("OFF");
                        config.update();
                        highSpeedPkrEnabled = false;
                        reload();
                    }
                    else
                    {
                        config.setCurrentValue(util.parseFloat(value));
                        config.update();
                    }

                }
            }
        });

        keyOffHeader = new TextConfig("keyOffHeader", "Key-Off Delay");
        // Codes 1 to 7 pair by position with the labels, so code 4 shows as 60 sec. The picker is
        // bound to PD in the same way the fan mode switch is bound to PM.
        keyOffDelayPkr = new StringPickerConfig("keyOffDelayPkr", "Delay Time", new String[]{"1", "2", "3", "4", "5", "6", "7"}, new String[]{"0 sec", "30 sec", "45 sec", "60 sec", "120 sec", "180 sec", "300 sec"}, 1, "PD");

        testHeader = new TextConfig("testHeader", "Testing");
        // Both test switches share the PTF code. The dual switch is placed in the layout by
        // default, and the fan mode listener swaps in the single one when the mode reply is 1.
        testDualSw = new Switch3Config("testDualSw", "", "Off", "F", "Low", "L", "High", "H", Switch3Config.Value.Left, "PTF");
        testSingleSw = new SwitchConfig("testSingleSw", "", "Off", "F", "Low", "L", true, "PTF");

        screenItems = new ArrayList<>();

        // configItems for PAC FAN SETUP
        if(pacSenderTypeValue == 9)
        {
            // High Speed Shut off enabled
            screenItems.add(modeHeader);            //0
            screenItems.add(fanModeSw);             //1
            screenItems.add(blankLine);             //2
            screenItems.add(highSpeedDisableHeader);//3
            screenItems.add(highSpeedDisableSw);    //4
            screenItems.add(highSpeedDisablePkr);   //5
            screenItems.add(blankLine);             //6
            screenItems.add(keyOffHeader);          //7
            screenItems.add(keyOffDelayPkr);        //8
            screenItems.add(blankLine);             //9
            screenItems.add(testHeader);            //10
            screenItems.add(testDualSw);            //11
            testSwScreenLocation = 11;
        }
        else
        {
            // Otherwise, no High Speed Shut off
            screenItems.add(modeHeader);            //0
            screenItems.add(fanModeSw);             //1
            screenItems.add(blankLine);             //2
            // Rows 3 to 6 are blank in place of the shut-off items. This keeps the key-off and
            // testing rows at indices 7 to 11, the same as in the type 9 layout.
            screenItems.add(blankLine);             //3
            screenItems.add(blankLine);             //4
            screenItems.add(blankLine);             //5
            screenItems.add(blankLine);             //6
            screenItems.add(keyOffHeader);          //7
            screenItems.add(keyOffDelayPkr);        //8
            screenItems.add(blankLine);             //9
            screenItems.add(testHeader);            //10
            screenItems.add(testDualSw);            //11
            testSwScreenLocation = 11;
        }

        return screenItems;
    }// end configItems

    @Override
    protected void start()
    {
        // Resetting the index here lets a later start resend every request, beginning with the
        // first.
        populateReqIndex = 0;
        // populateRequests stays null until configItems has run, and in that case nothing is sent.
        if (populateRequests != null)
        {
            // The runnable posts itself again every 60 ms until every request is sent. Five
            // requests go out over about 240 ms.
            // Drops a chain still pending from an earlier call, so only one advances the index.
            mainThreadHandler.removeCallbacks(populateRunnable);
            populateRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Dakota.getInstance().sendMessage(populateRequests.get(populateReqIndex));
                    populateReqIndex++;
                    if (populateReqIndex < populateRequests.size())
                        mainThreadHandler.postDelayed(this, 60);
                }
            };
            mainThreadHandler.post(populateRunnable);
        }
    }

    @Override
    protected void stop()
    {

    }

    @Override
    public boolean isEnabled(int row)
    {
        // Every row is enabled except row 5 in the type 9 layout, which follows
        // highSpeedPkrEnabled. In the other layout row 5 is a blank line and stays enabled.
        boolean enabled = true;

        if (pacSenderTypeValue == 9)  // BIM/Aux I/O Selected
        {
            switch (row)
            {
                case 5:
                    enabled = highSpeedPkrEnabled;
                    break;
                default:
                    break;
            }
        }
        return enabled;
    }

    @Override
    protected String helpText()
    {
        // The shut-off paragraph is included only for sender type 9, matching the rows the layout
        // shows.
        if (pacSenderTypeValue == 9)  // BIM/Aux I/O Selected
        {
            helpStr_Items = helpStr_PacFanTitle +
                    helpStr_PacFanMode +
                    helpStr_PacHiSpeedShutOff +
                    helpStr_PacKeyOffDelay +
                    helpStr_TestingHeader +
                    helpStr_TestSelect;
        }
        else
        {
             helpStr_Items = helpStr_PacFanTitle +
                     helpStr_PacFanMode +
                     helpStr_PacKeyOffDelay +
                     helpStr_TestingHeader +
                     helpStr_TestSelect;
        }
        return helpStr_Items;
    }
}
