/*
 * Tests MainActivity's device selection, connection handling and screen stack against the
 * simulated accessories. It covers listing devices, the main menu after connecting, reconnecting a
 * saved device at the next start, a failed connect and the accessory hanging up. It also checks
 * push by name, pop and popAll, the split of replies into code and value, unit and number
 * conversion, and keeping the link open across stop while a permission request is pending.
 * RecordingFragment is pushed onto the stack to observe which back and message callbacks
 * MainActivity hands to the top screen.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.Context;

import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.fragments.setup.ECD.EcdAutoCalFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import simulator.SimulatedAccessory;
import simulator.Start;

public class MainActivityTest extends AppTest {

    /** A screen that records what MainActivity hands it. */
    public static class RecordingFragment extends BaseFragment {
        /**
         * Counts specialOnBack calls; it returns true, yet the test shows the screen is still
         * removed after each back, pop or popAll.
         */
        int backs;
        List<String> messages = new ArrayList<>();

        @Override
        public boolean specialOnBack() {
            backs++;
            return true;
        }

        @Override
        public void messageReceived(String message, String code, String value) {
            // Joining code and value with "|" lets the split test compare both parts in one list.
            messages.add(code + "|" + value);
        }
    }

    @Test
    public void startWithoutSavedDeviceOpensSelectDevice() throws Exception {
        String screen = start();
        assertEquals("select device", top().getScreenTitle());
        assertTrue(screen, screen.contains("DDXE0001 (ECD)"));
        assertTrue(screen, screen.contains("DDXS0002 (SGI)"));
        assertTrue(screen, screen.contains("DDXP0003 (PAC)"));
    }

    @Test
    public void mainMenuShowsConnectedAccessoryAndStoresModel() throws Exception {
        SimulatedAccessory.set(SimulatedAccessory.ECD, "EI", "B");
        start();
        String screen = tap("DDXE0001 (ECD)");
        assertEquals("main menu", top().getScreenTitle());
        for (String text : new String[] {"setup", "diagnostics", "information", "disconnect", "DDXE0001", "ECD-200BT"}) {
            assertTrue(screen, screen.contains(text));
        }
        // Connecting to the ECD reads RUP and then the ECD-specific REI.
        assertTrue(received().toString(), received().containsAll(List.of("RUP", "REI")));
        assertEquals("ECD-200BT", activity.getPreferences(Context.MODE_PRIVATE).getString("modelNum", null));
        // The default passed is true, so reading false proves that EI=B wrote ecdInputSignal as
        // false.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ecdInputSignal", true));
    }

    @Test
    public void savedAccessoryIsReconnectedAtNextStartAndForgottenAfterDisconnect() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        // Destroying the activity must close the Bluetooth link, so the reconnect below really
        // starts from no connection.
        controller.pause().stop().destroy();
        assertFalse(BluetoothClassicManager.getInstance().isConnected());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // At the next start the first shown dialog is the progress dialog for the saved device, so
        // no device has to be chosen.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Connecting to DDXP0003", Start.shown(Start.texts(progress.getWindow().getDecorView()).get(0)));
        String screen = Start.settle(activity);
        assertEquals("main menu", top().getScreenTitle());
        assertTrue(BluetoothClassicManager.getInstance().isConnected());
        assertEquals(SimulatedAccessory.PAC, SimulatedAccessory.connectedModel());

        // Disconnect is tapped twice and then Ok is confirmed; afterwards the link is closed and
        // the saved device is forgotten.
        tap("disconnect", "disconnect");
        screen = tap("Ok");
        assertEquals("select device", top().getScreenTitle());
        assertTrue(screen, screen.contains("DDXP0003 (PAC)"));
        assertFalse(BluetoothClassicManager.getInstance().isConnected());
        assertFalse(Dakota.getInstance().haveSavedDevice());
    }

    @Test
    public void failedConnectReportsErrorAndStaysOnSelectDevice() throws Exception {
        start();
        // The socket is the RFCOMM socket for the SGI's address with the standard serial-port
        // UUID; its connect exception makes the app's connect attempt fail.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SimulatedAccessory.SGI_ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        String screen = tap("DDXS0002 (SGI)");
        assertTrue(screen, screen.contains("Error connecting to device."));
        assertEquals("select device", top().getScreenTitle());
        assertFalse(BluetoothClassicManager.getInstance().isConnected());
        assertFalse(Dakota.getInstance().haveSavedDevice());
    }

    @Test
    public void accessoryClosingTheLinkOpensSelectDevice() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        tap("information");
        SimulatedAccessory.hangUp();
        String screen = Start.settle(activity);
        assertEquals("select device", top().getScreenTitle());
        assertTrue(screen, screen.contains("DDXS0002 (SGI)"));
        assertFalse(BluetoothClassicManager.getInstance().isConnected());
        // Back from the select-device screen returns to the main menu, so the screen stack under
        // it was kept after the hang-up.
        activity.onBackPressed();
        assertEquals("main menu", top().getScreenTitle());
    }

    @Test
    public void pushByNamePopAndPopAllLeaveScreensThroughSpecialOnBack() throws Exception {
        start();
        // A name relative to the fragments package, "ECD.EcdAutoCalFragment", is resolved to that
        // class and pushed on top.
        BaseFragment pushed = activity.push("ECD.EcdAutoCalFragment");
        assertTrue(pushed instanceof EcdAutoCalFragment);
        assertSame(pushed, top());

        RecordingFragment first = new RecordingFragment();
        RecordingFragment second = new RecordingFragment();
        activity.push(first);
        activity.push(second);
        // onBackPressed, pop and popAll each call specialOnBack of the screen they remove: second
        // counts 1 and then 2, first counts 1, and popAll stops at the main menu.
        activity.onBackPressed();
        assertEquals(1, second.backs);
        assertSame(first, top());
        activity.push(second);
        activity.pop();
        assertEquals(2, second.backs);
        activity.popAll();
        assertEquals(1, first.backs);
        assertEquals("main menu", top().getScreenTitle());
    }

    @Test
    public void messagesSplitIntoCodeAndValueByTheLongestReplyCode() throws Exception {
        start();
        RecordingFragment screen = new RecordingFragment();
        activity.push(screen);
        // Each message splits after the longest reply code it starts with: VSCDF32 becomes
        // VSCDF|32, an unknown XYZW splits after three characters, and OK leaves an empty value.
        for (String message : new String[] {"VUMR", "VSSOHH", "VSCDF32", "VPC1150", "VEFOK", "XYZW", "OK"}) {
            activity.recvMessage(message);
        }
        assertEquals(List.of("VUM|R", "VSSO|HH", "VSCDF|32", "VPC1|150", "VEF|OK", "XYZ|W", "OK|"), screen.messages);
    }

    @Test
    public void temperaturesAndNumbersConvert() throws Exception {
        start();
        // Conversions round to the nearest degree: 33 F is 0.56 C, giving 1; 0 F is -17.8 C,
        // giving -18; 37 C is 98.6 F, giving 99.
        assertEquals(100, activity.toC(212));
        assertEquals(1, activity.toC(33));
        assertEquals(-18, activity.toC(0));
        assertEquals(212, activity.toF(100));
        assertEquals(99, activity.toF(37));
        // parseInt skips the leading letter in "F32", drops the fraction of "54.999996" and gives
        // 0 for "OFF"; parseFloat gives 0 for an empty string.
        assertEquals(32, util.parseInt("F32"));
        assertEquals(54, util.parseInt("54.999996"));
        assertEquals(0, util.parseInt("OFF"));
        assertEquals(1.25f, util.parseFloat("1.25"), 0.0001f);
        assertEquals(0f, util.parseFloat(""), 0.0001f);
        assertFalse(util.isEmulator());
    }

    @Test
    public void stopClosesTheLinkUnlessAskingForPermission() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        // A normal stop closes the link, and restart plus resume reconnects and lands on the main
        // menu.
        controller.pause().stop();
        assertFalse(BluetoothClassicManager.getInstance().isConnected());
        controller.restart().resume();
        Start.settle(activity);
        assertTrue(BluetoothClassicManager.getInstance().isConnected());
        assertEquals("main menu", top().getScreenTitle());

        // While requestingPermission is set, stop keeps the link open; the permission result
        // clears the flag even with empty arrays.
        activity.requestingPermission = true;
        controller.pause().stop();
        assertTrue(BluetoothClassicManager.getInstance().isConnected());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertFalse(activity.requestingPermission);
    }
}
