/*
 * Lets the user tune the speed calibration sent through Dakota, in one of two modes picked by the
 * stored ecdInputSignal preference. Signal mode sets a pulses-per-mile value from five presets or
 * by 1% steps, and bus mode sets a percentage or steps it by 1. Every change goes out as an SECP
 * or SECB message, and incoming VECP and VECB messages update the pickers and the cached
 * ppmCalValue and busCalValue that the step buttons build on. GPS speed from location updates,
 * requested in start() and removed in stop(), is shown so the needle can be compared against it.
 * getScreenTitle() must run before configItems(), since only it loads the mode flag that picks the
 * item list.
 */
package com.bralavex.accessories.fragments.setup.ECD;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.IntPickerConfig;
import com.bralavex.accessories.config.NameValueConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EcdAdjustFragment extends SetupFragment implements LocationListener {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private String screenTitle = "ECD Speed Adjust";

    /**
     * Mode flag: true for signal mode, false for bus mode. It is loaded from preferences only in
     * getScreenTitle(), and is read by configItems() and, at click time, by both step buttons;
     * until getScreenTitle() runs it stays true.
     */
    private boolean inputSignal = true;
    private boolean isKPH;
    /**
     * True while the device's PPM is not one of the presets, or after a step tap; while set,
     * picking a preset asks for confirmation first. Each VECP report clears it before
     * re-evaluating, and confirming a preset clears it too.
     */
    private boolean ppmAdjusted = false;
    /**
     * Set by a step tap in bus mode and cleared when the user confirms a new percentage; while
     * true, picking a percentage asks for confirmation.
     */
    private boolean busAdjusted = false;
    private TextConfig blankLine;
    private TextConfig manualBusAdjInstructionsTxt;
    private TextConfig signalInputAdjInstructionsTxt;
    /**
     * Last PPM reported by VECP, already multiplied back by 8; 0 until the first report, which
     * makes the signal-mode step buttons send nothing.
     */
    private int ppmCalValue = 0;
    /**
     * Last percentage reported by VECB; the cancel branch of the bus confirmation puts the picker
     * back on this value.
     */
    private int busCalValue = 0;

    private IntPickerConfig manualBusAdjustPkr;
    private StringPickerConfig presetPpmSel;
    /**
     * Kept in a field so the confirmation's OK listener, which runs after onChanged has returned,
     * still has the picked value to send.
     */
    private int presetPpmSelValue;
    /**
     * Same role for the bus picker; the cancel branch also overwrites it with busCalValue.
     */
    private int presetBusSelValue;
    private NameValueConfig gpsSpeedNameValue;
    private ButtonConfig decNeedleSpeedBtn;
    private ButtonConfig incNeedleSpeedBtn;
    private TextConfig autoAdjInstructionsTxt;

    @Override
    public String getScreenTitle() {
        // Reads ecdInputSignal on every call, defaulting to true, so both the returned title and
        // the inputSignal flag follow the latest stored mode.
        SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        inputSignal = prefs.getBoolean("ecdInputSignal", true);

        if (inputSignal) {
            screenTitle = "ECD Signal Adjust";
        } else {
            screenTitle = "ECD BUS Cal";
        }
        return screenTitle;
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        this.isKPH = prefs.getBoolean("ecdUnitKph", true);

        blankLine = new TextConfig("blankLine", "");

        // Order matters: the VECP handler maps 4000, 8000, 16000, 64000 and 128000 to indexes 0 to
        // 4 of this list, so adding or reordering presets means updating that chain too.
        String[] presetPpmSelValues = {"4000","8000","16000","64000","128000"};

        gpsSpeedNameValue = new NameValueConfig("gpsSpeedNameValue", "GPS Speed:", "Waiting");

        signalInputAdjInstructionsTxt = new TextConfig("signalInputAdjInstructionsTxt", "Set Cal PPM to value that matches transmission speed sensor. If you do not know the matching PPM value select your best guess.");

        presetPpmSel = new StringPickerConfig("presetPpmSel", "cal ppm", presetPpmSelValues, new String[]{"4000","8000", "16000", "64000", "128000"}, 1,
                new StringPickerConfig.ChangeListener() {
                    @Override
                    public void onChanged(StringPickerConfig config, int index, String value) {
                        // The picked string is parsed to the full PPM, for example "16000" to
                        // 16000, which is later sent divided by 8 as SECP2000.
                        presetPpmSelValue = util.parseInt(value);

                        // After a step tap or a non-preset report, selecting a preset needs
                        // confirmation; the OK listener drops the override shown for the custom
                        // value, clears the flag and sends the preset. No cancel listener is
                        // given.
                        if (ppmAdjusted == true) {
                            showOkCancelPrompt("Do you really want to preset and lose the adjustment you made?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            presetPpmSel.clearStringOverrideValue();
                                            ppmAdjusted = false;

                                            presetPpmSel.update();
                                            // Integer division by 8 matches the scale the VECP
                                            // handler undoes; every preset is a multiple of 8, so
                                            // nothing is lost, for example 4000 sends SECP500.
                                            Dakota.getInstance().sendMessage("SECP" + Integer.toString(presetPpmSelValue/8));
                                        }
                                    }, null);
                        } else {
                            // Without a prior adjustment the preset is sent right away.
                            Dakota.getInstance().sendMessage("SECP" + Integer.toString(presetPpmSelValue/8));
                        }


                    }
                },
                new BaseConfig.MessageListener<StringPickerConfig>() {
                    @Override
                    public void onMessage(StringPickerConfig config, String code, String value, String message) {
                        if (code.equals("VECP")) {
                            // the device reports the PPM divided by 8
                            int pulPerMileVal = Integer.parseInt(value)*8;
                            // Cached for the step buttons, which compute their new PPM from this
                            // field rather than from the picker.
                            ppmCalValue = pulPerMileVal;

                            // An exact preset value selects its index and drops any override.
                            // Any other value, such as one left by the +/- buttons, is shown as an
                            // override and marks the PPM as adjusted. For example, 8080 is shown
                            // as "8080".
                            config.clearStringOverrideValue();
                            ppmAdjusted = false;
                            if (pulPerMileVal == 4000) {
                                config.setCurrentIndex(0);
                            } else if (pulPerMileVal == 8000){
                                config.setCurrentIndex(1);
                            } else if (pulPerMileVal == 16000){
                                config.setCurrentIndex(2);
                            } else if (pulPerMileVal == 64000){
                                config.setCurrentIndex(3);
                            } else if (pulPerMileVal == 128000){
                                config.setCurrentIndex(4);
                            } else {
                               ppmAdjusted = true;
                               config.setStringOverrideValue(Integer.toString(pulPerMileVal));
                            }
                            reload();
                        }
                    }
                });

        manualBusAdjInstructionsTxt = new TextConfig("manualBusAdjInstructionsTxt", "Set 'speed adjust' by selecting desired percentage change.");

        manualBusAdjustPkr = new IntPickerConfig("manualBusAdjustPkr", "speed adjust", 75, 125, 1, 100,  "%", 1.0f,
                new IntPickerConfig.ChangeListener() {
                    @Override
                    public void onChanged(IntPickerConfig config, int index, int value) {
                        // The value is a percentage sent as-is, for example 103 goes out as
                        // SECB103.
                        presetBusSelValue = value;

                        // After a step tap, a new percentage needs confirmation. OK applies and
                        // sends it and clears busAdjusted; cancel puts the picker back on the last
                        // VECB value without sending anything.
                        if (busAdjusted == true) {
                            showOkCancelPrompt("Do you really want to preset and lose the auto adjustment you made?",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            manualBusAdjustPkr.setCurrentValue(presetBusSelValue);
                                            manualBusAdjustPkr.update();
                                            Dakota.getInstance().sendMessage("SECB" + Integer.toString(presetBusSelValue));
                                            busAdjusted = false;
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // presetBusSelValue is overwritten too, so the field
                                            // again matches the device's last report.
                                            presetBusSelValue = busCalValue;
                                            manualBusAdjustPkr.setCurrentValue(presetBusSelValue);
                                            manualBusAdjustPkr.update();
                                        }
                                    });
                        } else {
                            Dakota.getInstance().sendMessage("SECB" + Integer.toString(presetBusSelValue));
                        }


                    }
                },
                new BaseConfig.MessageListener<IntPickerConfig>() {
                    @Override
                    public void onMessage(IntPickerConfig config, String code, String value, String message) {
                        if (code.equals("VECB")) {

                            // The reported text becomes the percentage that both busCalValue and
                            // the picker take; busAdjusted is left as it was.
                            int val = util.parseInt(value);
                            busCalValue = val;

                            config.setCurrentValue(val);
                            config.update();

                        }
                    }
                });

        decNeedleSpeedBtn = new ButtonConfig("decNeedleSpeedBtn", "[ - ] Needle Speed",
                new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        // Each tap adds 1% of the last reported PPM. For example, 8000 becomes
                        // 8080 and is sent as SECP1010. ppmCalValue changes only when a VECP
                        // report arrives, so repeated taps before a report all start from the same
                        // base. Before any report it is 0, and a tap sends nothing.
                        if (inputSignal) {
                            if (ppmCalValue == 0) return;
                            // more pulses per mile slows the needle
                            int newCalPpm = (int) (ppmCalValue + (ppmCalValue * 0.01f));
                            // Setting this here means a preset pick right after the tap asks for
                            // confirmation, even before the next VECP report arrives.
                            ppmAdjusted = true;

                            Dakota.getInstance().sendMessage("SECP" + Integer.toString(newCalPpm/8));
                        } else {
                            // Bus mode steps down by 1 from what the picker currently shows, for
                            // example 100 sends SECB99; the picker itself is not changed here and
                            // follows the next VECB report.
                            int newBusCalValue = manualBusAdjustPkr.getCurrentValue() -1;
                            busAdjusted = true;
                            Dakota.getInstance().sendMessage("SECB" + Integer.toString(newBusCalValue));
                        }
                    }
                });

        incNeedleSpeedBtn = new ButtonConfig("decNeedleSpeedBtn", "[ + ] Needle Speed",
                new ButtonConfig.ClickListener() {
                    @Override
                    public void onClicked(ButtonConfig config) {
                        if (inputSignal) {
                            if (ppmCalValue == 0) return;
                            // fewer pulses per mile speeds up the needle
                            int newCalPpm = (int) (ppmCalValue - (ppmCalValue * 0.01f));
                            ppmAdjusted = true;

                            Dakota.getInstance().sendMessage("SECP" + Integer.toString(newCalPpm/8));
                        } else {
                            // One percent up from the picker's current value, for example 100
                            // sends SECB101.
                            int newBusCalValue = manualBusAdjustPkr.getCurrentValue() +1;
                            busAdjusted = true;
                            Dakota.getInstance().sendMessage("SECB" + Integer.toString(newBusCalValue));
                        }
                    }
                });

        autoAdjInstructionsTxt = new TextConfig("autoAdjInstructionsTxt", "To adjust using phone/tablet GPS, change your needle speed using [ - ] and [ + ] until it matches the GPS speed. It is suggested that you have a passenger to make this adjustment while you drive your vehicle.");

        ArrayList<BaseConfig> list;

        // Both the item list and the help text depend on inputSignal, which getScreenTitle()
        // loaded; helpText() returns what is assembled here, so it needs this method to have run.
        if (inputSignal) {
            screenTitle = "ECD Speed Adjust";
            helpStr_Items = helpStr_EcdSignalAdjustTitle + helpStr_EcdSignalManualPresetPPM + helpStr_EcdDecNeedleSpeed + helpStr_EcdIncNeedleSpeed + helpStr_EcdAutoAdjustText;
            list = new ArrayList<>(Arrays.asList(signalInputAdjInstructionsTxt, presetPpmSel, gpsSpeedNameValue, decNeedleSpeedBtn, incNeedleSpeedBtn, autoAdjInstructionsTxt));
        } else {
            screenTitle = "ECD BUS Cal";
            helpStr_Items = helpStr_EcdBusTitle + helpStr_EcdBusPercentageChange + helpStr_EcdDecNeedleSpeed + helpStr_EcdIncNeedleSpeed + helpStr_EcdAutoAdjustText;
            list = new ArrayList<>(Arrays.asList(manualBusAdjInstructionsTxt, manualBusAdjustPkr, gpsSpeedNameValue, decNeedleSpeedBtn, incNeedleSpeedBtn, autoAdjInstructionsTxt));
        }

        return list;
    }

    @Override
    protected void start() {
        // RECP is sent at once and RECB is posted to the main thread 60 ms later, so the two
        // requests go out in that order; VECP and VECB messages are picked up by the listeners
        // built in configItems().
        Dakota.getInstance().sendMessage("RECP");
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Dakota.getInstance().sendMessage("RECB");
            }
        }, 60);

        startUpdating();
    }

    @Override
    protected void stop() {
        stopUpdating();
    }

    private void startUpdating() {

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // With fine-location permission, GPS fixes are requested with zero minimum time and
        // distance, so each fix reaches onLocationChanged. Without it, the flag on MainActivity is
        // set, the permission is requested with request code 1 and pop() is posted so the screen
        // closes; GPS updates start only when start() runs again.
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } else {
            MainActivity.instance.requestingPermission = true;
            ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    pop();
                }
            });
        }
    }

    private void stopUpdating() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Unregisters this fragment as a location listener on every stop().
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location.hasSpeed()) {
            // getSpeed() is in metres per second: dividing by 0.44704 gives mph and multiplying by
            // 3.6 gives km/h, each truncated, so 25 m/s shows "55 mph    (90 kph)".
            int mph = (int)(location.getSpeed() / 0.44704f);
            int kph = (int)(location.getSpeed() * 3.6f);

            // Readings of 5 mph or less, standstill included, show "waiting"; a fix without speed
            // leaves the display as it was.
            if(mph > 5){
                gpsSpeedNameValue.setValue(mph + " mph    (" + kph + " kph)");
                gpsSpeedNameValue.update();
            }
            else{
                gpsSpeedNameValue.setValue("waiting");
                gpsSpeedNameValue.update();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    protected String helpText() {
        return helpStr_Items;
    }

    private final String helpStr_EcdSignalAdjustTitle = "<b>ECD SIGNAL ADJUST</b><br><br>";

    private final String helpStr_EcdSignalManualPresetPPM = "<b>Preset PPM</b>:<br>Select Set Cal PPM to value that matches transmission speed sensor. If you do not know the matching PPM value select your best guess. If while monitoring GPS speed, your speedometer needle position is significantly incorrect, select the next closest <i>CAL PPM</i> value.<br><br>";

    private final String helpStr_EcdBusTitle = "<b>ECD BUS CAL</b><br><br>";

    private final String helpStr_EcdBusPercentageChange = "<b>Speed Adjust</b>:<br>Select amount of adjustment in percentage change (less than 100% <i>decreases</i> speedometer needle and more than 100% <i>increases</i> speedometer needle speed).<br><br>";

    private final String helpStr_EcdDecNeedleSpeed = "<b>[ - ] Needle Speed</b>: Tap for small decreases in speedometer needle speed.<br><br>";

    private final String helpStr_EcdIncNeedleSpeed = "<b>[ + ] Needle Speed</b>: Tap for small increases in speedometer needle speed.<br><br>";

    private final String helpStr_EcdAutoAdjustText = "Adjustment to the speed calibration can be accomplished by monitoring the GPS speed reported by your device (phone or tablet). Make adjustments to increase or decrease speedometer needle speed using the [ - ] and [ + ] buttons. It is suggested that you have a passenger to make this adjustment while you drive your vehicle.<br><br>";

    /**
     * Filled by configItems() from the constants above to match the current mode.
     */
    private String helpStr_Items;
}
