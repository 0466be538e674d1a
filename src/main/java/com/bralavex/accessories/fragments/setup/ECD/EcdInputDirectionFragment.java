/*
 * Builds a setup screen for the speed source, the ODBII bus ID and the speedometer motor
 * direction, then requests their current values. Slots 3 and 4 of the eight-item screen list are
 * placeholders that the speed-source switch's listener swaps on a VEI reply. A value of S stores
 * ecdInputSignal true and shows blank rows; any other value stores false, shows the bus-ID header
 * and picker, and requests REA. start() sends REI then RED, one per handler post, and relies on
 * configItems() having filled populateRequests first.
 */
package com.bralavex.accessories.fragments.setup.ECD;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.SwitchConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcdInputDirectionFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    /**
     * Request codes that start() sends in order; this is null until configItems() runs, and
     * start() checks for that before posting anything.
     */
    private ArrayList<String> populateRequests;
    /**
     * Position of the next request to send; each start() resets it to 0, and populateRunnable
     * advances it.
     */
    private int populateReqIndex = 0;
    private Runnable populateRunnable;

    private TextConfig blankLine, blankLineTall, inputHeader, odb2BusIdHeader, directionHeader;
    private SwitchConfig inputSw, directionSw;
    private StringPickerConfig odb2BusIdPkr;
    /**
     * Kept as a field because the inputSw listener replaces entries by index after configItems()
     * has returned this same list.
     */
    private ArrayList<BaseConfig> screenItems;

    @Override
    public String getScreenTitle() {
        return "ECD input/direction";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        populateRequests = new ArrayList<>(Arrays.asList(
                "REI", "RED"
        ));

        /*------ Speed Input ------*/
        blankLine = new TextConfig("blankLine", "");
        blankLineTall = new TextConfig("blankLineTall", "");
        blankLineTall.setHeight(50);
        inputHeader = new TextConfig("inputHeader", "Speed Source");
        odb2BusIdHeader = new TextConfig("odb2BusIdHeader", "ODBII Bus ID");
        directionHeader = new TextConfig("directionHeader", "Speedometer Motor Direction");

        inputSw = new SwitchConfig("inputSelectSw", "speed input",
                "Signal", "S", "BUS", "B",
                true,

                // Send message type:
                "EI",

                // Send message listener to handle messages prior to sending out:
                null,

                new BaseConfig.MessageListener<SwitchConfig>() {
                    @Override
                    public void onMessage(SwitchConfig config, String code, String value, String message) {
                        if (code.equals("VEI")) {
                            SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            if (value.equals("S")) {
                                editor.putBoolean("ecdInputSignal", true);
                                // Hide the ODBII Bus ID selection if Signal switch selected
                                screenItems.set(3, blankLine);
                                screenItems.set(4, blankLineTall);
                                reload();
                            } else {
                                editor.putBoolean("ecdInputSignal", false);
                                // Show the ODBII Bus ID selection if Bus switch selected
                                screenItems.set(3, odb2BusIdHeader);
                                // odb2BusIdPkr is assigned further down, after this listener is
                                // built; the field is read only when a VEI reply arrives, and by
                                // then it holds the picker.
                                screenItems.set(4, odb2BusIdPkr);
                                // Get current bus ID selection
                                Dakota.getInstance().sendMessage("REA");
                                reload();
                            }
                            // commit() writes the preference synchronously and runs in both
                            // branches, so either choice is saved.
                            editor.commit();
                        }
                    }
                }
        );

        /*------ ODBII Bus ID ------*/

        odb2BusIdPkr = new StringPickerConfig("tachCylCntOutput", "ID select",
                // Picker items
                new String[]{"61", "62", "F1", "F2"},
                // Picker values
                new String[] {"61", "62", "F1", "F2"},

                // Default selected item index
                1,
                // Send message type
                "EA",
                // Send message listener
                null,
                // Default selected item name
                null);

        /*------ Speedometer Motor Direction ------*/

        directionSw = new SwitchConfig("directionSw", "Direction",
                "Forward", "F", "Reverse", "R",
                true,
                // Send message type:
                "ED"
        );

        // Resulting order: 0 inputHeader, 1 inputSw, 2 and 3 blankLine, 4 and 5 blankLineTall, 6
        // directionHeader, 7 directionSw. The VEI listener overwrites only 3 and 4, so 2 and 5
        // stay as spacing around the bus-ID rows.
        screenItems = new ArrayList<>();

        /*------ Speed Input ------*/
        screenItems.add(inputHeader);
        screenItems.add(inputSw);

        /*------ ODBII Bus ID ------*/
        screenItems.add(blankLine);
        // Index 3 starts blank, so the bus-ID rows stay hidden until a VEI reply other than S
        // arrives.
        screenItems.add(blankLine);
        screenItems.add(blankLineTall);
        screenItems.add(blankLineTall);

        /*------ Speedometer Motor Direction ------*/
        screenItems.add(directionHeader);
        screenItems.add(directionSw);

        return screenItems;
    }

    @Override
    protected void start() {
        populateReqIndex = 0;
        if (populateRequests != null) {
            // Drops a chain still pending from an earlier call, so only one advances the index.
            mainThreadHandler.removeCallbacks(populateRunnable);
            populateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each run sends the request at the current index and, if more remain, reposts
                    // itself 60 ms later. With REI and RED, REI goes out on the first post and RED
                    // about 60 ms after.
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

    @Override
    protected void stop() {
    }

    @Override
    protected String helpText() {
        // The ODBII section says it applies only to the Bus source, matching the listener, which
        // shows the picker only for a non-S reply.
        return  "<b>INPUT/DIRECTION SETUP</b><br><br>" +
                "<b><u>Speed Source</u></b><br>" +
                "<b>Speed Input:</b><br>Select input speed source.<br><br>" +
                "<b><u>ODBII ID</u></b><br>" +
                "<b>ODBII ID:</b><br>Select ODBII ID (for Bus speed source only).<br><br>" +
                "<b><u>Speedometer Motor Direction</u></b><br>" +
                "<b>Direction:</b><br>Select motor direction.<br><br>";
    }
}
