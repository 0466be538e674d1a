/*
 * Builds an SGI speed setup screen: input type and pull-up switches, an input/output mode picker,
 * a calibration entry with minus/plus stepping, a speed-unit switch, a live GPS speed line and a
 * test-output frequency picker with a Test button. Each start sends five read requests to the
 * Dakota connection one after another, 60 ms apart, and registers the fragment for GPS location
 * updates; stop unregisters it. Calibration values travel as integer thousandths: typed or stepped
 * values go out as SSCS commands, and the VSCS reply sets the displayed value and decides whether
 * the automatic-adjustment note is shown. The chosen speed unit is stored in preferences under
 * sgiUnitKph and read back on each configItems call.
 */
package com.bralavex.accessories.fragments.setup.SGI;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Spanned;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.FloatInputDecIncConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.SwitchConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives GPS fixes as a LocationListener so it can show the phone's current speed next to the
 * calibration controls.
 */
public class SgiSpeedFragment extends SetupFragment implements LocationListener {

    private final Logger logger =               LoggerFactory.getLogger(getClass().getSimpleName());
    /**
     * Read commands that start sends in list order, one per handler tick.
     */
    private ArrayList<String>                   populateRequests;
    /**
     * Position of the next request to send; start resets it to 0 before each chain.
     */
    private int                                 populateReqIndex = 0;
    /**
     * The pending send chain, kept so a later start can remove it from the handler before posting
     * a new one.
     */
    private Runnable populateRunnable;

    private TextConfig                          blankLine;
    private TextConfig                          inputHeader;
    private SwitchConfig                        inputSignalSw;
    private SwitchConfig                        inputPullupSw;
    private TextConfig                          outputHeader;
    private StringPickerConfig                  outputSpeedPicker;
    private TextConfig                          calibrateHeader;
    private FloatInputDecIncConfig              calInputFloatEntry;
    /**
     * Calibration value the device's reply is compared with, set from typed input or from the
     * first reply after a minus/plus step.
     */
    private float                               enteredCalValue;
    /**
     * Stays true until the user types a value, so replies to the start-up read never show the
     * adjustment note.
     */
    private boolean                             firstCalValue = true;
    /**
     * Set by the minus/plus buttons so the next VSCS reply becomes the new reference instead of
     * showing the adjustment note.
     */
    private boolean                             calClickChange = false;
    private TextConfig                          autoResAdjTxt;
    private SwitchConfig                        unitsSw;
    /**
     * Overwritten from preferences in configItems; the initializer applies only before that runs.
     */
    private boolean                             isKPH = false;
    private TextConfig                          gpsSpeed;
    /**
     * Last speed computed in onLocationChanged, in the unit selected when that fix arrived.
     */
    private int                                 gpsSpeedValue;
    private TextConfig                          testOutputHeader;
    private StringPickerConfig                  testFreq;
    private ButtonConfig                        testBtn;
    /**
     * Test frequency in Hz; set by the picker listener and recomputed by the Test button.
     */
    private int                                 testFrequency;

    @Override
    public String getScreenTitle() { return "SGI speed setup";}

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // Rebuilt on every configItems call, so each start sends all five requests in this order.
        populateRequests =                      new ArrayList<>(Arrays.asList("RSY", "RSP", "RSSO", "RSCS", "RSOS"));

        SharedPreferences prefs =               MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // With no stored preference the screen starts in km/h.
        isKPH =                                 prefs.getBoolean("sgiUnitKph", true);

        blankLine =                             new TextConfig("blankLine","");

        inputHeader =                           new TextConfig("inputHeader","Input");
        inputSignalSw =                         new SwitchConfig("inputSignalSw", "input type", "Low", "L", "High", "H", true, "SY");

        inputPullupSw =                         new SwitchConfig("inputPullupSw", "pull-up", "On", "N", "Off", "F", true, "SP");

        outputHeader =                          new TextConfig("outputHeader","Output");
        // The code array and the label array are matched by index; index 0 (High/High) is the
        // initial choice.
        outputSpeedPicker =                     new StringPickerConfig("outputSpeedPicker", "input/output",
                                                    new String[] {"HH", "HL", "LH", "LL"},
                                                    new String[] {"High/High", "High/Low", "Low/High", "Low/Low"},
                                                    0, "SSO");

