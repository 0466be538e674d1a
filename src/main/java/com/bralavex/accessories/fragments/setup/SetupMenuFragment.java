/*
 * Shows the setup menu and checks the accessory's mode when it opens. menuItems chooses entries
 * from the saved model number, and for the ECD model from the saved ecdInputSignal flag as well.
 * Outside the emulator, start shows a progress message and sends RUM 200 ms later. messageReceived
 * then chains the replies: a VUM reply hides the progress and either shows the read-only prompt
 * or, for PAC-2800BT, sends RPS. The VPS reply is saved as pacSenderType and triggers RPM, and the
 * VPM reply is saved as pacFanMode.
 */
package com.bralavex.accessories.fragments.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.MenuFragment;
import com.bralavex.accessories.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupMenuFragment extends MenuFragment {
    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
    /**
     * The initial value matches no model branch. menuItems replaces it with the saved modelNum, or
     * "DEFAULT" when none is saved.
     */
    private String model = "XXX-XXXX";
    private boolean ecdInputSignal = false;

    private MenuItem CommonMenuBluetooth;
    private MenuItem EcdMenuInputDirection;
    private MenuItem EcdMenuCalibrationSignal;
    private MenuItem EcdMenuCalibrationBus;
    private MenuItem EcdMenuFactoryReset;
    private MenuItem SgiMenuSpeed;
    private MenuItem SgiMenuTach;
    private MenuItem SgiMenuFactoryReset;
    private MenuItem PacMenuSender;
    private MenuItem PacMenuFan;
    private MenuItem PacMenuTemperature;
    private MenuItem PacMenuFactoryReset;

    @Override public String getScreenTitle() { return "setup menu"; }

    @Override protected void start() {
        // On the emulator, no progress message is shown and RUM is never sent.
        if (!util.isEmulator()) {
            logger.debug("start {}", getScreenTitle());
            int leftArrowCodePoint = 0x2B05;
            String icon = new String(Character.toChars(leftArrowCodePoint));
            showProgress("Checking Mode Click" + icon + "to Cancel");

            // RUM goes out 200 ms later through the main-thread handler, after the progress
            // message has been shown.
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dakota.getInstance().sendMessage("RUM");
                }
            }, 200);
        }
    }

    @Override protected MenuItem[] menuItems() {
        // The preferences are read again on every call, so the menu reflects the latest saved
        // model and input-signal flag.
        SharedPreferences sp = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        model = sp.getString("modelNum", "DEFAULT");
        ecdInputSignal = sp.getBoolean("ecdInputSignal", true);

        // All twelve items are built on each call, and only the ones for the matched model are
        // returned.
        CommonMenuBluetooth = new MenuItem("bluetooth", MenuItemType.Menu, "setup.BluetoothFragment", 0);
        EcdMenuInputDirection = new MenuItem("Input/Direction", MenuItemType.Screen, "setup.ECD.EcdInputDirectionFragment", 0);
        EcdMenuCalibrationSignal = new MenuItem("Calibration", MenuItemType.Screen, "setup.ECD.EcdCalibrationFragment", 0);
        EcdMenuCalibrationBus = new MenuItem("Calibration", MenuItemType.Screen, "setup.ECD.EcdAdjustFragment", 0);
        EcdMenuFactoryReset = new MenuItem("Factory Reset", MenuItemType.Screen, "setup.ECD.EcdFactoryResetFragment", 0);
        SgiMenuSpeed = new MenuItem("Speed", MenuItemType.Screen, "setup.SGI.SgiSpeedFragment", 0);
        SgiMenuTach = new MenuItem("Tach", MenuItemType.Screen, "setup.SGI.SgiTachFragment", 0);
        SgiMenuFactoryReset = new MenuItem("Factory Reset", MenuItemType.Screen, "setup.SGI.SgiFactoryResetFragment", 0);
        PacMenuSender = new MenuItem("Sender", MenuItemType.Screen, "setup.PAC.PacSenderFragment", 0);
        PacMenuFan = new MenuItem("Fan", MenuItemType.Screen, "setup.PAC.PacFanFragment", 0);
        PacMenuTemperature = new MenuItem("Temp", MenuItemType.Screen, "setup.PAC.PacTemperatureFragment", 0);
        PacMenuFactoryReset = new MenuItem("Factory Reset", MenuItemType.Screen, "setup.PAC.PacFactoryResetFragment", 0);

        if (model.equals("ECD-200BT")) {
            // ecdInputSignal defaults to true when unset, which selects the signal calibration
            // screen. Both calibration items carry the same label.
            if (ecdInputSignal) {
                return new MenuItem[] { CommonMenuBluetooth, EcdMenuInputDirection, EcdMenuCalibrationSignal, EcdMenuFactoryReset };
            }
            else {
                return new MenuItem[] { CommonMenuBluetooth, EcdMenuInputDirection, EcdMenuCalibrationBus, EcdMenuFactoryReset };
            }
        }
        if (model.equals("SGI-100BT")) {
            return new MenuItem[]{CommonMenuBluetooth, SgiMenuSpeed, SgiMenuTach, SgiMenuFactoryReset };
        }
        if (model.equals("PAC-2800BT")) {
            return new MenuItem[]{CommonMenuBluetooth, PacMenuSender, PacMenuFan, PacMenuTemperature, PacMenuFactoryReset };
        }
        // Any unmatched model, including "DEFAULT", gets the Bluetooth entry alone. Every returned
        // array includes that entry.
        return new MenuItem[]{CommonMenuBluetooth};
    }

    @Override protected String menuTitle() { return "Setup"; }
    @Override protected int menuIconResourceId() { return R.drawable.setup_white_icon; }



    @Override public void messageReceived(final String msg, final String prefix, final String param) {
        logger.debug("messageReceived {} {}", msg, getScreenTitle());
        if (prefix.equals("VUM")) {
            // Only the VUM branch posts to the main thread, because it hides the progress and
            // shows a prompt. The other branches run on the calling thread.
            mainThreadHandler.post(new Runnable() {
                @Override public void run() {
                    hideProgress();

                    // With param R, OK pops this menu. Any other mode continues the chain only for
                    // PAC-2800BT, by asking for the sender type.
                    if (param.equals("R")) {
                        String message = "READ ONLY MODE: To modify settings, configure SETUP on the accessory hardware before accessing SETUP through the app.";
                        showPrompt(message, "OK", null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pop();
                            }
                        }, null);
                    } else {
                        if (model.equals("PAC-2800BT")) {
                            Dakota.getInstance().sendMessage("RPS");
                        }
                    }
                }
            });
        } else if (prefix.equals("VPS")) {
            // The parsed sender mode is stored as pacSenderType, and then RPM asks for the fan
            // mode, which continues the chain.
            int pacSenderMode = util.parseInt(param);

            // Save pac sender type to shared preferences
            SharedPreferences sp = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("pacSenderType", pacSenderMode);
            editor.commit();

            // request current PAC fan operation mode
            Dakota.getInstance().sendMessage("RPM");
        } else if (prefix.equals("VPM")) {
            // The param maps as "1" to 1, "2" to 2 and "D" to 3, and any other value to 0, before
            // it is stored as pacFanMode.
            int curPacFanMode = 0;
            if (param.equals("1")) {
                curPacFanMode = 1;
            }
            if (param.equals("2")) {
                curPacFanMode = 2;
            }
            if (param.equals("D")) {
                curPacFanMode = 3;
            }

            // save cur Pac Fan mode to shared prefs
            SharedPreferences sp = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("pacFanMode", curPacFanMode);
            editor.commit();

        }
        else if(msg.contains("ERROR")) {
            // Both branches send RUM, so any message containing ERROR without a handled prefix
            // restarts the mode check.
            if (msg.contains("ERROR")) {
                Dakota.getInstance().sendMessage("RUM");
            }
            else {
                Dakota.getInstance().sendMessage("RUM");
            }
        }
    }
}
