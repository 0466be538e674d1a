/*
 * Builds the setup screen for a tachometer module and keeps it in step with the device through
 * Dakota messages. Requests starting with R ask for a setting, S commands write one, and V replies
 * arrive in each item's MessageListener, which updates the widget. configItems creates every item
 * and the twelve-slot screenItems list, and start then sends the populateRequests reads one every
 * 60 ms. A VSTI reply switches between the gas and diesel layouts by overwriting the same twelve
 * slots in setScreenItems, calls reload, and re-reads the settings the new layout shows. The
 * listeners share gasSelected, selectedDieselCal and the calibration flags, which decide when the
 * Automatic Resolution Adjustment note is shown.
 */
package com.bralavex.accessories.fragments.setup.SGI;

import android.text.Spanned;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.FloatInputDecIncConfig;
import com.bralavex.accessories.config.IntInputDecIncConfig;
import com.bralavex.accessories.config.IntPickerConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.SwitchConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SgiTachFragment extends SetupFragment {

    /**
     * Diesel calibration sources, in the same order as the A, F and T codes at indexes 0, 1 and 2
     * of dieselInputType; Alternator uses the float entry, the other two use the integer entry.
     */
    private enum dieselCalOptions {Alternator, Flywheel, TimingGear};

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * Follows the last VSTI reply: G sets it true and D sets it false. It picks the layout, the
     * output picker list and the test frequency table, and starts true to match the gas layout
     * built first.
     */
    private boolean gasSelected = true;

    /**
     * Holds twelve entries once configItems runs; setScreenItems only replaces slots 0 to 11 with
     * set, so adding or removing an item means changing both layouts and the initial list
     * together.
     */
    private ArrayList<BaseConfig> screenItems;
    private ArrayList<String> populateRequests;
    /**
     * Shorter read list chosen by the fuel switch reply, holding only the settings the new layout
     * shows.
     */
    private ArrayList<String> rePopulateRequests;

    private String[] gasCylCntStr;
    private String[] dieselCylCntStr;

    /**
     * Position of the next read in populateRequests; each run of populateRunnable sends one and
     * advances it.
     */
    private int populateReqIndex = 0;
    private Runnable populateRunnable;
    /**
     * Same role as populateReqIndex, for rePopulateRequests.
     */
    private int reqPopulateReqIndex = 0;
    private Runnable rePopulateRunnable;

    private ButtonConfig testBtn;

    /**
     * Last frequency chosen by the test button, in Hz as shown in its progress text.
     */
    private int testFrequency;

    /**
     * Gas calibration the user typed, or the device value after a click change; a VSCF reply is
     * compared against it.
     */
    private float enteredGasCalValue;
    /**
     * Stays true until the first typed gas value, so replies that only load the screen never raise
     * the adjustment note.
     */
    private boolean firstGasCalValue = true;
    /**
     * Set before a +/- click or a cylinder count change, so the next VSCF reply becomes the new
     * reference instead of raising the adjustment note.
     */
    private boolean calGasClickChange = false;

    /**
     * Index into dieselCylCntStr kept from the last diesel VSTO reply, so switching to diesel
     * restores the picker; 2 selects "8".
     */
    private int currentDieselCylCntIndex = 2;

    /**
     * Diesel alternator counterparts of the gas calibration fields, used with VSCDA replies in the
     * same way.
     */
    private float enteredDieselCalValue;
    private boolean firstDieselCalValue = true;
    private boolean calDieselClickChange = false;
    /**
     * Updated from VSD replies; decides which entry fills slot 5 and which set command the integer
     * entry's change listener sends.
     */
    private dieselCalOptions selectedDieselCal = dieselCalOptions.TimingGear;

    //Main
    private TextConfig blankLine;
    private TextConfig blankLineTall;
    private SwitchConfig fuelSw;

    //Input
    private TextConfig inputHeader;
    private IntPickerConfig gasCylCntInput;
    private SwitchConfig gasInputTypeSw;
    private TextConfig calValueHeader;
    private FloatInputDecIncConfig gasCalFloatInputEntry;
    private TextConfig autoResAdjTxt;
    private StringPickerConfig dieselInputType;
    private FloatInputDecIncConfig dieselCalFloatInputEntry;
    private IntInputDecIncConfig dieselCalInputIntDecIncEntry;

    //Output
    private TextConfig outputHeader;
    private StringPickerConfig tachCylCntOutput;
    private SwitchConfig tachOutputVoltSw;

    //TestOutput
    private TextConfig testOutputHeader;


    @Override
    public String getScreenTitle() {
        return "SGI Tach setup";
    }

    //----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected ArrayList<BaseConfig> configItems() {

        //---- Config some string array we will need.
        gasCylCntStr   =  new String[] {"1","2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
        // Only 4, 6 and 8 cylinders are offered for diesel; the VSTO handler and the diesel test
        // table match on these three.
        dieselCylCntStr = new String[] {"4","6","8"};

        //---- List of commands to send
        populateRequests = new ArrayList<String>(Arrays.asList("RSTI", "RSCG", "RSCF", "RSV", "RSTO", "RSTH", "RSD", "RSCD"));



        //---- Main
        blankLine = new TextConfig("blankLine", "");

        blankLineTall = new TextConfig("blankLineTall", "");
        // Takes slot 1 in the diesel layout, where the gas layout has the input header.
        blankLineTall.setHeight(50);

        // Writes G or D with STI; the layout changes only when the VSTI reply comes back, not on
        // the tap itself.
        this.fuelSw = new SwitchConfig("fuelSw", "fuel type", "Gas", "G", "Diesel", "D", true, "STI", null, new BaseConfig.MessageListener<SwitchConfig>() {
            @Override
            public void onMessage(SwitchConfig config, String command, String params, String message) {
                if (command.equals("VSTI")) {
                    if (params.equals("G")) {
                        gasSelected = true;
                    } else if (params.equals("D")) {
                        gasSelected = false;
                    }

                    // The slot list is rebuilt before reload so the redrawn screen shows the new
                    // layout's items.
                    setScreenItems(gasSelected, selectedDieselCal);
                    reload();

                    // Only the settings shown in the new layout are re-read, one every 60 ms
                    // through requestAfterFuelTypeChange.
                    if (gasSelected) {
                        //Need to update values: cylindercount, sensorinput, outputvoltage
                        rePopulateRequests = new ArrayList<String>(Arrays.asList("RSCG", "RSV", "RSCF", "RSTO", "RSTH"));
                        requestAfterFuelTypeChange();
                    } else {
                        //Need to update values: sensorinput, outputvoltage
                        rePopulateRequests = new ArrayList<String>(Arrays.asList("RSD", "RSCD", "RSTO","RSTH"));
                        requestAfterFuelTypeChange();

                    }
                }
            }
        });

        //---- Input
        inputHeader = new TextConfig("inputHeader", "Input");


        // Range 1 to 16 in steps of 1, starting at 8, written with SCG.
        gasCylCntInput = new IntPickerConfig("gasCylCntInput", "cyl count", 1, 16, 1, 8, "", 1f, "SCG", new IntPickerConfig.ChangeListener() {
            @Override
            public void onChanged(IntPickerConfig config, int selectedIndex, int newValue) {
                // Calibration is re-read with RSCF after a count change; the flag makes that reply
                // the new reference, so no adjustment note appears for it.
                calGasClickChange = true;
                Dakota.getInstance().sendMessage("RSCF");
            }
        }, null);




        // Low/High switch written as L or H with SV.
        gasInputTypeSw = new SwitchConfig("tachInputType", "input type", "Low", "L", "High", "H", true, "SV");

        InputFilter gasFloatFilter = new InputFilter();
        // Gas calibration is shown as a float but sent in thousandths; the label gives the
        // accepted range.
        gasCalFloatInputEntry = new FloatInputDecIncConfig("gasCalFloatInputEntry", "(0.625-1.60)", 0.0f, gasFloatFilter, null,
                new FloatInputDecIncConfig.ChangeListener() {
                    @Override
                    public void onChanged(FloatInputDecIncConfig config, float newValue) {
                        enteredGasCalValue = newValue;
                        firstGasCalValue = false;
                        // Truncates to thousandths: 1.25 is sent as SSCF1250.
                        int value = (int)(newValue * 1000);
                        Dakota.getInstance().sendMessage("SSCF" + value);
                    }
                }, new BaseConfig.MessageListener<FloatInputDecIncConfig>() {
            @Override
            public void onMessage(FloatInputDecIncConfig config, String command, String params, String message) {
                if (command.equals("VSCF")) {
                    int intVal = util.parseInt(params);
                    // Replies carry thousandths, so 1250 shows as 1.25.
                    float floatVal = (intVal/1000.0f);

                    // A click or cylinder change has no typed value to compare with, so the reply
                    // itself becomes the reference.
                    if (calGasClickChange) {
                        calGasClickChange = false;
                        enteredGasCalValue = floatVal;
                    }
                    // If the reply differs from what was typed, for example 1.234 typed and 1230
                    // returned, the note is shown; a matching reply clears it.
                    if (!firstGasCalValue) {
                        if (floatVal != enteredGasCalValue) {
                            autoResAdjTxt.setText("Automatic Resolution Adjustment");
                            autoResAdjTxt.update();
                        } else {
                            autoResAdjTxt.setText("");
                            autoResAdjTxt.update();
                        }
                    }
                    config.setValue(floatVal);
                    config.update();
                }
            }
        },
                new FloatInputDecIncConfig.ClickListener() {
                    @Override
                    public void onClicked(FloatInputDecIncConfig config) {
                        calGasClickChange = true;

                        // Adding 0.005 before the test sends any value above 0.995 through the
                        // proportional step rather than the fixed 0.01 step.
                        float decVal = config.getValue() + 0.005f;

                        int value;
                        if (decVal > 1.000) {
                            // The step is a tenth of the value in hundredths: 1.25 gives 1.255 *
                            // 100 = 125, then 1250 - 12 = 1238 is sent.
                            value = ((int) (decVal * 100));
                            value = value * 10 - value / 10;
                        } else {
                            // At or below the threshold the step is one hundredth, sent in
                            // thousandths: 0.8 sends about 790.
                            value = (int)((config.getValue() - .01f)*1000);
                        }
                        Dakota.getInstance().sendMessage("SSCF" + value);
                    }
                }, new FloatInputDecIncConfig.ClickListener() {
            @Override
            public void onClicked(FloatInputDecIncConfig config) {
                calGasClickChange = true;

                // Same step rules as the minus button, adding instead: 1.25 sends 1250 + 12 =
                // 1262.
                float decVal = config.getValue() + 0.005f;

                int value;
                if (decVal > 1.000) {
                    value = ((int) (decVal * 100));
                    value = value * 10 + value / 10;
                } else {
                    value = (int) ((config.getValue() + .01f) * 1000);
                }
                Dakota.getInstance().sendMessage("SSCF" + value);
            }
        });

        // Codes A, F and T are written with SD; the picker starts on index 1, Flywheel.
        dieselInputType = new StringPickerConfig("dieselInputType", "Input Type", new String[] {"A", "F", "T"},
                new String[] {"Alternator", "Flywheel", "Timing Gear"}, 1, "SD", null, new BaseConfig.MessageListener<StringPickerConfig>() {
            @Override
            public void onMessage(StringPickerConfig config, String command, String params, String message) {
                // A new source swaps the slot 5 entry between the float and integer forms, so the
                // list is rebuilt and the calibration for that source is re-read with RSCD.
                if (command.equals("VSD")) {
                    if (params.equals("A")) {
                        selectedDieselCal = dieselCalOptions.Alternator;
                    } else if (params.equals("F")) {
                        selectedDieselCal = dieselCalOptions.Flywheel;
                    } else if (params.equals("T")) {
                        selectedDieselCal = dieselCalOptions.TimingGear;
                    }

                    setScreenItems(gasSelected, selectedDieselCal);
                    reload();

                    Dakota.getInstance().sendMessage("RSCD");
                }
            }
        });

        InputFilter filter = new InputFilter();
        calValueHeader = new TextConfig("calValueHeader", "Calibration Value:");
        // Integer calibration for Flywheel and Timing Gear; its blank label is replaced with the
        // range when a VSCDF or VSCDT reply arrives.
        dieselCalInputIntDecIncEntry = new IntInputDecIncConfig("dieselCalInputIntDecIncEntry", "        ", 0, filter, null,
                new IntInputDecIncConfig.ChangeListener() {
            @Override
            public void onChanged(IntInputDecIncConfig config, int newValue) {
                // Alternator values are never sent from here; they go through the float entry.
                if (selectedDieselCal.equals(dieselCalOptions.Flywheel)) {
                    Dakota.getInstance().sendMessage("SSCDF" + newValue);
                } else if (selectedDieselCal.equals(dieselCalOptions.TimingGear)) {
                    Dakota.getInstance().sendMessage("SSCDT" + newValue);
                }
            }
        }, new BaseConfig.MessageListener<IntInputDecIncConfig>() {
            @Override
            public void onMessage(IntInputDecIncConfig config, String command, String params, String message) {
                // The reply command tells which source the value belongs to, so the picker is
                // moved to match: Flywheel is index 1 with range 32 to 254.
                if (command.equals("VSCDF")) {
                    autoResAdjTxt.setText("");
                    autoResAdjTxt.update();
                    dieselInputType.setCurrentIndex(1);
                    dieselInputType.update();
                    int val = util.parseInt(params);
                    config.setValue(val);
                    config.setLabel("  (32-254)  ");
                    config.update();
                } else if (command.equals("VSCDT")) {
                    autoResAdjTxt.setText("");
                    autoResAdjTxt.update();
                    dieselInputType.setCurrentIndex(2);
                    dieselInputType.update();
                    int val = util.parseInt(params);
                    config.setValue(val);
                    config.setLabel("   (1-64)    ");
                    config.update();
                }
            }
        },
                new IntInputDecIncConfig.ClickListener() {
                    @Override
                    public void onClicked(IntInputDecIncConfig config) {
                        // Minus never sends below 0. These click handlers pick the command from
                        // the picker index instead of selectedDieselCal, and at index 0
                        // (Alternator) they send nothing.
                        int value = config.getValue();
                        if (value > 0) {
                            value--;
                        }
                        if (dieselInputType.getCurrentIndex() == 1) {
                            Dakota.getInstance().sendMessage("SSCDF" + value);
                        }
                        if (dieselInputType.getCurrentIndex() == 2) {
                            Dakota.getInstance().sendMessage("SSCDT" + value);
                        }
                    }
                }, new IntInputDecIncConfig.ClickListener() {
                    @Override
                    public void onClicked(IntInputDecIncConfig config) {
                        // Plus sends the value plus one, with no upper bound checked here.
                        int value = config.getValue() + 1;
                        if (dieselInputType.getCurrentIndex() == 1) {
                            Dakota.getInstance().sendMessage("SSCDF" + value);
                        }
                        if (dieselInputType.getCurrentIndex() == 2) {
                            Dakota.getInstance().sendMessage("SSCDT" + value);
                        }
                    }
                });


        InputFilter dieselFloatFilter = new InputFilter();
        // Alternator calibration is also sent in thousandths, with a wider range than gas.
        dieselCalFloatInputEntry = new FloatInputDecIncConfig("dieselCalFloatInputEntry", "(0.250-4.00)", 0.0f, dieselFloatFilter, null,
                new FloatInputDecIncConfig.ChangeListener() {
                    @Override
                    public void onChanged(FloatInputDecIncConfig config, float newValue) {
                        enteredDieselCalValue = newValue;
                        firstDieselCalValue = false;
                        // Sent as SSCDA only when the source is Alternator; for example, 2.5
                        // becomes SSCDA2500.
                        int value = (int)(newValue * 1000);
                        if (selectedDieselCal.equals(dieselCalOptions.Alternator)) {
                            Dakota.getInstance().sendMessage("SSCDA" + value);
                        }
                    }
                }, new BaseConfig.MessageListener<FloatInputDecIncConfig>() {
            @Override
            public void onMessage(FloatInputDecIncConfig config, String command, String params, String message) {
                if (command.equals("VSCDA")) {
                    int intVal = util.parseInt(params);
                    // Same thousandths conversion and reference check as the gas entry, driven by
                    // the diesel flags.
                    float floatVal = (intVal/1000.0f);

                    if (calDieselClickChange) {
                        calDieselClickChange = false;
                        enteredDieselCalValue = floatVal;
                    }
                    if (!firstDieselCalValue) {
                        if (floatVal != enteredDieselCalValue) {
                            autoResAdjTxt.setText("Automatic Resolution Adjustment");
                            autoResAdjTxt.update();
                        } else {
                            autoResAdjTxt.setText("");
                            autoResAdjTxt.update();
                        }
                    }
                    config.setValue(floatVal);
                    config.setLabel("(0.250-4.00)");
                    config.update();
                    // A VSCDA reply marks Alternator as the active source, so the picker is set to
                    // index 0 to match.
                    if (dieselInputType != null) {
                        dieselInputType.setCurrentIndex(0);
                        dieselInputType.update();
                    }
                }
            }
        },
                new FloatInputDecIncConfig.ClickListener() {
                    @Override
                    public void onClicked(FloatInputDecIncConfig config) {
                        calDieselClickChange = true;

                        // Unlike the gas entry, no half step is added, so only values strictly
                        // above 1.0 take the proportional step: 2.0 gives 200, then 2000 - 20 =
                        // 1980.
                        float decVal = config.getValue();

                        int value;
                        if (decVal > 1.000) {
                            value = ((int) (decVal * 100));
                            value = value * 10 - value / 10;
                        } else {
                            value = (int) ((config.getValue() - .01f) * 1000);
                            // Below that, one hundredth is taken and the result is held at 250,
                            // the low end of the label's range: 0.255 gives about 245 and is sent
                            // as 250.
                            if (value < 250) {
                                value = 250;
                            }
                        }
                        Dakota.getInstance().sendMessage("SSCDA" + value);
                    }
                }, new FloatInputDecIncConfig.ClickListener() {
            @Override
            public void onClicked(FloatInputDecIncConfig config) {
                calDieselClickChange = true;

                // Increment uses the same steps as minus, with no floor or ceiling: 2.0 sends 2000
                // + 20 = 2020.
                float decVal = config.getValue();

                int value;
                if (decVal > 1.000) {
                    value = ((int) (decVal * 100));
                    value = value * 10 + value / 10;
                } else {
                    value = (int) ((config.getValue() + .01f) * 1000);
                }
                Dakota.getInstance().sendMessage("SSCDA" + value);
            }
        });
        // Shared by all three calibration entries, which set or clear its text from their V
        // replies.
        autoResAdjTxt = new TextConfig("autoResAdjTxt", "");
        autoResAdjTxt.setTextColor("#428700");

        //---- Output
        outputHeader = new TextConfig("outputHeader", "Output");
        // Starts with the gas list at index 2, and setScreenItems swaps it to the diesel list; the
        // picked string is written with SSTO, for example SSTO6.
        tachCylCntOutput = new StringPickerConfig("tachCylCntOutput", "Cyl count", gasCylCntStr, gasCylCntStr, 2, new StringPickerConfig.ChangeListener() {
            @Override
            public void onChanged(StringPickerConfig config, int selectedIndex, String value) {
                Dakota.getInstance().sendMessage("SSTO" + value);
            }
        }, new BaseConfig.MessageListener<StringPickerConfig>() {
            @Override
            public void onMessage(StringPickerConfig config, String command, String params, String message) {
                // Matched on the message prefix. The diesel list holds only 4, 6 and 8, so any
                // other value leaves the index unchanged.
                if (message.startsWith("VSTO")) {
                    if (!gasSelected) {
                        int val = util.parseInt(params);
                        if (val == 4) {
                            config.setCurrentIndex(0);
                            currentDieselCylCntIndex = 0;
                        } else if (val == 6) {
                            config.setCurrentIndex(1);
                            currentDieselCylCntIndex = 1;
                        } else if (val == 8) {
                            config.setCurrentIndex(2);
                            currentDieselCylCntIndex = 2;
                        }
                        config.update();
                    } else {
                        // Gas values 1 to 16 sit at index value - 1, so 8 selects index 7.
                        int val = util.parseInt(params);
                        config.setCurrentIndex(val - 1);
                        config.update();
                    }
                }
            }
        });

        // Written as 18 or 24 with STH.
        tachOutputVoltSw = new SwitchConfig("tachOutputVoltSw","Output Voltage", "6-18V", "18", "12-24V", "24", true, "STH");

        //---- Test output
        testOutputHeader = new TextConfig("testOutputHeader","Test Output");
        testBtn = new ButtonConfig("testBtn", "Test", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                // The cylinder count comes from the picker's current string, not from a device
                // reply.
                int spin = tachCylCntOutput.getCurrentIndex();
                int intOut = Integer.parseInt(tachCylCntOutput.getStringAtIndex(spin));
                if (gasSelected) {
                    // Frequencies rise by about 16 or 17 Hz per cylinder; for example, 6 cylinders
                    // give 100 Hz.
                    switch (intOut) {
                        case 2:
                            testFrequency = 33;
                            break;
                        case 3:
                            testFrequency = 49;
                            break;
                        case 4:
                            testFrequency = 67;
                            break;
                        case 5:
                            testFrequency = 83;
                            break;
                        case 6:
                            testFrequency = 100;
                            break;
                        case 7:
                            testFrequency = 116;
                            break;
                        case 8:
                            testFrequency = 133;
                            break;
                        case 9:
                            testFrequency = 150;
                            break;
                        case 10:
                            testFrequency = 166;
                            break;
                        case 11:
                            testFrequency = 183;
                            break;
                        case 12:
                            testFrequency = 200;
                            break;
                        case 13:
                            testFrequency = 217;
                            break;
                        case 14:
                            testFrequency = 233;
                            break;
                        case 15:
                            testFrequency = 250;
                            break;
                        case 16:
                            testFrequency = 266;
                            break;
                        default:
                            // Only 1 cylinder reaches the default in the gas list.
                            testFrequency = 16;
                            break;
                    }
                } else {
                    // The diesel list is 4, 6 or 8, so 4 falls to the default of 67, the same as
                    // gas at 4.
                    switch (intOut) {
                        case 6:
                            testFrequency = 100;
                            break;
                        case 8:
                            testFrequency = 133;
                            break;
                        default:
                            testFrequency = 67;
                            break;
                    }

                }
                // The progress stays up while the test frequency is written with SSOT, and RSOT is
                // sent once the delay ends.
                showProgress("Testing " + Integer.toString(testFrequency) + "Hz");
                Dakota.getInstance().sendMessage("SSOT" + testFrequency);
                // Runs on the main thread after a fixed 10000 ms, not tied to any reply.
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        Dakota.getInstance().sendMessage("RSOT");
                    }
                }, 10000);
            }
        });

        // Gas layout first, matching the start value of gasSelected; the order here must match the
        // gas branch of setScreenItems.
        screenItems = new ArrayList<BaseConfig>();
        screenItems.add(fuelSw);
        screenItems.add(inputHeader);
        screenItems.add(gasCylCntInput);
        screenItems.add(gasInputTypeSw);
        screenItems.add(calValueHeader);
        screenItems.add(gasCalFloatInputEntry);
        screenItems.add(autoResAdjTxt);
        screenItems.add(outputHeader);
        screenItems.add(tachCylCntOutput);
        screenItems.add(tachOutputVoltSw);
        screenItems.add(testOutputHeader);
        screenItems.add(testBtn);

        return screenItems;
    }


    /**
     * Swaps items in place so screenItems keeps its size and identity; callers follow with reload
     * to redraw.
     */
    private void setScreenItems(boolean gas, dieselCalOptions diesel) {
        //gasSelected:
        if (gas) {
            tachCylCntOutput.setValues(gasCylCntStr);
            tachCylCntOutput.setDisplayValues(gasCylCntStr);
            // The gas output picker is reset to index 0, the value 1, until the next VSTO reply
            // sets the real count.
            tachCylCntOutput.setCurrentIndex(0);
            tachCylCntOutput.update();
            screenItems.set(0, fuelSw);
            screenItems.set(1, inputHeader);
            screenItems.set(2, gasCylCntInput);
            screenItems.set(3, gasInputTypeSw);
            screenItems.set(4, calValueHeader);
            screenItems.set(5, gasCalFloatInputEntry);
            screenItems.set(6, autoResAdjTxt);
            screenItems.set(7, outputHeader);
            screenItems.set(8, tachCylCntOutput);
            screenItems.set(9, tachOutputVoltSw);
            screenItems.set(10, testOutputHeader);
            screenItems.set(11, testBtn);
        } else {
            tachCylCntOutput.setValues(dieselCylCntStr);
            tachCylCntOutput.setDisplayValues(dieselCylCntStr);
            // Diesel restores the index from the last diesel VSTO reply instead of resetting.
            tachCylCntOutput.setCurrentIndex(currentDieselCylCntIndex);
            tachCylCntOutput.update();
            screenItems.set(0, fuelSw);
            screenItems.set(1, blankLineTall);
            screenItems.set(2, inputHeader);
            screenItems.set(3, dieselInputType);
            screenItems.set(4, calValueHeader);
            // Alternator gets the float entry; Flywheel and Timing Gear share the integer one.
            if (diesel == dieselCalOptions.Alternator) {
                screenItems.set(5, dieselCalFloatInputEntry);
            } else if (diesel == dieselCalOptions.Flywheel) {
                screenItems.set(5, dieselCalInputIntDecIncEntry);
            } else if (diesel == dieselCalOptions.TimingGear) {
                screenItems.set(5, dieselCalInputIntDecIncEntry);
            }
            screenItems.set(6, autoResAdjTxt);
            screenItems.set(7, outputHeader);
            screenItems.set(8, tachCylCntOutput);
            screenItems.set(9, tachOutputVoltSw);
            screenItems.set(10, testOutputHeader);
            screenItems.set(11, testBtn);
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void start() {
        // Reset before posting so a restarted screen sends the list from the first read again.
        populateReqIndex = 0;
        if (populateRequests != null) {
            // Drops a chain still pending from an earlier call, so only one advances the index.
            mainThreadHandler.removeCallbacks(populateRunnable);
            populateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Sends one read, then reschedules itself 60 ms later until all eight entries
                    // have gone out.
                    Dakota.getInstance().sendMessage(populateRequests.get(populateReqIndex));
                    populateReqIndex++;
                    if (populateReqIndex < populateRequests.size()) {
                        mainThreadHandler.postDelayed(this, 60);
                    }
                }
            };
            mainThreadHandler.post(populateRunnable);
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void stop() {
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected String helpText() {

        // Returned as HTML, with headings following the screen's Input, Output and Test Output
        // sections.
        return "<b>SGI TACH SETUP</b><br>"+
                "<br>"+
                "<b>Fuel Type:</b><br>"+
                "Select the fuel type of the vehicle this SGI is installed on.<br>"+
                "<br>"+
                "<b><u>Input</u></b><br>"+
                "<br>"+
                "<b>Cyl Count:</b><br>"+
                "Select the number of engine cylinders (available for gas fuel type only).<br>"+
                "<br>"+
                "<b>Input Type:</b><br>"+
                "Select input type from available options.<br>"+
                "<br>"+
                "<b>Calibration Value:</b><br>"+
                "Enter the calculated calibration value. The range of acceptable values is displayed next to the <i>CALIBRATION VALUE</i> entry box.  The value can be decremented or incremented in small steps utilizing the [-] and [+] buttons. Because of hardware resolution limitations, not all entries are valid and will be automatically adjusted. A message below the entry box will appear indicating when this <i>AUTOMATIC RESOLUTION ADJUSTMENT</i> has taken place.<br>"+
                "<br>"+
                "<b><u>Output</u></b><br>"+
                "<br>"+
                "<b>Cyl Count:</b><br>"+
                "Select the number of engine cylinders.<br>"+
                "<br>"+
                "<b>Output Voltage:</b><br>"+
                "Select the output voltage range.<br>"+
                "<br>"+
                "<b><u>Test Output</u></b><br>"+
                "<br>"+
                "<b>Test:</b><br>"+
                "Tap to start test.<br>"+
                "<br>";
    }


    //----------------------------------------------------------------------------------------------------------------------------------------

    private void requestAfterFuelTypeChange() {
        // Reset so each fuel switch restarts from the first entry of the new list.
        reqPopulateReqIndex = 0;
        if (populateRequests != null) {
            // Drops a chain still pending from an earlier call, so only one advances the index.
            mainThreadHandler.removeCallbacks(rePopulateRunnable);
            rePopulateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Same 60 ms pacing as start, over rePopulateRequests.
                    Dakota.getInstance().sendMessage(rePopulateRequests.get(reqPopulateReqIndex));
                    reqPopulateReqIndex++;
                    if (reqPopulateReqIndex < rePopulateRequests.size()) {
                        mainThreadHandler.postDelayed(this, 60);
                    }
                }
            };
            mainThreadHandler.post(rePopulateRunnable);
        }
    }


    //----------------------------------------------------------------------------------------------------------------------------------------
    private class InputFilter implements android.text.InputFilter {

        /**
         * Checks each inserted character; any that is not a digit or a dot makes it return an
         * empty string, which drops the whole insertion.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (!((ch == '0') || (ch == '1') || (ch == '2') || (ch == '3') || (ch == '4') || (ch == '5') || (ch == '6') || (ch == '7') || (ch == '8') || (ch == '9') || (ch == '.'))) {
                    return "";
                }
                // When the inserted text is longer than six characters, it returns at most its
                // first eight, counted from the start of source.
                if (source.length() > 6) {
                    return source.subSequence(0, Math.min(source.length(), 8));
                }
            }
            // Null keeps the insertion as typed, per the android.text.InputFilter contract.
            return null;
        }
    }
}