        calibrateHeader =                       new TextConfig("calibrateHeader","Calibration Value:");
        InputFilter filter =                    new InputFilter();
        // The range text is only a hint shown with the entry; typed values go to the device as
        // they are.
        calInputFloatEntry =                    new FloatInputDecIncConfig("calInputEntry","(0.250-4.00)", 0, filter,
                                                    new FloatInputDecIncConfig.ChangeListener() {
                                                        @Override
                                                        public void onChanged(FloatInputDecIncConfig me, float value) {
                                                            // Typed values become the reference, and the first
                                                            // typed value also clears firstCalValue so later
                                                            // replies can show the adjustment note.
                                                            enteredCalValue = value;
                                                            firstCalValue = false;
                                                            // Converts to thousandths, and the int cast drops
                                                            // any remaining fraction: 1.2345 becomes 1234 and is
                                                            // sent as SSCS1234.
                                                            value *= 1000;
                                                            Dakota.getInstance().sendMessage("SSCS" + Integer.toString((int) value));
                                                        }
                                                    },
                                                    new BaseConfig.MessageListener<FloatInputDecIncConfig>() {
                                                        @Override
                                                        public void onMessage(FloatInputDecIncConfig me, String left, String right, String full) {
                                                            if (left.equals("VSCS")) {
                                                                // The reply carries thousandths, so a right part of
                                                                // 1234 displays as 1.234.
                                                                int calValue = util.parseInt(right);
                                                                float displayValue = (float) (calValue) / 1000f;
                                                                // After a minus/plus step the device's reply is
                                                                // taken as correct, so the comparison below matches
                                                                // and the note is cleared.
                                                                if (calClickChange) {
                                                                    calClickChange = false;
                                                                    enteredCalValue = displayValue;
                                                                }
                                                                if (!firstCalValue) {
                                                                    // Exact float comparison: typing 1.2345 sends 1234,
                                                                    // the reply 1234 shows 1.234, which differs, so the
                                                                    // note appears.
                                                                    if (displayValue != enteredCalValue) {
                                                                        autoResAdjTxt.setText("Automatic Resolution Adjustment");
                                                                        autoResAdjTxt.update();
                                                                    } else {
                                                                        autoResAdjTxt.setText("");
                                                                        autoResAdjTxt.update();
                                                                    }
                                                                }
                                                                // The displayed value always follows the device's
                                                                // reply, not what was typed or stepped.
                                                                me.setValue(displayValue);
                                                                me.update();
                                                            }
                                                        }
                                                    },
                                                    new FloatInputDecIncConfig.ClickListener() {
                                                        @Override
                                                        public void onClicked(FloatInputDecIncConfig me) {
                                                            calClickChange = true;
                                                            // Adding 0.005 before the later truncation rounds
                                                            // the current value to the nearest hundredth, so a
                                                            // thousandths digit is dropped before stepping.
                                                            float val =  +calInputFloatEntry.getValue() + 0.005F;
                                                            int valToSend;
                                                            // above 1.0 step down by about 1%, otherwise by 0.01 with a floor of 0.250
                                                            if (val > 1) {
                                                                // Worked step down: 2.00 gives 2.005, 200, then 2000
                                                                // - 20 = 1980; 1.234 gives 123, then 1230 - 12 =
                                                                // 1218.
                                                                valToSend = (int)(val * 100F);
                                                                valToSend = valToSend * 10 - valToSend / 10;
                                                            } else {
                                                                // At or below 1.0 the unrounded value is used: 0.50
                                                                // sends 490, and 0.255 would give 245, which is
                                                                // raised to 250.
                                                                valToSend = (int) ((calInputFloatEntry.getValue() - .01F) * 1000);
                                                                if (valToSend < 250) valToSend = 250;
                                                            }
                                                            // The display is not changed here; it updates when
                                                            // the VSCS reply arrives.
                                                            Dakota.getInstance().sendMessage("SSCS" + Integer.toString(valToSend));
                                                        }
                                                    },
                                                    new FloatInputDecIncConfig.ClickListener() {
                                                        @Override
                                                        public void onClicked(FloatInputDecIncConfig me) {
                                                            calClickChange = true;
                                                            float val =  +calInputFloatEntry.getValue() + 0.005F;
                                                            int valToSend;
                                                            // above 1.0 step up by about 1%, otherwise by 0.01
                                                            if (val > 1) {
                                                                // Worked step up: 2.00 gives 200, then 2000 + 20 =
                                                                // 2020; 1.00 gives 1.005 > 1, so 100, then 1000 + 10
                                                                // = 1010.
                                                                valToSend = (int)(val * 100F);
                                                                valToSend = valToSend * 10 + valToSend / 10;
                                                            } else {
                                                                // Below the 1.0 threshold the step is 0.01, so 0.50
                                                                // sends 510; no upper limit is applied in this
                                                                // branch.
                                                                valToSend = (int) ((calInputFloatEntry.getValue() + .01F) * 1000);
                                                            }
                                                            Dakota.getInstance().sendMessage("SSCS" + Integer.toString(valToSend));
                                                        }
                                                    });

