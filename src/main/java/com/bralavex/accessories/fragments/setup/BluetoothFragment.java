/*
 * Builds the Bluetooth setup screen as a list of config rows: an accessory status row, a Safe Mode
 * button, a per-device name field and a Disconnect button. configItems reads the current device's
 * name from BluetoothClassicManager and uses it as the SharedPreferences key for the user-defined
 * name. start sends RUM, and the status row fills itself from the VUM reply that
 * SetupFragment.messageReceived passes to every row. The two buttons confirm with an OK/Cancel
 * prompt before sending anything through Dakota. NameInputFilter and isCharAllowed strip a fixed
 * set of characters from the name as it is typed.
 */
package com.bralavex.accessories.fragments.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.InputConfig;
import com.bralavex.accessories.config.NameValueConfig;
import com.bralavex.accessories.config.TextConfig;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothFragment extends SetupFragment {
    @Override public String getScreenTitle() { return "bluetooth setup"; }
    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private TextConfig deviceNameHeader;
    private NameValueConfig BluetoothStatusTxt;
    private TextConfig blankLineTxt;
    private TextConfig instructionsTxt;
    private ButtonConfig safeModeBtn;
    private InputConfig userDefNameCfg;
    private TextConfig disconectInstTxt;
    private ButtonConfig disconnectBtn;

    /**
     * Holds the current device's name, which serves both as the preferences key for the saved
     * user-defined name and as the prefix of the name header label.
     */
    private String deviceIdKey;
    private String deviceNameStr;
    @Override
    protected ArrayList<BaseConfig> configItems() {
        // When no manager instance exists, deviceIdKey keeps whatever value it already had, which
        // is null the first time this runs.
        if (BluetoothClassicManager.getInstance() != null) {
            deviceIdKey = BluetoothClassicManager.getInstance().currentDevice.getName();
        }

        // get previously saved device name...
        SharedPreferences sp = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
        // getString returns "" when no name has been stored under this device key, so the name
        // field starts empty for a device that has never been named.
        deviceNameStr = sp.getString(deviceIdKey, "");

        // This one blank instance is placed in the returned list five times as a spacer, so the
        // same object backs several rows.
        blankLineTxt = new TextConfig("blankLine", "");

        // The value starts empty and is filled only when a VUM reply arrives, normally the answer
        // to the RUM request sent in start.
        BluetoothStatusTxt = new NameValueConfig("BluetoothStatusTxt", "Status:", "", new BaseConfig.MessageListener<NameValueConfig>() {
            @Override
            public void onMessage(NameValueConfig config, String msg, String param, String origMsg) {
                // Only VUM messages change this row. Its param maps as "A" to Always Allow Setup,
                // "R" to Read Only and "S" to Setup, and any other value, such as "X", to N/A.
                if (msg.equals("VUM")) {
                    if (param.equals("A")) {
                        config.setValue("Always Allow Setup");
                    }
                    else if(param.equals("R")) {
                        config.setValue("Read Only");
                    }
                    else if(param.equals("S")) {
                        config.setValue("Setup");
                    }
                    else {
                        config.setValue( "N/A");
                    }
                    // update runs after every VUM message, including the N/A case, so the row
                    // always shows the latest reply.
                    config.update();
                }
            }
        });

        instructionsTxt = new TextConfig("instructionsTxt", "To protect current configuration settings from being modified, press 'SAFE MODE' below:");

        safeModeBtn = new ButtonConfig("safeModeBtn", "Safe Mode", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig button) {
                String txt = "Do you really want to change the accessory's bluetooth operation to protect current configuration? This will require entering SETUP on the accessory hardware in order to make app configuration changes in the future.";
                showOkCancelPrompt(txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SUMS goes out only after the user confirms. popAll is then called right
                        // away, without waiting for any reply from the accessory.
                        Dakota.getInstance().sendMessage("SUMS");
                        popAll();
                    }
                }, null);
            }
        });

        deviceNameHeader = new TextConfig("deviceNameHeader", deviceIdKey + " Name:");

        InputFilter nameInputFilter = new NameInputFilter();

        // The change listener writes each new value under deviceIdKey, so every accessory keeps
        // its own name. The next configItems call reads that value back as the field's initial
        // text.
        userDefNameCfg = new InputConfig("userDefNameCfg", "", deviceNameStr, nameInputFilter, null, new InputConfig.ChangeListener() {
            @Override
            public void onChanged(InputConfig config, String newVal) {
                // Save the device name to shared prefs for future reference
                SharedPreferences sp = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(deviceIdKey, newVal);
                // commit writes to storage synchronously before returning, so the name is already
                // saved when the listener finishes.
                editor.commit();
            }
        }, null);

        // Passes 12 as the field's maximum length. This works alongside nameInputFilter, which
        // removes the disallowed characters.
        userDefNameCfg.setMaxLength(12);

        disconectInstTxt = new TextConfig("instructions", "To disconnect from current device and select another accessory, press 'DISCONNECT' below:");

        disconnectBtn = new ButtonConfig("disconnect", "disconnect", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {
                showOkCancelPrompt("Do you really want to disconnect from this accessory?",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clear current device
                                Dakota.getInstance().clearSavedDevice();
                                Dakota.getInstance().disconnect();
                            }
                        }, null);
            }
        });

        // The list order is the on-screen order. SetupFragment drops rows that are not visible
        // before handing the list to the adapter.
        return new ArrayList<BaseConfig>(Arrays.asList(
                BluetoothStatusTxt,
                blankLineTxt,
                instructionsTxt,
                blankLineTxt,
                safeModeBtn,
                blankLineTxt,
                deviceNameHeader,
                userDefNameCfg,
                blankLineTxt,
                disconectInstTxt,
                blankLineTxt,
                disconnectBtn
        ));
    }
    // input filter used to remove special chars
    private class NameInputFilter implements InputFilter {
        /**
         * Follows the InputFilter contract: source[start, end) is the text about to replace
         * dest[dstart, dend). Returning null accepts it unchanged, and any other return value
         * replaces it. For example, pasting "a;b#c" yields "abc".
         */
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // Stays true only when every character passes, so a null return lets the editor keep
            // the typed text and its spans as they are.
            boolean keepOriginal = true;
            // The capacity is the length of the replacement text, which is the largest the
            // filtered result can be.
            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c))
                    sb.append(c);
                else
                    keepOriginal = false;
            }
            if (keepOriginal)
                return null;
            else {
                // Spans from a Spanned source are copied onto the filtered text, so formatting the
                // input method attached is carried over, cut to the filtered text's length.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }
    }
    /**
     * Rejects exactly 13 characters: ; $ @ { } # ^ = \ | < > and the single quote. Everything else
     * passes, including letters, digits, spaces and other punctuation such as '-'.
     */
    private boolean isCharAllowed(char c) {
        if ((c == ';') ||
                (c == '$') ||
                (c == '@') ||
                (c == '{') ||
                (c == '}') ||
                (c == '#') ||
                (c == '^') ||
                (c == '=') ||
                (c == '\\') ||
                (c == '|') ||
                (c == '<') ||
                (c == '>') ||
                (c == '\''))
            return false;
        else
            return true;
    }


    /**
     * requestItems is not overridden here, so reqItems is null and SetupFragment passes every
     * reply to the rows. A VUM reply with param R also opens the read-only prompt there.
     */
    @Override
    protected void start() { Dakota.getInstance().sendMessage("RUM"); }

    /**
     * This screen never sets reqRespRunning, because its own start does not start a request
     * sequence, so there is nothing here to reset.
     */
    @Override
    protected void stop() {

    }

    /**
     * The HTML text is non-null, so SetupFragment shows the help button. Pressing it hands this
     * text to a HelpFragment.
     */
    @Override
    protected String helpText() {
        return "<b>BLUETOOTH SETUP</b><br><br>" +
                "<b><u>Status:</u></b><br>" +
                "This provides bluetooth operation status of the accessory. It will have one of the following statuses: " +
                "<br><b>Always Allow Setup:</b><br>" +
                "This is the accessory's initial state (from the factory or as a result of a factory reset). When in this " +
                "state, the accessory will always allow itself to be configured by the app via the SETUP menu." +
                "<br><b>Setup:</b><br>" +
                "This means the accessory can be configured by the app via the SETUP menu." +
                "<br><b>Read Only:</b><br>" +
                "This means the accessory can only provide information to the app and its configuration cannot be altered in any way.<br><br>" +
                "<b><u>Safe Mode:</u></b><br>Press this button to protect the accessory's current configuration settings. Once this has been " +
                "selected, it will require the accessory hardware to be placed in SETUP mode or ALWAYS ALLOW SETUP mode " +
                "(from a factory reset) in order to be able to modify its configuration settings.<br><br>" +
                "<b><u>Device Name:</u></b><br>" +
                "Use this to enter a user-defined name to make the current gauge system easily recognizable in the Select Device screen. " +
                "This name is stored on this phone/tablet only.<br><br>" +
                "<b><u>Disconnect:</u></b><br>" +
                "Disconnect from the current accessory system. " +
                "This will take you to the device selection screen to allow you to select another accessory to connect to. " +
                "To remove a device from being displayed on the initial Select Device screen, you need to unpair it using the phone/tablet Bluetooth Setup.";
    }
}
