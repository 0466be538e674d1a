/*
 * Drives the app against simulated accessories to check the jobs shared by every model: the setup
 * menu's mode check and read-only prompt, bluetooth naming and safe mode, the information, help
 * and log screens, and how messages are framed. Each test connects, taps texts, lets the main
 * looper settle, and then compares the screen text, the messages the accessory received and the
 * activity's preferences. ChainFragment is a minimal setup screen with two reads, which lets a
 * test count how the request chain restarts and resends.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import simulator.SimulatedAccessory;
import simulator.Start;

/** The jobs every model shares: setup menu, bluetooth, information, help, log, the protocol. */
public class CommonJobsTest extends AppTest {

    /** A screen with a request chain of two reads. */
    public static class ChainFragment extends SetupFragment {
        /**
         * Set in reqRespDone, so it shows that the whole chain finished.
         */
        boolean done;
        /**
         * Ignores the values because the tests only count the requests sent.
         */
        final RespHandler handler = (message, value) -> { };

        @Override
        protected ArrayList<BaseConfig> configItems() { return new ArrayList<>(); }

        @Override
        protected ArrayList<ReqItem> requestItems() {
            // Each item pairs a request with the reply it expects: RUV waits for VUV, and then RUP
            // waits for VUP.
            return new ArrayList<>(Arrays.asList(new ReqItem("RUV", "VUV", handler), new ReqItem("RUP", "VUP", handler)));
        }

        @Override
        protected void reqRespDone() {
            super.reqRespDone();
            done = true;
        }
    }

    /**
     * Counts occurrences because the chain may send the same request more than once.
     */
    private int count(String message) {
        return Collections.frequency(received(), message);
    }