        autoResAdjTxt =                         new TextConfig("autoResAdjTxt", "");
        autoResAdjTxt.setTextColor("#428700");

        // The switch is on for mph, so it starts as the opposite of isKPH.
        unitsSw =                               new SwitchConfig("unit","speed unit", "mph", "M", "km/h", "K", !isKPH,
                                                    new SwitchConfig.ChangeListener() {
                                                        @Override
                                                        public void onChanged(SwitchConfig me, boolean value) {
                                                            SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor edit = prefs.edit();
                                                            // A true value means mph; the field and the stored
                                                            // preference are updated together.
                                                            if (value) {
                                                                isKPH = false;
                                                                edit.putBoolean("sgiUnitKph", false);
                                                            } else {
                                                                isKPH = true;
                                                                edit.putBoolean("sgiUnitKph", true);
                                                            }
                                                            // commit writes the preference synchronously before
                                                            // the listener returns.
                                                            edit.commit();
                                                        }
                                                    },
                                                    null);

        // Placeholder text until onLocationChanged supplies a fix with speed.
        gpsSpeed =                              new TextConfig("gpsSpeed", "Current gps speed: 0");

        testOutputHeader =                      new TextConfig("testOutputHeader","Test Output");

        // Codes are four-digit strings; index 1 (67 hz) is selected first, and the listener parses
        // the selected code into testFrequency.
        testFreq =                              new StringPickerConfig("presetSel", "preset freq:",
                                                    new String[] {"0033", "0067", "0133", "0533"},
                                                    new String[] {"33 hz", "67 hz", "133 hz", "533 hz"},
                                                    1,
                                                    new StringPickerConfig.ChangeListener() {
                                                        @Override
                                                        public void onChanged(StringPickerConfig me, int index, String value) {
                                                            testFrequency = util.parseInt(value);
                                                        }
                                                    },
                                                    null);

