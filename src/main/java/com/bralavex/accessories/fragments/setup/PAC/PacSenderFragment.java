/*
 * Builds the PAC sender setup screen as an eight-row list. The first row is always the temperature
 * sender picker, and the other seven are swapped between a blank set, a BIM/Aux I/O set and a
 * custom calibration set. start sends three read requests 60 ms apart. When the sender's VPS reply
 * arrives, the picker's listener stores the type in the activity's private preferences under
 * pacSenderType, chooses the row set, and calls setScreenItems and then reload. PacFanFragment
 * reads that stored type to decide whether to show its high-speed shut-off rows. The input mode
 * picker's listener fills two green text rows according to the mode the device reports.
 */
package com.bralavex.accessories.fragments.setup.PAC;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacSenderFragment extends SetupFragment
{
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Read request codes that start sends in list order. configItems rebuilds this list each time
     * it runs.
     */
    private ArrayList<String> populateRequests;
    private int populateReqIndex = 0;
    private Runnable populateRunnable;

    private ArrayList<BaseConfig> screenItems;

    // Help String
    private final String TAB = "&nbsp;&nbsp;&nbsp;&nbsp;";

    /**
     * Line pairs written to the two model rows for input modes A, M, S and 2, in that order.
     */
    private String bimAuxAutoModelsStr1 = "Automatic";
    private String bimAuxAutoModelsStr2 = "";

    private String bimAuxMasterModelsStr1 = "Connect to BIM-01-X Only!";
    private String bimAuxMasterModelsStr2 = "(No VHX, VFD3, VFD3X, or HDX/RTX connected)";

    private String bimAuxSlaveModelsStr1 = "VHX, VFD3 (SE47 or Higher), ";
    private String bimAuxSlaveModelsStr2 = "VFD3X (SE56 or Higher), HDX/RTX";

    private String bimAuxSlaveOldModelsStr1 = "VFD3 (SE46 or earlier),";
    private String bimAuxSlaveOldModelsStr2 = "VFD3X (SE55 or earlier)";

    private TextConfig blankLine;

    private TextConfig modeHeader;
    private TextConfig customCalibrationHeader;
    private ButtonConfig beginCalBtn;

    private TextConfig bimAuxHeader;
    private StringPickerConfig bimAuxInputModePkr;
    private TextConfig bimAuxModelsTxt1;
    private TextConfig bimAuxModelsTxt2;

    private StringPickerConfig tempSenderSelPkr;

    /**
     * Row sets that setScreenItems can lay out below the sender picker.
     */
    private enum screenOptions
    {
        blank,
        bimAux,
        custom
    }

    /**
     * The VPS listener sets this on every reply, before passing it to setScreenItems.
     */
    private screenOptions selectedScreenOption = screenOptions.custom;

    @Override
    public String getScreenTitle()
    {
        return "PAC Sender Setup";
    }

    @Override
    protected ArrayList<BaseConfig> configItems()
    {
        populateRequests = new ArrayList<>(Arrays.asList("RPS", "RPB", "RPTF"));

        blankLine = new TextConfig("blankLine", "");

        // Codes 1 to 9 and 14 pair by position with the labels, so code 9 is BIM/Aux I/O and code
        // 14 is Custom. The picker is bound to PS.
        tempSenderSelPkr = new StringPickerConfig("tempSenderSelPkr", "Temp Sender", new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "14"}, new String[]{"No Gauge", "DD1", "DD2", "Stew-Warner", "Classic", "VDO", "Auto meter", "Auto meter-Full", "BIM/Aux I/O", "Custom"}, 1, "PS", null, new BaseConfig.MessageListener<StringPickerConfig>()
        {
            @Override
            public void onMessage(StringPickerConfig config, String code, String value, String message)
            {
                if (code.equals("VPS"))
                {
                    int selectedSenderType = util.parseInt(value);

                    // Put selected sender type to shared preferences
                    SharedPreferences preferences = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("pacSenderType", selectedSenderType);
                    // commit writes the value before it returns, so a PacFanFragment built
                    // afterwards reads the new type.
                    editor.commit();

                    switch (selectedSenderType)
                    {
                        case 9:
                            // BIM/Aux I/O selected
                            selectedScreenOption = screenOptions.bimAux;
                            // Asks for the input mode again, so the model text rows are filled
                            // once the BIM/Aux rows appear. The VPB reply is handled by the input
                            // mode picker's listener.
                            Dakota.getInstance().sendMessage("RPB");
                            break;
                        case 14:
                            // Custom selected
                            selectedScreenOption = screenOptions.custom;
                            break;
                        // Codes 1 to 8 and any other value leave only the sender picker visible.
                        default:
                            // All other sender types
                            selectedScreenOption = screenOptions.blank;
                            break;
                    }
                    setScreenItems(selectedScreenOption);
                    reload();
                }
            }
        });

        customCalibrationHeader = new TextConfig("customCalibrationHeader", "Custom Calibration");
        beginCalBtn = new ButtonConfig("beginCalBtn", "Begin Cal", new ButtonConfig.ClickListener()
        {
            @Override
            public void onClicked(ButtonConfig config)
            {
                // Opens the custom calibration screen by passing its name to push.
                push("PAC.PacCustomCalibrationFragment");
            }
        });

        bimAuxHeader = new TextConfig("bimAuxHeader", "BIM/Aux I/O");
        bimAuxModelsTxt1 = new TextConfig("bimAuxModelsTxt1", "");
        bimAuxModelsTxt2 = new TextConfig("bimAuxModelsTxt2", "");
        bimAuxModelsTxt1.setTextColor("#428700");
        bimAuxModelsTxt2.setTextColor("#428700");
        // Codes A, M, S and 2 pair by position with Auto, PAC, Slave-1 and Slave-2. The picker is
        // bound to PB.
        bimAuxInputModePkr = new StringPickerConfig("bimAuxInputModePkr", "Input Mode", new String[]{"A", "M", "S", "2"}, new String[]{"Auto", "PAC", "Slave-1", "Slave-2"}, 1, "PB", null, new BaseConfig.MessageListener<StringPickerConfig>()
        {
            @Override
            public void onMessage(StringPickerConfig config, String code, String value, String message)
            {
                if (code.equals("VPB"))
                {
                    if (value.equals("A"))
                    {
                        bimAuxModelsTxt1.setText(bimAuxAutoModelsStr1);
                        bimAuxModelsTxt2.setText(bimAuxAutoModelsStr2);
                    }
                    else if (value.equals("M"))
                    {
                        bimAuxModelsTxt1.setText(bimAuxMasterModelsStr1);
                        bimAuxModelsTxt2.setText(bimAuxMasterModelsStr2);
                    }
                    else if (value.equals("S"))
                    {
                        bimAuxModelsTxt1.setText(bimAuxSlaveModelsStr1);
                        bimAuxModelsTxt2.setText(bimAuxSlaveModelsStr2);
                    }
                    else if (value.equals("2"))
                    {
                        bimAuxModelsTxt1.setText(bimAuxSlaveOldModelsStr1);
                        bimAuxModelsTxt2.setText(bimAuxSlaveOldModelsStr2);
                    }
                    else
                    {
                        bimAuxModelsTxt1.setText("");
                        bimAuxModelsTxt2.setText("");
                    }
                    reload();
                }
            }
        });

        // The list starts with eight rows because setScreenItems only replaces indices 0 to 7 and
        // never adds rows. With fewer rows, ArrayList.set would throw IndexOutOfBoundsException.
        screenItems = new ArrayList<>();

        screenItems.add(tempSenderSelPkr);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);

        return screenItems;
    }// end configItems

    /**
     * Rewrites all eight rows for the chosen set, with row 0 always the sender picker and rows 1
     * and 2 left blank as spacing. For example, bimAux puts the header, the input mode picker and
     * the two model rows at rows 3 to 6.
     */
    private void setScreenItems(screenOptions screenOpt)
    {
        if (screenOpt.equals(screenOptions.blank))
        {
            // Leave blank screen
            screenItems.set(0, tempSenderSelPkr);
            screenItems.set(1, blankLine);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, blankLine);
            screenItems.set(7, blankLine);
        }
        else if (screenOpt.equals(screenOptions.bimAux))
        {
            // Replace blankLine items with BIM/Aux I/O options
            screenItems.set(0, tempSenderSelPkr);
            screenItems.set(1, blankLine);
            screenItems.set(2, blankLine);
            screenItems.set(3, bimAuxHeader);
            screenItems.set(4, bimAuxInputModePkr);
            screenItems.set(5, bimAuxModelsTxt1);
            screenItems.set(6, bimAuxModelsTxt2);
            screenItems.set(7, blankLine);
        }
        else if (screenOpt.equals(screenOptions.custom))
        {
            // Replace blankLine items with  Calibration items
            screenItems.set(0, tempSenderSelPkr);
            screenItems.set(1, blankLine);
            screenItems.set(2, blankLine);
            screenItems.set(3, customCalibrationHeader);
            screenItems.set(4, beginCalBtn);
            screenItems.set(5, blankLine);
            screenItems.set(6, blankLine);
            screenItems.set(7, blankLine);
        }
    }

    @Override
    protected void start()
    {
        // Resetting the index here lets a later start resend every request, beginning with RPS.
        populateReqIndex = 0;
        // populateRequests stays null until configItems has run, and in that case nothing is sent.
        if (populateRequests != null)
        {
            // Sends the three requests 60 ms apart, one per post, until the list is used up.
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
                    {
                        mainThreadHandler.postDelayed(this, 60);
                    }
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
    protected String helpText()
    {

        // The help text is fixed and describes both optional sections, whichever sender is
        // selected.
        return "<b>PAC SENDER SETUP</b><br>" +
                "<br>" +
                "<b>Temp Sender:</b><br>" +
                "Select the temperature sender in your system.<br>" +
                "<br>" +
                "<b><u>BIM/Aux I/O</u></b><br>" +
                "(Available when <i>BIM/Aux I/O</i> sender is selected).<br>" +
                "<br>" +
                "<b>Input Mode:</b><br>" +
                "Select from available options:<br>" +
                "<b>Auto:</b> BIM connection with automatic selection of bus operation.<br>" +
                "<b>PAC:</b> PAC is master connected to BIM-01-X only.<br>" +
                "<b>Slave-1:</b> BIM to RTX, HDX, VHX, VFD3 (SE47 &up), or VFD3X (SE56 &up).<br>" +
                "<b>Slave-2:</b> BIM to VFD3 (SE46 or earlier) or VFD3X (SE55 or earlier).<br>" +
                "<br>" +
                "<b><u>Custom Calibration</u></b><br>" +
                "(Available when <i>Custom</i> sender selected).<br><br>" +
                "<b>Begin Cal:</b><br>" +
                "Tap to begin calibration of custom sensor(s).<br>" +
                "<br>";
    }
}