    @Test
    public void setupMenuChecksModeAndListsTheModelsEntries() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        Start.tap(activity, "setup");
        // Read before settling, while the mode reply is still outstanding.
        assertTrue(Start.screen(activity).contains("Checking Mode"));
        String screen = Start.settle(activity);
        for (String entry : new String[] {"Setup", "bluetooth", "Sender", "Fan", "Temp", "Factory Reset"}) {
            assertTrue(screen, screen.contains(entry));
        }
        assertFalse(screen, screen.contains("Checking Mode"));
        // The menu reads the mode first, then the sender type and fan mode, and stores both
        // replies as 2 in preferences.
        assertEquals(List.of("RUM", "RPS", "RPM"), received());
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("pacSenderType", 0));
        assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("pacFanMode", 0));

        SimulatedAccessory.received().clear();
        // An ERROR that arrives after the menu has settled must not cause any request to be sent
        // again.
        activity.recvMessage("ERROR");
        Start.settle(activity);
        assertEquals(List.of("RUM", "RPS", "RPM"), received());
    }

    @Test
    public void setupMenuInReadOnlyModePromptsAndGoesBack() throws Exception {
        // Puts the simulated accessory's UM register into read-only mode before connecting.
        SimulatedAccessory.set(SimulatedAccessory.SGI, "UM", "R");
        connect(SimulatedAccessory.SGI_NAME);
        String screen = tap("setup");
        assertTrue(screen, screen.contains("READ ONLY MODE: To modify settings"));
        tap("OK");
        assertEquals("main menu", top().getScreenTitle());
    }

    @Test
    public void bluetoothSetupShowsStatusKeepsFilteredNameAndSendsSafeMode() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        String screen = tap("setup", "bluetooth");
        assertTrue(screen, screen.contains("Status:"));
        assertTrue(screen, screen.contains("Always Allow Setup"));
        assertTrue(screen, screen.contains("DDXS0002 Name:"));

        EditText name = activity.findViewById(R.id.input);
        SpannableString composing = new SpannableString("Big@Rig");
        BaseInputConnection.setComposingSpans(composing);
        // While composing spans are attached the filter still applies: "Big@Rig" loses its @ and
        // becomes "BigRig".
        name.setText(composing);
        assertEquals("BigRig", name.getText().toString());
        name.setText("My#Truck;Long'Name");
        // The #, ; and ' characters are dropped, giving the 15-character "MyTruckLongName", which
        // is then cut to 12 characters: "MyTruckLongN".
        assertEquals("MyTruckLongN", name.getText().toString());
        // Done stores the name in preferences under the device's name as the key.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("MyTruckLongN", activity.getPreferences(Context.MODE_PRIVATE).getString("DDXS0002", null));

        tap("Safe Mode");
        screen = tap("Ok");
        assertEquals("main menu", top().getScreenTitle());
        assertTrue(screen, screen.contains("MyTruckLongN"));
        assertTrue(received().contains("SUMS"));
        // Safe mode sends SUMS, and the accessory's UM register becomes S.
        assertEquals("S", SimulatedAccessory.register(SimulatedAccessory.SGI, "UM"));

        // After a hang-up the device list appears and shows the saved name next to the device
        // name.
        SimulatedAccessory.hangUp();
        screen = Start.settle(activity);
        assertTrue(screen, screen.contains("DDXS0002 (MyTruckLongN)"));
    }

    @Test
    public void informationShowsVersionsAndTheModelsManual() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        String screen = tap("information");
        assertTrue(screen, screen.contains("app version"));
        assertTrue(screen, screen.contains("1.0"));
        assertTrue(screen, screen.contains("Device Android Version"));
        assertTrue(screen, screen.contains("(35)"));
        List<String> links = new ArrayList<>();
        for (View view : Start.texts(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
                Spanned spanned = (Spanned) ((TextView) view).getText();
                for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                    links.add(span.getURL());
                }
            }
        }
        assertEquals(List.of("http://www.vendor.example/pdf/SGI-100BT.pdf", "http://www.vendor.example/policyaccessories/"), links);
        // The information screen hides its help button rather than removing it.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.help).getVisibility());
    }

    @Test
    public void helpShowsTheScreensTextAsHtml() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup", "bluetooth");
        String screen = tap("help");
        assertEquals("help", top().getScreenTitle());
        // The help text is rendered, so its line breaks stay and no tags show.
        assertTrue(screen, screen.contains("BLUETOOTH SETUP\n\nStatus:"));
        assertFalse(screen, screen.contains("<b>"));
        tap("back");
        assertEquals("bluetooth setup", top().getScreenTitle());
    }

    @Test
    public void communicationLogListsSentAndReceivedMessagesLive() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        tap("information");
        // A long press on home opens the log.
        activity.findViewById(R.id.home).performLongClick();
        String screen = Start.settle(activity);
        assertEquals("communication log", top().getScreenTitle());
        // Each entry is a time in hours, minutes, seconds and milliseconds, then S for sent or R
        // for received, then the message.
        assertTrue(screen, screen.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} S RUP\n.*"));
        assertTrue(screen, screen.contains(" R VUPECD-200BT"));
        // While the log is shown, a new exchange appears in it without reopening the screen.
        Dakota.getInstance().sendMessage("RUV");
        screen = Start.settle(activity);
        assertTrue(screen, screen.contains(" S RUV"));
        assertTrue(screen, screen.contains(" R VUV1.00"));
    }

    @Test
    public void readOnlyGuardAsksModeAfterErrorAndLeavesSetup() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup", "bluetooth");
        SimulatedAccessory.set(SimulatedAccessory.ECD, "UM", "R");
        received().clear();
        SimulatedAccessory.received().clear();
        Dakota.getInstance().sendMessage("SEDR");
        String screen = Start.settle(activity);
        // Sending to a read-only accessory is tried three times in all, then the mode is read and
        // the read-only prompt is shown.
        assertEquals(3, count("SEDR"));
        assertTrue(received().toString(), count("RUM") >= 1);
        assertTrue(screen, screen.contains("READ ONLY MODE: TO MODIFY SETTINGS"));
        // The prompt can show more than once, so OK is tapped until it is gone.
        while (dialog() != null && Start.screen(activity).contains("READ ONLY MODE")) {
            tap("OK");
        }
        assertEquals("main menu", top().getScreenTitle());
    }

    @Test
    public void dakotaFramesMessagesAndSplitsIncomingFrames() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        ChainFragment screen = new ChainFragment();
        activity.push(screen);
        Start.settle(activity);
        // Pushing the screen runs the chain in order and then calls reqRespDone.
        assertEquals(List.of("RUV", "RUP"), received());
        assertTrue(screen.done);

        Dakota.getInstance().commLog.clear();
        // A frame starts with * and ends with CR LF. Here the leading "xx" is dropped and "*VUP"
        // waits for the next chunk.
        BluetoothClassicManager.getInstance().listener.receivedData("xx*VUMA\r\n*VUP".getBytes(StandardCharsets.UTF_8));
        // "PAC" completes VUPPAC, the empty line yields nothing, and the trailing "*VU" stays
        // pending because it has no line end, which gives the three entries below.
        BluetoothClassicManager.getInstance().listener.receivedData("PAC\r\n\r\n*VUV1.00\r\n*VU".getBytes(StandardCharsets.UTF_8));
        Start.settle(activity);
        List<String> log = new ArrayList<>();
        for (String entry : Dakota.getInstance().commLog) {
            // Drops the 12-character time and the space after it.
            log.add(entry.substring(13));
        }
        assertEquals(List.of("R VUMA", "R VUPPAC", "R VUV1.00"), log);
    }

    @Test
    public void requestChainRestartsOnUnexpectedReplyResendsOnErrorThenLeavesMessagesToTheScreen() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        ChainFragment screen = new ChainFragment();
        activity.push(screen);
        // VPS2 arrives while VUV is expected, so the chain starts again and RUV is sent twice.
        activity.recvMessage("VPS2");
        Start.settle(activity);
        assertEquals(2, count("RUV"));
        assertTrue(screen.done);

        activity.pop();
        Start.settle(activity);
        // Cleared so that the counts below cover only the new screen.
        SimulatedAccessory.received().clear();
        activity.push(new ChainFragment());
        // An ERROR makes the chain send its requests again, so each request goes out twice.
        activity.recvMessage("ERROR");
        Start.settle(activity);
        assertEquals(2, count("RUV"));
        assertEquals(2, count("RUP"));

        // After the chain is done, messages reach the screen itself, and a read-only mode reply
        // brings up the prompt.
        activity.recvMessage("VUMR");
        assertTrue(Start.settle(activity).contains("READ ONLY MODE: TO MODIFY SETTINGS"));
    }
}
