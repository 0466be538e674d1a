/*
 * Builds the PAC temperature setup screen: a Fahrenheit/Celsius switch plus on/off temperature
 * inputs. Single fan mode (preference pacFanMode equal to 1) shows two inputs, and every other
 * mode shows four. start() sends five read requests 60 ms apart. Each V-prefixed reply goes to one
 * listener, which stores the Fahrenheit value, shows it in the chosen unit and recomputes the
 * range labels. User edits are converted back to Fahrenheit and sent as S-prefixed commands.
 * configItems() must run before start(), because it creates the request list and the entries that
 * the replies and label updates use.
 */
package com.bralavex.accessories.fragments.setup.PAC;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Spanned;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.IntInputConfig;
import com.bralavex.accessories.config.SwitchConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The screen's rows, help text and device traffic all come from configItems(), start() and the
 * listeners created in configItems().
 */
public class PacTemperatureFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    /**
     * These HTML help fragments are joined in configItems() into helpStr_Items: the unit text and
     * the plain On/Off text for single mode, or the unit text and the four Low/High texts for the
     * other modes.
     */
    private final String helpStr_PacTempTitle     = "<b>PAC TEMP SETUP</b><br><br>";
    private final String helpStr_PacTempUnit      = "<b>Temp Unit:</b><br>Select temperature unit (Fahrenheit or Celsius).<br><br>";
    private final String helpStr_PacOn            = "<b>(On) Temp:</b><br>Set the Fan's On temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    private final String helpStr_PacOff           = "<b>(Off) Temp:</b><br>Set the Fan's Off temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    private final String helpStr_PacDualLowOn     = "<b>Low (On) Temp:</b><br>Set the Fan's Low On temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    private final String helpStr_PacDualLowOff    = "<b>Low (Off) Temp:</b><br>Set the Fan's Low Off temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    private final String helpStr_PacDualHghOn     = "<b>High (On) Temp:</b><br>Set the Fan's High On temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    private final String helpStr_PacDualHighOff   = "<b>High (Off) Temp:</b><br>Set the Fan's High Off temperature. The range of allowable values is located to the right of the editable value.<br><br>";
    /**
     * Stays null until configItems() runs; helpText() returns it as is.
     */
    private String helpStr_Items;

    /**
     * Read requests sent in list order by start(). Each request's reply comes back as the same
     * name with a V prefix (RPLN gets VPLN), and the matching listener handles it.
     */
    private ArrayList<String> populateRequests;

    /**
     * Read from preferences on each configItems() call, with 0 as the default. Only the value 1
     * selects single mode; every other value takes the dual layout and labels.
     */
    private int pacFanModeValue;
    /**
     * Index of the next request to send; start() resets it to 0 before posting the chain.
     */
    private int populateReqIndex = 0;
    /**
     * Kept in a field so a later start() can remove this runnable from the handler before posting
     * a new chain.
     */
    private Runnable populateRunnable;

    /**
     * The last temperatures the device reported, always kept in Fahrenheit. These defaults feed
     * the labels and entries until the VPLN/VPLF/VPHN/VPHF replies replace them, for example when
     * the VPU reply is handled first.
     */
    private int currentLowTempOn_F  = 205;
    private int currentLowTempOff_F = 200;
    private int currentHighTempOn_F = 207;
    private int currentHighTempOff_F = 202;

    /**
     * False until the switch or a VPU reply sets it. It decides whether entry values are converted
     * to Celsius for display and back to Fahrenheit when sent.
     */
    private boolean celsius;

    @Override
    public String getScreenTitle() {
        return "PAC Temp Setup";
    }

    private SwitchConfig tempUnitSw;

    /**
     * One instance is placed several times in the item list as a spacer row.
     */
    private TextConfig  blankLine;

    /**
     * In single mode the low entries sit under tempOnHeader/tempOffHeader; in the other modes they
     * sit under the Low headers, and the High entries are added too.
     */
    private TextConfig  lowTempOnHeader;
    private TextConfig  tempOnHeader;
    private IntInputConfig lowTempOnInputEntry;

    private TextConfig  lowTempOffHeader;
    private TextConfig  tempOffHeader;
    private IntInputConfig lowTempOffInputEntry;

    private TextConfig  highTempOnHeader;
    private IntInputConfig highTempOnInputEntry;
    private TextConfig  highTempOffHeader;
    private IntInputConfig highTempOffInputEntry;


    /**
     * Creates every row and its listeners, then picks the layout and help text from the stored fan
     * mode. Calling it again replaces the entries, so the labels and listeners work on the newest
     * set.
     */
    protected ArrayList<BaseConfig> configItems() {

        // Created here, so a start() that runs before this method sends nothing.
        populateRequests = new ArrayList<>(Arrays.asList("RPU", "RPLN", "RPLF", "RPHN", "RPHF"));

        SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
        pacFanModeValue = settings.getInt("pacFanMode", 0);

        blankLine = new TextConfig("blankLine", "");

        // The switch is tied to the PU name; the device's VPU reply arrives in the message
        // listener below.
        tempUnitSw = new SwitchConfig("tempUnitSw", "Temp Unit", "F", "F", "C", "C", true, "PU",
                new SwitchConfig.ChangeListener() {
                    @Override
                    public void onChanged(SwitchConfig config, boolean isFahrenheit) {
                        // Only the flag changes here. The displayed values and labels are
                        // reconverted when a VPU reply arrives.
                        celsius = !isFahrenheit;
                    }
                },
                new BaseConfig.MessageListener<SwitchConfig>() {
                    @Override
                    public void onMessage(SwitchConfig config, String cmd, String value, String directValue) {
                        // A value of "C" selects Celsius; any other value is treated as
                        // Fahrenheit.
                        if (cmd.equals("VPU")) {
                            celsius = (value.equals("C"));
                            SharedPreferences settings = MainActivity.instance.getPreferences(Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            // Labels are rebuilt first, using the new celsius flag, so the ranges
                            // and the values below use the same unit.
                            updateTempLabels();

                            if (celsius) {
                                editor.putBoolean("pacIsCelsius", true);
                                // The entries are rebuilt from the stored Fahrenheit values rather
                                // than the shown ones, so repeated unit switches do not add
                                // conversion error.
                                lowTempOnInputEntry.setValue(MainActivity.instance.toC(currentLowTempOn_F));
                                lowTempOffInputEntry.setValue(MainActivity.instance.toC(currentLowTempOff_F));
                                // Every mode but single (1) includes the high entries on
                                // screen, so only then are they refreshed.
                                if (pacFanModeValue != 1) {
                                    highTempOnInputEntry.setValue(MainActivity.instance.toC(currentHighTempOn_F));
                                    highTempOffInputEntry.setValue(MainActivity.instance.toC(currentHighTempOff_F));
                                }
                            } else {
                                editor.putBoolean("pacIsCelsius", false);
                                lowTempOnInputEntry.setValue(currentLowTempOn_F);
                                lowTempOffInputEntry.setValue(currentLowTempOff_F);
                                if (pacFanModeValue != 1) {
                                    highTempOnInputEntry.setValue(currentHighTempOn_F);
                                    highTempOffInputEntry.setValue(currentHighTempOff_F);
                                }
                            }
                            // commit() writes pacIsCelsius synchronously before the entries are
                            // refreshed.
                            editor.commit();
                            // setValue alone does not refresh the row; update() redraws each entry
                            // that is on screen.
                            lowTempOnInputEntry.update();
                            lowTempOffInputEntry.update();
                            if (pacFanModeValue != 1) {
                                highTempOnInputEntry.update();
                                highTempOffInputEntry.update();
                            }
                        }
                    }
                }
        );

        ArrayList<BaseConfig> items;

        // One filter instance is shared by all four inputs.
        InputFilter filter = new InputFilter();

        tempOnHeader = new TextConfig("tempOnHeader", "(On) Temp");
        lowTempOnHeader = new TextConfig("lowTempOnHeader", "Low (On) Temp");
        // The initial label is replaced by updateTempLabels() when the first reply arrives. The
        // value starts at 0 until the VPLN reply fills it in.
        lowTempOnInputEntry = new IntInputConfig("calIntInputEntry", "(150 - 250)",0, filter, null,
                new IntInputConfig.ChangeListener() {
                    @Override
                    public void onChanged(IntInputConfig config, int value) {
                        // Entries hold the displayed unit, but the commands always carry
                        // Fahrenheit. In Fahrenheit mode, entering 200 sends "SPLN200".
                        int fahrenheitValue = (celsius) ? MainActivity.instance.toF(value) : value;
                        Dakota.getInstance().sendMessage("SPLN" + fahrenheitValue);
                    }
                },
                new BaseConfig.MessageListener<IntInputConfig>() {
                    @Override
                    public void onMessage(IntInputConfig config, String cmd, String value, String directValue) {
                        if (cmd.equals("VPLN")) {
                            // The raw Fahrenheit value is stored before any conversion, so label
                            // math and later unit switches work from Fahrenheit.
                            currentLowTempOn_F = util.parseInt(value);
                            int intVal = (celsius) ? MainActivity.instance.toC(util.parseInt(value)) : util.parseInt(value);
                            config.setValue(intVal);
                            config.update();
                            // Other ranges depend on this value. With a low on of 205, the low off
                            // range becomes (175 - 203) and the high on minimum becomes 207.
                            updateTempLabels();
                        }
                    }
                }
        );

        tempOffHeader = new TextConfig("tempOffHeader", "(Off) Temp");
        lowTempOffHeader = new TextConfig("lowTempOffHeader", "Low (Off) Temp");
        lowTempOffInputEntry = new IntInputConfig("calIntInputEntry", "(175 - 202)",0, filter, null,
                new IntInputConfig.ChangeListener() {
                    @Override
                    public void onChanged(IntInputConfig config, int value) {
                        int fahrenheitValue = (celsius) ? MainActivity.instance.toF(value) : value;
                        // Same conversion as the low on entry, sent under SPLF.
                        Dakota.getInstance().sendMessage("SPLF" + fahrenheitValue);
                    }
                },
                new BaseConfig.MessageListener<IntInputConfig>() {
                    @Override
                    public void onMessage(IntInputConfig config, String cmd, String value, String directValue) {
                        if (cmd.equals("VPLF")) {
                            // Stored in Fahrenheit; the dual labels use it as the floor of the
                            // high off range.
                            currentLowTempOff_F = util.parseInt(value);
                            int intVal = (celsius) ? MainActivity.instance.toC(util.parseInt(value)) : util.parseInt(value);
                            config.setValue(intVal);
                            config.update();
                            updateTempLabels();
                        }
                    }
                }
        );

        highTempOnHeader = new TextConfig("highTempOnHeader", "High (On) Temp");
        highTempOnInputEntry = new IntInputConfig("highTempOnInputEntry", "(207 - 252)",0, filter, null,
                new IntInputConfig.ChangeListener() {
                    @Override
                    public void onChanged(IntInputConfig config, int value) {
                        int fahrenheitValue = (celsius) ? MainActivity.instance.toF(value) : value;
                        // Same conversion as the low on entry, sent under SPHN.
                        Dakota.getInstance().sendMessage("SPHN" + fahrenheitValue);
                    }
                },
                new BaseConfig.MessageListener<IntInputConfig>() {
                    @Override
                    public void onMessage(IntInputConfig config, String cmd, String value, String directValue) {
                        if (cmd.equals("VPHN")) {
                            // Stored in Fahrenheit; the dual labels derive the high off range from
                            // it.
                            currentHighTempOn_F = util.parseInt(value);
                            int intVal = (celsius) ? MainActivity.instance.toC(util.parseInt(value)) : util.parseInt(value);
                            config.setValue(intVal);
                            config.update();
                            updateTempLabels();
                        }
                    }
                }
        );

        highTempOffHeader = new TextConfig("highTempOffHeader", "High (Off) Temp");
        highTempOffInputEntry = new IntInputConfig("highTempOffInputEntry", "(177 - 250)",0, filter, null,
                new IntInputConfig.ChangeListener() {
                    @Override
                    public void onChanged(IntInputConfig config, int value) {
                        int fahrenheitValue = (celsius) ? MainActivity.instance.toF(value) : value;
                        // Same conversion as the low on entry, sent under SPHF.
                        Dakota.getInstance().sendMessage("SPHF" + fahrenheitValue);
                    }
                },
                new BaseConfig.MessageListener<IntInputConfig>() {
                    @Override
                    public void onMessage(IntInputConfig config, String cmd, String value, String directValue) {
                        if (cmd.equals("VPHF")) {
                            // Stored so a later unit switch can redisplay it from Fahrenheit.
                            currentHighTempOff_F = util.parseInt(value);
                            int intVal = (celsius) ? MainActivity.instance.toC(util.parseInt(value)) : util.parseInt(value);
                            config.setValue(intVal);
                            config.update();
                            updateTempLabels();
                        }
                    }
                }
        );

        // single Fan Mode
        if (pacFanModeValue == 1) {
            // The help text is fixed when the items are built, so a fan mode change shows up only
            // after configItems() runs again.
            helpStr_Items = helpStr_PacTempTitle +
                            helpStr_PacTempUnit +
                            helpStr_PacOn +
                            helpStr_PacOff;
            // Only the two low entries appear here, which is why the unit and label code skips the
            // high entries in mode 1.
            items = new ArrayList<>(Arrays.asList(
                    tempUnitSw,
                    blankLine,
                    tempOnHeader, lowTempOnInputEntry,
                    blankLine,
                    tempOffHeader, lowTempOffInputEntry));
        }
        // dual Fan Mode, also the default
        else {
            helpStr_Items = helpStr_PacTempTitle +
                            helpStr_PacTempUnit +
                            helpStr_PacDualLowOn +
                            helpStr_PacDualLowOff +
                            helpStr_PacDualHghOn +
                            helpStr_PacDualHighOff;

            items = new ArrayList<>(Arrays.asList(
                    tempUnitSw,
                    blankLine,
                    lowTempOnHeader, lowTempOnInputEntry,
                    blankLine,
                    lowTempOffHeader, lowTempOffInputEntry,
                    blankLine,
                    highTempOnHeader, highTempOnInputEntry,
                    blankLine,
                    highTempOffHeader, highTempOffInputEntry));
        }
        // The list is rebuilt on each call, and the field entries point at the newest instances.
        return items;
    }

    /**
     * Computes both ranges in Fahrenheit from currentLowTempOn_F, then converts them if needed.
     * With a low on of 205, off min = 175 and off max = 203, giving "(175 - 203)".
     */
    private void updateSingleModeTempLabels() {
        int minSingleTempOn = 150;
        int maxSingleTempOn = 250;
        int minSingleTempOff;
        int maxSingleTempOff;
        // calc min tempOff
        minSingleTempOff = currentLowTempOn_F - 30;

        // The off minimum is floored at 148 when on minus 30 reaches 150 or less. For example, on
        // = 170 gives 140, which becomes 148, so the label shows "(148 - 168)".
        if (minSingleTempOff <= minSingleTempOn) {
            minSingleTempOff = minSingleTempOn - 2;
        }
        // calc max tempOff
        maxSingleTempOff = currentLowTempOn_F - 2;
        // Conversion comes after all comparisons, so the limits stay tied to the Fahrenheit rules.
        if (celsius) {
            minSingleTempOn = MainActivity.instance.toC(minSingleTempOn);
            maxSingleTempOn = MainActivity.instance.toC(maxSingleTempOn);
            minSingleTempOff = MainActivity.instance.toC(minSingleTempOff);
            maxSingleTempOff = MainActivity.instance.toC(maxSingleTempOff);
        }

        String lowTempOnLabel  = "(" + Integer.toString(minSingleTempOn) + " - " + Integer.toString(maxSingleTempOn) + ")";
        lowTempOnInputEntry.setLabel(lowTempOnLabel);
        String lowTempOffLabel = "(" + Integer.toString(minSingleTempOff) + " - " + Integer.toString(maxSingleTempOff) + ")";
        lowTempOffInputEntry.setLabel(lowTempOffLabel);

        // Setting a label does not redraw the row; update() does.
        lowTempOnInputEntry.update();
        lowTempOffInputEntry.update();
    }

    /**
     * Derives the four ranges in Fahrenheit from the stored values. With the defaults
     * 205/200/207/202: low on (150 - 250), low off (175 - 203), high on (207 - 250), high off (200
     * - 205).
     */
    private void updateDualModeTempLabels() {
        int minPacTempOn = 150;
        int maxPacTempOn = 250;
        int minPacTempOff;
        int maxPacTempOff;

        int minHighTempOn;
        int maxHighTempOn = 250;
        int minHighTempOff;
        int maxHighTempOff;

        // calc min tempOff
        minPacTempOff = currentLowTempOn_F - 30;
        // The same floor as single mode: an off minimum at or below 150 becomes 148.
        if (minPacTempOff <= minPacTempOn) {
            minPacTempOff = minPacTempOn - 2;
        }
        // calc max tempOff
        maxPacTempOff = currentLowTempOn_F - 2;

        // calc min high tempOn
        minHighTempOn = currentLowTempOn_F + 2;

        // calc min high tempOff
        minHighTempOff = currentHighTempOn_F - 30;
        // The high off minimum never drops below the current low off. With the defaults, 207 - 30
        // = 177 is raised to 200.
        if (minHighTempOff < currentLowTempOff_F) {
            minHighTempOff = currentLowTempOff_F;
        }
        // calc max high tempOff
        maxHighTempOff = currentHighTempOn_F - 2;


        // Every limit is converted only after the Fahrenheit comparisons are done.
        if (celsius) {
            minPacTempOn = MainActivity.instance.toC(minPacTempOn);
            maxPacTempOn = MainActivity.instance.toC(maxPacTempOn);
            minPacTempOff = MainActivity.instance.toC(minPacTempOff);
            maxPacTempOff = MainActivity.instance.toC(maxPacTempOff);

            minHighTempOn = MainActivity.instance.toC(minHighTempOn);
            maxHighTempOn = MainActivity.instance.toC(maxHighTempOn);
            minHighTempOff = MainActivity.instance.toC(minHighTempOff);
            maxHighTempOff = MainActivity.instance.toC(maxHighTempOff);
        }

        String pacTempOnLabel  = "(" + Integer.toString(minPacTempOn) + " - " + Integer.toString(maxPacTempOn) + ")";
        lowTempOnInputEntry.setLabel(pacTempOnLabel);
        String pacTempOffLabel = "(" + Integer.toString(minPacTempOff) + " - " + Integer.toString(maxPacTempOff) + ")";
        lowTempOffInputEntry.setLabel(pacTempOffLabel);

        String highTempOnLabel = "(" + Integer.toString(minHighTempOn) + " - " + Integer.toString(maxHighTempOn) + ")";
        highTempOnInputEntry.setLabel(highTempOnLabel);
        String highTempOffLabel = "(" + Integer.toString(minHighTempOff) + " - " + Integer.toString(maxHighTempOff) + ")";
        highTempOffInputEntry.setLabel(highTempOffLabel);

        lowTempOnInputEntry.update();
        lowTempOffInputEntry.update();
        highTempOnInputEntry.update();
        highTempOffInputEntry.update();
    }

    /**
     * A fan mode other than 1, 2 or 3 is listed as dual mode, so it gets the dual labels.
     */
    private void updateTempLabels() {
        // Mode 1 takes the single labels; any other value, including the default 0, takes the dual
        // labels that update all four entries.
        if (pacFanModeValue == 1) {
            updateSingleModeTempLabels();
        }
        else {
            updateDualModeTempLabels();
        }
    }



    /**
     * Accepts only digits and '.'. An insert containing any other character is dropped by
     * returning an empty string. Returning null keeps the insert unchanged.
     */
    private class InputFilter implements android.text.InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5'
                        && c != '6' && c != '7' && c != '8' && c != '9' && c != '.') {
                                return "";
                        }
                // The length check looks only at the inserted text. Typing one character at a time
                // never triggers it, while a paste longer than 6 characters is cut to its first 8.
                if (source.length() > 6) {
                    return source.subSequence(0, Math.min(8, source.length()));
                }
            }

            return null;
        }
    }

    /**
     * Sends each read request on the main thread. Each run sends the request at the current index,
     * advances the index, and reposts itself 60 ms later until all five are sent, about 240 ms
     * after the first.
     */
    protected void start() {
        populateReqIndex = 0;
        if (populateRequests != null) {
            // Drops a chain still pending from an earlier call, so only one advances the index.
            this.mainThreadHandler.removeCallbacks(populateRunnable);
            populateRunnable = new Runnable() {
                @Override
                public void run() {
                    Dakota.getInstance().sendMessage(populateRequests.get(populateReqIndex));
                    populateReqIndex++;
                    if (populateReqIndex < populateRequests.size()) {
                        PacTemperatureFragment.this.mainThreadHandler.postDelayed(this, 60);
                    }
                }
            };
            // The first request goes out on the next handler pass, not synchronously inside
            // start().
            this.mainThreadHandler.post(populateRunnable);
        }
    }
    /**
     * Nothing here removes populateRunnable, so a chain in progress keeps posting its remaining
     * requests.
     */
    protected void stop() { }

    /**
     * Returns the help text matching the fan mode from the last configItems() call, or null before
     * that.
     */
    protected String helpText() {
        return helpStr_Items;
    }

}