        testBtn =                               new ButtonConfig("testBtn", "Test", new ButtonConfig.ClickListener() {
                                                    @Override
                                                    public void onClicked(ButtonConfig me) {
                                                        // The frequency is taken again from the picker's
                                                        // current index, so the Test button works even if
                                                        // the change listener never fired.
                                                        int freqIndex = testFreq.getCurrentIndex();
                                                        String freqStr = testFreq.getStringAtIndex(freqIndex);
                                                        // "0033" parses to 33, and so on; any other code
                                                        // falls back to 33 Hz.
                                                        switch (Integer.parseInt(freqStr)) {
                                                            case 33:
                                                                testFrequency = 33;
                                                                break;
                                                            case 67:
                                                                testFrequency = 67;
                                                                break;
                                                            case 133:
                                                                testFrequency = 133;
                                                                break;
                                                            case 533:
                                                                testFrequency = 533;
                                                                break;
                                                            default:
                                                                testFrequency = 33;
                                                                break;
                                                        }
                                                        showProgress("Testing " + Integer.toString(testFrequency) + "Hz");
                                                        // The frequency goes out without leading zeros, e.g.
                                                        // SSOS67 for the 67 hz preset.
                                                        Dakota.getInstance().sendMessage("SSOS" + Integer.toString(testFrequency));
                                                        // After 10 seconds the progress indicator is hidden
                                                        // and RSOS reads the output setting back from the
                                                        // device.
                                                        mainThreadHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                hideProgress();
                                                                Dakota.getInstance().sendMessage("RSOS");
                                                            }
                                                        }, 10000);
                                                    }
                                                });

        // The same blankLine instance fills all three spacer positions.
        return new ArrayList<>(Arrays.asList(
                inputHeader,
                inputSignalSw,
                inputPullupSw,
                blankLine,
                outputHeader,
                outputSpeedPicker,
                blankLine,
                calibrateHeader,
                calInputFloatEntry,
                autoResAdjTxt,
                unitsSw,
                gpsSpeed,
                blankLine,
                testOutputHeader,
                testFreq,
                testBtn

        ));
    }
    @Override
    protected void start() {
        // Restarting from 0 makes every start resend the full list from RSY.
        populateReqIndex = 0;

        // populateRequests is null until configItems has run, and then no requests are sent.
        if (populateRequests != null) {
            // Drops a chain still pending from an earlier call, so only one advances the index.
            mainThreadHandler.removeCallbacks(populateRunnable);
            populateRunnable = new Runnable() {
                @Override
                public void run() {
                    // Sends one request per run and reposts itself: RSY at 0 ms, RSP at 60, RSSO
                    // at 120, RSCS at 180, RSOS at 240.
                    Dakota.getInstance().sendMessage(populateRequests.get(populateReqIndex));
                    populateReqIndex++;
                    if (populateReqIndex < populateRequests.size()) {
                        mainThreadHandler.postDelayed(this, 60);
                    }
                }
            };
            mainThreadHandler.post(populateRunnable);
        }

        // GPS updates are requested on every start, whether or not any requests were sent.
        startUpdating();
    }

    @Override
    protected void stop() {
        // Unregisters this fragment from the location manager, undoing what startUpdating
        // registered.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    private void startUpdating() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // With the fine-location permission granted, updates come from the GPS provider with a
        // minimum time and distance of 0, so every fix is delivered.
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        else {
            // Without permission the flag on MainActivity is set, the permission is requested with
            // request code 1, and pop() is posted so it runs after this call returns, leaving the
            // screen instead of waiting for the answer.
            MainActivity.instance.requestingPermission = true;
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    pop();
                }
            });
        }
    }

    /**
     * Same unregistering as stop.
     */
    private void stopUpdating() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes without a speed leave the display unchanged.
        if (location.hasSpeed()) {
            int gpsSpeed;
            String units;
            // location speed is in m/s
            if (isKPH) {
                // Android reports speed in m/s: 10 m/s gives 36 kph, or 10 / 0.44704 = 22.37,
                // truncated to 22 mph.
                gpsSpeed = (int)(location.getSpeed() * 3.6f);
                units = "kph";
            }
            else {
                gpsSpeed = (int)(location.getSpeed() / 0.44704f);
                units = "mph";
            }
            gpsSpeedValue = gpsSpeed;
            // The label is changed only for non-negative speeds.
            if (gpsSpeed >= 0) {
                // The text is set in the location callback, and only update() is posted to the
                // main-thread handler.
                this.gpsSpeed.setText("Current gps speed: " + Integer.toString(gpsSpeed) + " " + units);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SgiSpeedFragment.this.gpsSpeed.update();
                    }
                });
            }
        }
    }

    /**
     * Required by LocationListener; provider status changes need no action here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Required by LocationListener; no action when the provider is enabled.
     */
    @Override
    public void onProviderEnabled(String s) {

    }

    /**
     * Required by LocationListener; no action when the provider is disabled, and the last speed
     * stays shown.
     */
    @Override
    public void onProviderDisabled(String s) {

    }

    // accepts only digits and '.'
    private class InputFilter implements android.text.InputFilter {

        /**
         * Returning "" drops the whole inserted text, and returning null keeps it unchanged; more
         * than one '.' is not rejected.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd  ) {

            String numberic = "0123456789.";
            for (int i = start; i < end; i++) {
                // A single disallowed character rejects the whole insertion, so pasting "1,5"
                // inserts nothing.
                if (numberic.indexOf(source.charAt(i)) == -1) {
                    return "";
                }
                // For insertions longer than 6 characters the check stops after the first
                // character, which is accepted, and the first 8 characters are kept: pasting
                // "1.23456789" inserts "1.234567".
                if (source.length() > 6) {
                    return source.subSequence(0, Math.min(source.length(), 8));
                }
            }
            return null;
        }
    }

    @Override
    protected String helpText() {
        // Help is returned as HTML markup, with sections in the same order as the screen items.
        return "<b>SGI SPEED SETUP</b><br>" +
                "<br>" +
                "<b><u>Input</u></b><br>" +
                "<br>" +
                "<b>Input Type:</b><br>" +
                "Select input type from available options.<br>" +
                "<br>" +
                "<b>Pull-up:</b><br>" +
                "Select <i>ON</i> or <i>OFF</i> to enable or disable the speed input pull-up.<br>" +
                "<br>" +
                "<b><u>Output</u></b><br>" +
                "<br>" +
                "<b>Input/Output:</b><br>" +
                "Select Input and Output configuration from available options.<br>" +
                "<br>" +
                "<b>Calibration Value:</b><br>" +
                "Enter the calculated calibration value. The range of acceptable values is displayed next to the <i>CALIBRATION VALUE</i> entry box. " +
                "The value can be decremented or incremented in small steps utilizing the [-] and [+] buttons. " +
                "Because of hardware resolution limitations, not all entries are valid and will be automatically adjusted. " +
                "A message below the calibration value will appear indicating when this <i>AUTOMATIC RESOLUTION ADJUSTMENT</i> has taken place.<br>" +
                "<br>" +
                "<b>Current GPS:</b><br>" +
                "Provides phone/tablet GPS speed (if enabled).<br>" +
                "<br>" +
                "<b><u>Test Output</u></b><br>" +
                "<br>" +
                "<b>Preset Freq</b><br>" +
                "Select the preset frequency from available options.<br>" +
                "<br>" +
                "<b>Test:</b><br>" +
                "Tap to start test.<br>" +
                "<br>";
    }
}
