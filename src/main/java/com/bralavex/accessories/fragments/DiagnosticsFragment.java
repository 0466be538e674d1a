/*
 * Shows a read-only diagnostic list for an accessory whose model string is read from the
 * activity's saved preferences, picking the rows and device queries for one of three recognised
 * models. requestItems builds one query per reading, each paired with a handler that turns the
 * reply into display text and refreshes a matching row object created by configItems. The PAC
 * handlers instead collect several replies in shared fields and rebuild a combined row each time
 * one arrives. After each pass, reqRespDone schedules the list again from its first entry, so
 * readings keep refreshing. For the ECD model the fragment also listens to GPS between onStart and
 * onStop and shows the phone's speed in an extra row.
 */
package com.bralavex.accessories.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.NameValueConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is itself the LocationListener handed to LocationManager, so both registering and
 * removing location updates pass this.
 */
public class DiagnosticsFragment extends SetupFragment implements LocationListener {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    @Override
    public String getScreenTitle() {
        return "diagnostics";
    }

    @Override
    protected String helpText() {
        return null;
    }

    @Override
    protected void reqRespDone() {
        // Each time this hook runs, it queues sendRequestAtIndex(0) on the main-thread handler
        // with a 1000 ms delay, restarting the request list from its first entry; as long as the
        // hook keeps being called at the end of a pass, the readings refresh in a loop instead of
        // being read once.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendRequestAtIndex(0);
            }
        }, 1000);
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        // Every row object is recreated on each call, replacing the fields the response handlers
        // write to, so handlers always update the objects in the most recently returned list.
        ArrayList<BaseConfig> temp = new ArrayList<>();

        modelNum = new NameValueConfig("modelNum", "Accessory Model", "");
        softwareRev = new NameValueConfig("softwareRev", "Acc. Software Version", "");
        bluetooth = new NameValueConfig("bluetoothStatus", "bluetooth status", "");
        ecdSrcInput = new NameValueConfig("ecdSrcInput", "Source Input", "");
        ecdMotorDirection = new NameValueConfig("ecdMotorDirection", "Motor Direction", "");
        ecdSpeedCableRpm = new NameValueConfig("ecdSpeedCableRpm", "Speed Cable RPM", "");
        ecdCalSignalValue = new NameValueConfig("ecdCalSignalValue", "Signal Cal Value", "");
        ecdCalBusValue = new NameValueConfig("ecdCalBusValue", "Bus Cal Value", "");
        // Only the GPS row starts with visible text; it is filled by onLocationChanged rather than
        // by a device reply, and only the ECD list includes it.
        ecdGpsSpeedValue = new NameValueConfig("gpsspeed", "gps speed: ", "waiting");

        pacSender = new NameValueConfig("pacSender", "Sender", "");
        pacTestFan = new NameValueConfig("pacTestFan", "Fan Speed", "");
        pacKeyOffDelay = new NameValueConfig("pacKeyOffDelay", "Fan Key-Off Delay", "");
        pacTempUnits = new NameValueConfig("pacTempUnits", "Temperature Units", "");
        pacTestTemp = new NameValueConfig("pacTestTemp", "Temperature", "");
        pacFanOnOffTemps = new NameValueConfig("pacFanOnOffTemps", "On/Off Temps", "");

        sgiSpeedInputFreq = new NameValueConfig("sgiSpeedInputFreq", "Speed Input Freq", "");
        sgiSpeedOutputFreq = new NameValueConfig("sgiSpeedOutputFreq", "Speed Output Freq", "");
        sgiTachGasFreq = new NameValueConfig("sgiTachGasFreq", "Tach Gas Input Freq", "");
        sgiTachDieselFreq = new NameValueConfig("sgiTachDieselFreq", "Tach Diesel Input Freq", "");
        sgiTachOutputFreq = new NameValueConfig("sgiTachOutputFreq", "Tach Output Freq", "");

        // The list depends on model, which only requestItems assigns; with the initial
        // "XXX-XXXXXX", "DEFAULT" or any other unrecognised string no branch matches and an empty
        // list is returned. The comparison is exact and case-sensitive, so these three strings
        // must match those in requestItems, onStart and onStop.
        if (model.equals("ECD-200BT")) {
            temp.add(modelNum);
            temp.add(softwareRev);
            temp.add(bluetooth);
            temp.add(ecdSrcInput);
            temp.add(ecdMotorDirection);
            temp.add(ecdSpeedCableRpm);
            temp.add(ecdCalSignalValue);
            temp.add(ecdCalBusValue);
            temp.add(ecdGpsSpeedValue);

        } else if (model.equals("PAC-2800BT")) {
            temp.add(modelNum);
            temp.add(softwareRev);
            temp.add(bluetooth);
            temp.add(pacTempUnits);
            temp.add(pacSender);
            temp.add(pacTestFan);
            temp.add(pacKeyOffDelay);
            temp.add(pacTestTemp);
            temp.add(pacFanOnOffTemps);

        } else if (model.equals("SGI-100BT")) {
            temp.add(modelNum);
            temp.add(softwareRev);
            temp.add(bluetooth);
            temp.add(sgiSpeedInputFreq);
            temp.add(sgiSpeedOutputFreq);
            temp.add(sgiTachGasFreq);
            temp.add(sgiTachDieselFreq);
            temp.add(sgiTachOutputFreq);
        }

        return temp;
    }

    /**
     * Row objects are created in configItems and written by the response handlers; they stay null
     * until configItems has run, so a reply handled before that would dereference null.
     */
    private NameValueConfig modelNum;
    private NameValueConfig softwareRev;
    private NameValueConfig bluetooth;
    private NameValueConfig ecdSrcInput;
    private NameValueConfig ecdMotorDirection;
    private NameValueConfig ecdSpeedCableRpm;
    private NameValueConfig ecdCalSignalValue;
    private NameValueConfig ecdCalBusValue;
    private NameValueConfig ecdGpsSpeedValue;

    private Timer updateTimer;
    private int gpsSpeed; // mph

    /**
     * PAC rows; pacSender and pacFanOnOffTemps are not set straight from one reply but rebuilt
     * from several stored values.
     */
    private NameValueConfig pacSender;
    private NameValueConfig pacTestFan;
    private NameValueConfig pacKeyOffDelay;
    private NameValueConfig pacTempUnits;
    private NameValueConfig pacTestTemp;
    private NameValueConfig pacFanOnOffTemps;

    private NameValueConfig sgiSpeedInputFreq;
    private NameValueConfig sgiSpeedOutputFreq;
    private NameValueConfig sgiTachGasFreq;
    private NameValueConfig sgiTachDieselFreq;
    private NameValueConfig sgiTachOutputFreq;

    // current model, obtains size of items and changes text after request-response completes
    private String model = "XXX-XXXXXX";

    /**
     * Query objects are rebuilt on every requestItems call; only those placed in the returned list
     * are sent.
     */
    private ReqItem reqModelNumber;
    private ReqItem reqSoftwareRev;
    private ReqItem reqBluetoothAvailabilty;
    private ReqItem reqEcdSrcInput;
    private ReqItem reqEcdMotorDirection;
    private ReqItem reqEcdSpeedCableRpm;
    private ReqItem reqEcdCalSignalValue;
    private ReqItem reqEcdCalBusValue;
    private ReqItem reqPacTempUnits;
    private ReqItem reqPacSender;
    private ReqItem reqPacTestTemp;
    private ReqItem reqPacFanMode;
    private ReqItem reqPacFanLowOnTemp;
    private ReqItem reqPacFanLowOffTemp;
    private ReqItem reqPacFanHighOnTemp;
    private ReqItem reqPacFanHighOffTemp;
    private ReqItem reqPacTestFan;
    private ReqItem reqPacKeyOffDelay;
    private ReqItem reqPacNumCalPoints;
    private ReqItem reqPacCalPoint1;
    private ReqItem reqPacCalPoint2;
    private ReqItem reqPacCalPoint3;
    private ReqItem reqPacCalPoint4;
    private ReqItem reqPacCalPoint5;
    private ReqItem reqPacCalPoint6;
    private ReqItem reqSgiSpeedInputFreq;
    private ReqItem reqSgiSpeedOutputFreq;
    private ReqItem reqSgiTachGasInputFreq;
    private ReqItem reqSgiTachDieselInputFreq;
    private ReqItem reqSgiTachOutputFreq;

    @Override
    protected ArrayList<ReqItem> requestItems() {
        // The model comes from MainActivity's preferences under "modelNum", with "DEFAULT" when
        // the key is absent. This is the only place model changes, and configItems, onStart and
        // onStop all branch on it, so requestItems must run before configItems for rows and
        // queries to belong to the same model.
        model = MainActivity.instance.getPreferences(Context.MODE_PRIVATE).getString("modelNum", "DEFAULT");

        // Each ReqItem pairs an outgoing code starting with R with a reply code that has the same
        // suffix but starts with V, plus the handler given the reply; no handler in this class
        // reads value_type.
        reqModelNumber = new ReqItem(
                "RUP",
                "VUP",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Each handler in this class pairs setValue with update(), so the row's
                        // refresh call follows every change of text.
                        modelNum.setValue(value);
                        modelNum.update();
                    }
                });

        reqSoftwareRev = new ReqItem(
                "RUV",
                "VUV",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        softwareRev.setValue(value);
                        softwareRev.update();
                    }
                });

        reqBluetoothAvailabilty = new ReqItem(
                "RUM",
                "VUM",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Single-letter replies map to labels; any other reply, including an empty
                        // one, shows "N/A".
                        if (value.equals("R")) {
                            bluetooth.setValue("Read Only");
                        } else if (value.equals("S")) {
                            bluetooth.setValue("Setup");
                        } else if (value.equals("A")) {
                            bluetooth.setValue("ALWAYS");
                        } else {
                            bluetooth.setValue("N/A");
                        }
                        bluetooth.update();
                    }
                });

        // ===============================================
        // ECD200
        // ===============================================
        reqEcdSrcInput = new ReqItem(
                "REI",
                "VEI",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Only "S" and "B" are recognised; any other reply shows "N/A".
                        if (value.equals("S")) {
                            ecdSrcInput.setValue("Signal");
                        } else if (value.equals("B")) {
                            ecdSrcInput.setValue("Bus");
                        } else {
                            ecdSrcInput.setValue("N/A");
                        }
                        ecdSrcInput.update();
                    }
                });

        reqEcdMotorDirection = new ReqItem(
                "RED",
                "VED",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Only "F" and "R" are recognised; any other reply shows "N/A".
                        if (value.equals("F")) {
                            ecdMotorDirection.setValue("Forward");
                        } else if (value.equals("R")) {
                            ecdMotorDirection.setValue("Reverse");
                        } else {
                            ecdMotorDirection.setValue("N/A");
                        }
                        ecdMotorDirection.update();
                    }
                });

        reqEcdSpeedCableRpm = new ReqItem(
                "RET",
                "VET",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        ecdSpeedCableRpm.setValue(value);
                        ecdSpeedCableRpm.update();
                    }
                });

        reqEcdCalSignalValue = new ReqItem(
                "RECP",
                "VECP",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // The reply is scaled by 8 before display: a reply of "25" gives 8 * 25 =
                        // 200. This is int arithmetic, so a product beyond Integer.MAX_VALUE would
                        // wrap around.
                        int cp = 8;
                        cp *= util.parseInt(value);
                        ecdCalSignalValue.setValue(Integer.toString(cp));
                        ecdCalSignalValue.update();
                    }
                });

        reqEcdCalBusValue = new ReqItem(
                "RECB",
                "VECB",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        ecdCalBusValue.setValue(value);
                        ecdCalBusValue.update();
                    }
                });

        // ===============================================
        // PAC2800
        // ===============================================
        reqPacTempUnits = new ReqItem(
                "RPU",
                "VPU",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Besides the label, this sets isCelsius, which the cal point handlers
                        // read to decide whether to convert; any reply other than "C", including
                        // empty, counts as Fahrenheit. The flag is set only here, so the unit
                        // reply has to be handled before the cal point replies for them to use the
                        // current unit.
                        if (value.equals("C")) {
                            pacTempUnits.setValue("Celsius");
                            isCelsius = true;
                        } else {
                            pacTempUnits.setValue("Fahrenheit");
                            isCelsius = false;
                        }
                        pacTempUnits.update();
                    }
                });

        reqPacSender = new ReqItem(
                "RPS",
                "VPS",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        util.parseInt(value);
                        // The sender code is kept in a field so that each cal point handler can
                        // redraw the sender row, which for custom senders lists the points; the
                        // row is rendered right away with whatever points are stored.
                        pacCurrentSenderType = util.parseInt(value);
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacTestTemp = new ReqItem(
                "RPTT",
                "VPTT",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        pacTestTemp.setValue(value);
                        pacTestTemp.update();
                    }
                });

        reqPacFanMode = new ReqItem(
                "RPM",
                "VPM",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Only the exact reply "1" means one fan; any other reply is treated as
                        // two fans, so all four temperatures are shown.
                        if (value.equals("1")) {
                            pacNumOfFans = 1;
                        } else {
                            pacNumOfFans = 2;
                        }
                        pacUpdateOnOffTemps();
                    }
                });

        reqPacFanLowOnTemp = new ReqItem(
                "RPLN",
                "VPLN",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Each of the four on/off temperature handlers stores its raw reply and
                        // rebuilds the combined row, so the row fills in step by step and shows
                        // "---" for values not yet received.
                        pacFanLowOnStr = value;
                        pacUpdateOnOffTemps();
                    }
                });

        reqPacFanLowOffTemp = new ReqItem(
                "RPLF",
                "VPLF",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        pacFanLowOffStr = value;
                        pacUpdateOnOffTemps();
                    }
                });

        reqPacFanHighOnTemp = new ReqItem(
                "RPHN",
                "VPHN",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        pacFanHighOnStr = value;
                        pacUpdateOnOffTemps();
                    }
                });

        reqPacFanHighOffTemp = new ReqItem(
                "RPHF",
                "VPHF",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        pacFanHighOffStr = value;
                        pacUpdateOnOffTemps();
                    }
                });

        reqPacTestFan = new ReqItem(
                "RPTF",
                "VPTF",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // "F", "L" and "H" map to Off, Low and High; anything else shows "N/A".
                        if (value.equals("F")) {
                            pacTestFan.setValue("Off");
                        } else if (value.equals("L")) {
                            pacTestFan.setValue("Low");
                        } else if (value.equals("H")) {
                            pacTestFan.setValue("High");
                        } else {
                            pacTestFan.setValue("N/A");
                        }
                        pacTestFan.update();
                    }
                });

        reqPacKeyOffDelay = new ReqItem(
                "RPD",
                "VPD",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Codes 1 to 7 map to delay labels, for example "4" gives "60 sec"; any
                        // other number matches no case, so the previous text stays while update()
                        // still runs.
                        int intVal = util.parseInt(value);
                        switch (intVal) {
                            case 1:
                                pacKeyOffDelay.setValue("0 sec");
                                break;
                            case 2:
                                pacKeyOffDelay.setValue("30 sec");
                                break;
                            case 3:
                                pacKeyOffDelay.setValue("45 sec");
                                break;
                            case 4:
                                pacKeyOffDelay.setValue("60 sec");
                                break;
                            case 5:
                                pacKeyOffDelay.setValue("120 sec");
                                break;
                            case 6:
                                pacKeyOffDelay.setValue("180 sec");
                                break;
                            case 7:
                                pacKeyOffDelay.setValue("300 sec");
                                break;
                        }
                        pacKeyOffDelay.update();
                    }
                });

        reqPacNumCalPoints = new ReqItem(
                "RPCP",
                "VPCP",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // "E" is read as zero calibration points; any other reply is parsed as the
                        // count. Nothing is redrawn here: the count is used by the cal point
                        // handlers and by the custom sender text.
                        if (value.equals("E")) {
                            numCalPoints = 0;
                        } else {
                            numCalPoints = util.parseInt(value);
                        }
                    }
                });

        reqPacCalPoint1 = new ReqItem(
                "RPC1",
                "VPC1",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // A point is shown only if its position is within numCalPoints, otherwise
                        // "---"; with numCalPoints 3, points 1 to 3 get numbers and 4 to 6 get
                        // "---". When isCelsius is set the parsed value goes through
                        // MainActivity.toC before being stored as text. Each point redraws the
                        // sender row, so the last point handled leaves the complete list.
                        if (numCalPoints >= 1) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint1 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint1 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacCalPoint2 = new ReqItem(
                "RPC2",
                "VPC2",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Same as point 1, but requires at least two points.
                        if (numCalPoints >= 2) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint2 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint2 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacCalPoint3 = new ReqItem(
                "RPC3",
                "VPC3",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Same as point 1, but requires at least three points.
                        if (numCalPoints >= 3) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint3 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint3 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacCalPoint4 = new ReqItem(
                "RPC4",
                "VPC4",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Same as point 1, but requires at least four points.
                        if (numCalPoints >= 4) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint4 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint4 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacCalPoint5 = new ReqItem(
                "RPC5",
                "VPC5",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Same as point 1, but requires at least five points.
                        if (numCalPoints >= 5) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint5 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint5 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });

        reqPacCalPoint6 = new ReqItem(
                "RPC6",
                "VPC6",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // Same as point 1, but requires all six points.
                        if (numCalPoints >= 6) {
                            int convertedVal = util.parseInt(value);
                            if (isCelsius) {
                                convertedVal = MainActivity.instance.toC(convertedVal);
                            }
                            pacCalPoint6 = Integer.toString(convertedVal);
                        } else {
                            pacCalPoint6 = "---";
                        }
                        pacUpdateCustomCalValues();
                    }
                });
        // ===============================================
        // SGI-100BT
        // ===============================================
        reqSgiSpeedInputFreq = new ReqItem(
                "RSIS",
                "VSIS",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        // SGI frequency replies are shown exactly as received, with no parsing or
                        // unit conversion.
                        sgiSpeedInputFreq.setValue(value);
                        sgiSpeedInputFreq.update();
                    }
                });

        reqSgiSpeedOutputFreq = new ReqItem(
                "RSOS",
                "VSOS",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        sgiSpeedOutputFreq.setValue(value);
                        sgiSpeedOutputFreq.update();
                    }
                });

        reqSgiTachGasInputFreq = new ReqItem(
                "RSIG",
                "VSIG",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        sgiTachGasFreq.setValue(value);
                        sgiTachGasFreq.update();
                    }
                });

        reqSgiTachDieselInputFreq = new ReqItem(
                "RSID",
                "VSID",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        sgiTachDieselFreq.setValue(value);
                        sgiTachDieselFreq.update();
                    }
                });

        reqSgiTachOutputFreq = new ReqItem(
                "RSOT",
                "VSOT",
                new RespHandler() {

                    @Override
                    public void handle(String value_type, String value) {
                        sgiTachOutputFreq.setValue(value);
                        sgiTachOutputFreq.update();
                    }
                });

        // ===============================================
        // Model-specific list
        // ===============================================
        // Initialize request list

        ArrayList<ReqItem> tempRequests = null;
        // Each list mirrors the rows configItems picks for the same model; the PAC list adds
        // queries whose replies only feed shared fields (sender code, point count, points, fan
        // mode and fan temperatures).
        if (model.equals("ECD-200BT")) {
            tempRequests = new ArrayList<>(Arrays.asList(
                    reqModelNumber,
                    reqSoftwareRev,
                    reqBluetoothAvailabilty,
                    reqEcdSrcInput,
                    reqEcdMotorDirection,
                    reqEcdSpeedCableRpm,
                    reqEcdCalSignalValue,
                    reqEcdCalBusValue
            ));

        } else if (model.equals("PAC-2800BT")) {
            // Order matters if replies are handled in list order: units come before the cal points
            // so isCelsius is current when they are converted, and the point count comes before
            // points 1 to 6 because each point checks it. Fan mode and the four fan temperatures
            // come last, and each redraws the on/off row.
            tempRequests = new ArrayList<>(Arrays.asList(
                    reqModelNumber,
                    reqSoftwareRev,
                    reqBluetoothAvailabilty,
                    reqPacTempUnits,
                    reqPacSender,
                    reqPacNumCalPoints,
                    reqPacCalPoint1,
                    reqPacCalPoint2,
                    reqPacCalPoint3,
                    reqPacCalPoint4,
                    reqPacCalPoint5,
                    reqPacCalPoint6,
                    reqPacTestFan,
                    reqPacKeyOffDelay,
                    reqPacTestTemp,
                    reqPacFanMode,
                    reqPacFanLowOnTemp,
                    reqPacFanLowOffTemp,
                    reqPacFanHighOnTemp,
                    reqPacFanHighOffTemp
            ));

        } else if (model.equals("SGI-100BT")) {
            tempRequests = new ArrayList<>(Arrays.asList(
                    reqModelNumber,
                    reqSoftwareRev,
                    reqBluetoothAvailabilty,
                    reqSgiSpeedInputFreq,
                    reqSgiSpeedOutputFreq,
                    reqSgiTachGasInputFreq,
                    reqSgiTachDieselInputFreq,
                    reqSgiTachOutputFreq
            ));

        } else {
            // not a known model, only read the model number, software rev. & bluetooth status
            tempRequests = new ArrayList<>(Arrays.asList(
                    reqModelNumber,
                    reqSoftwareRev,
                    reqBluetoothAvailabilty
            ));
        }

        // For an unrecognised model only the three common queries are returned, while configItems
        // lists no rows for that model, so those replies update row objects that are not in the
        // shown list.
        return tempRequests;
    }

    // ===============================================
    // Implementation
    // ===============================================

    // Save current sender type globally while we update the diag list. Sent
    // using simplified codes
    private int pacCurrentSenderType = 0;

    // Temperature values
    private String pacCalPoint1 = "---";
    /**
     * Cal point texts start as "---" and keep their last value until their own reply is handled
     * again; they are not reset between passes.
     */
    private String pacCalPoint2 = "---";
    private String pacCalPoint3 = "---";
    private String pacCalPoint4 = "---";
    private String pacCalPoint5 = "---";
    private String pacCalPoint6 = "---";

    /**
     * Fan temperature strings hold the replies verbatim, with no Celsius conversion, unlike the
     * cal points.
     */
    private String pacFanLowOnStr = "---";
    private String pacFanLowOffStr = "---";
    private String pacFanHighOnStr = "---";
    private String pacFanHighOffStr = "---";

    /**
     * Until the fan mode and unit replies arrive, one fan and Fahrenheit are assumed.
     */
    private int pacNumOfFans = 1;
    private boolean isCelsius = false;

    /**
     * While this is 0, every cal point handler stores "---".
     */
    private int numCalPoints = 0;

    /**
     * Codes 0 to 9 map to fixed labels and 14 builds the custom list; any other code (10 to 13,
     * above 14 or negative) hits the default case and leaves pacSender's text unchanged, though
     * update() still runs. It is called from the sender handler and from each cal point handler.
     */
    private void pacUpdateCustomCalValues() {
        // Show the sender type; custom senders list their calibration points
        switch (pacCurrentSenderType) {
            case 0:
                pacSender.setValue("--------");
                break;
            case 1:
                pacSender.setValue("No Gauge");
                break;
            case 2:
                pacSender.setValue("Dakota Digital 150 ohm");
                break;
            case 3:
                pacSender.setValue("Dakota Digital 75 ohm");
                break;
            case 4:
                pacSender.setValue("Stewart Warner");
                break;
            case 5:
                pacSender.setValue("Classic");
                break;
            case 6:
                pacSender.setValue("VDO");
                break;
            case 7:
                pacSender.setValue("Auto meter");
                break;
            case 8:
                pacSender.setValue("Auto meter full sweep");
                break;
            case 9:
                pacSender.setValue("BIM/Aux I/O");
                break;
            case 14:
                // Check through the number of cal points until we know what to
                // print
                if (numCalPoints < 5) {
                    // Fewer than five points, including zero, always lists four values, so missing
                    // ones show "---"; exactly five lists five, e.g. "Custom:100,150,200,250,300";
                    // six or more lists six after the shorter prefix "Cust:".
                    pacSender.setValue("Custom:" + pacCalPoint1 + "," +
                            pacCalPoint2 + "," + pacCalPoint3 + "," +
                            pacCalPoint4);
                } else if (numCalPoints < 6) {
                    pacSender.setValue("Custom:" + pacCalPoint1 + "," +
                            pacCalPoint2 + "," + pacCalPoint3 + "," +
                            pacCalPoint4 + "," + pacCalPoint5);

                } else {
                    pacSender.setValue("Cust:" + pacCalPoint1 + "," +
                            pacCalPoint2 + "," + pacCalPoint3 + "," +
                            pacCalPoint4 + "," + pacCalPoint5 + "," +
                            pacCalPoint6);
                }
                break;
            default:
                break;
        }
        pacSender.update();
    }

    private void pacUpdateOnOffTemps() {
        // With one fan only the low pair is shown, e.g. "185/175"; otherwise
        // lowOn/lowOff/highOn/highOff, e.g. "185/175/200/190". Called from the fan mode handler
        // and from each of the four temperature handlers.
        if (pacNumOfFans == 1) {
            pacFanOnOffTemps.setValue(pacFanLowOnStr + "/" +
                    pacFanLowOffStr);
        } else {
            pacFanOnOffTemps.setValue(pacFanLowOnStr + "/" +
                    pacFanLowOffStr + "/" + pacFanHighOnStr +
                    "/" + pacFanHighOffStr);
        }
        pacFanOnOffTemps.update();
    }

    @Override
    public void onStart() {
        super.onStart();
        // GPS is only used for the ECD model, the only one with a GPS row; onStop uses the same
        // check so removal pairs with registration.
        if (model.equals("ECD-200BT")) {
            startUpdating();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop location updates
        if (model.equals("ECD-200BT")) {
            stopUpdating();
        }
    }

    private void startUpdating() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // get permission to use gps
        if (getActivity().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // A minimum time of 0 and a minimum distance of 0 ask for every fix the GPS provider
            // produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        } else {
            // Without fine-location permission no updates are requested in this call; MainActivity
            // is flagged as requesting a permission and the system request is made with request
            // code 1.
            MainActivity.instance.requestingPermission = true;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // leave this screen while the permission is requested
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers pop() until the current callback, including the onStart that
                    // led here, has returned.
                    pop();
                }
            });
        }
    }

    private void stopUpdating() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Called even when permission was refused and nothing was registered; removeUpdates then
        // has no listener of this fragment to remove.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Fixes without a speed are skipped, so the row keeps its last text, "waiting" at first.
        if (loc.hasSpeed()) {
            // getSpeed is in metres per second and 1 mph is 0.44704 m/s; the cast truncates. For
            // 13.4112 m/s: 13.4112 / 0.44704 = 30 mph, and the kph part is (int)(30 * 1.609344 +
            // 0.5) = (int)48.78 = 48. The kph figure is derived from the truncated mph, not from
            // the original speed.
            int mph = (int) (loc.getSpeed() / 0.44704f);
            gpsSpeed = mph;
            if (mph >= 0) {
                ecdGpsSpeedValue.setValue(mph + " mph (" + ((int) ((mph * 1.609344f) + 0.5f)) + " kph)");
                // setValue runs on the listener's callback thread, while update() is posted
                // through mainThreadHandler so the row refresh runs on that handler's thread.
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ecdGpsSpeedValue.update();
                    }
                });
            }
        }
    }

    /**
     * These callbacks are required by LocationListener; provider and status changes are ignored
     * and the speed row keeps its last text.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
