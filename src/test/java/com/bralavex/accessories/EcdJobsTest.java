/*
 * Exercises the ECD-200BT setup screens against the simulated accessory: input/direction, the
 * calibration menu, auto cal, signal and bus cal adjust, factory reset and the location
 * permission. It also checks IntPickerConfig's snapping and zero padding. Each test presets
 * simulator registers, connects, navigates by tapping shown texts, and then checks both the
 * messages the accessory received and the register values the simulator now holds. pick turns the
 * open picker to an index and taps done. sendThroughPicker inflates a standalone picker row into
 * the fragment container, so its send path runs without any ECD screen.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.bralavex.accessories.config.IntPickerConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import simulator.SimulatedAccessory;
import simulator.Start;

import static simulator.SimulatedAccessory.ECD;

/** The ECD-200BT jobs and the IntPickerConfig rules they rest on. */
public class EcdJobsTest extends AppTest {

    /** Input/direction: read back with REI/RED/REA (BUS shows the bus id picker), also after help and back at once; sets SEA, SED, SEI. */
    @Test
    public void inputDirectionReadsAndSetsSourceBusIdAndDirection() throws Exception {
        // Registers are set before connecting so the screen's first reads return a bus source,
        // reverse direction and bus id F1.
        SimulatedAccessory.set(ECD, "EI", "B");
        SimulatedAccessory.set(ECD, "ED", "R");
        SimulatedAccessory.set(ECD, "EA", "F1");
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup");
        String screen = openAndReturnFromHelp("Input/Direction");
        assertEquals("ECD input/direction", top().getScreenTitle());
        sent("REI", "RED", "REA");
        assertTrue(screen, screen.contains("ODBII Bus ID") && screen.contains("F1"));
        // selected looks up the view showing the text and reads isSelected, so this checks which
        // toggle of each pair is highlighted.
        assertTrue(selected("BUS") && !selected("Signal") && selected("Reverse"));

        tap("F1");
        // Index 3 of the bus id picker is F2, as the SEAF2 message and the stored register
        // confirm.
        screen = pick(3);
        sent("SEAF2");
        assertEquals("F2", SimulatedAccessory.register(ECD, "EA"));
        assertTrue(screen, screen.contains("F2"));

        tap("Forward");
        assertEquals("F", SimulatedAccessory.register(ECD, "ED"));
        // The received count is taken before tapping the already-selected toggle, so an unchanged
        // count proves that tap sends nothing.
        int count = received().size();
        tap("Forward"); // already selected: nothing is sent
        assertEquals(count, received().size());

        screen = tap("Signal");
        sent("SEIS");
        assertEquals("S", SimulatedAccessory.register(ECD, "EI"));
        assertFalse(screen, screen.contains("ODBII Bus ID"));
        // Choosing Signal also stores ecdInputSignal in the activity's private preferences, beside
        // sending SEIS.
        assertTrue(prefs().getBoolean("ecdInputSignal", false));
    }

    /** Calibration: RECP on start; Auto Cal and Cal Adjust open their screens. */
    @Test
    public void calibrationMenuAsksPpmAndOpensBothScreens() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup", "Calibration");
        assertEquals("ECD Signal Cal", top().getScreenTitle());
        sent("RECP");
        tap("Auto Cal");
        assertEquals("ECD autocal", top().getScreenTitle());
        back();
        tap("Cal Adjust");
        assertEquals("ECD Signal Adjust", top().getScreenTitle());
    }

    /** Auto cal: start sends SECAN and polls RECA each second showing ppm; done sends SECAF and returns. */
    @Test
    public void autoCalCountsPpmUntilDone() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup", "Calibration", "Auto Cal");
        String screen = tap("start");
        sent("SECAN");
        assertTrue(screen, screen.contains("press done once you've reached the marked mile.")
                && screen.contains("done"));
        // The poll count comes from the received log, because the simulator adds 800 pulses per
        // RECA read.
        int polls = (int) received().stream().filter("RECA"::equals).count();
        assertTrue(received().toString(), polls >= 2);
        int ppm = 800 * polls; // the accessory counts 800 pulses between two reads
        // The screen may still show the previous poll's reply, so one poll less is accepted too;
        // with 3 polls either "2400 ppm" or "1600 ppm" passes.
        assertTrue(screen, screen.contains(ppm + " ppm") || screen.contains((ppm - 800) + " ppm"));

        tap("done");
        sent("SECAF");
        assertEquals("ECD Signal Cal", top().getScreenTitle());
        // After done, the simulator's ECA register is back to F and ECP holds the counted pulses,
        // which are at least 200.
        assertEquals("F", SimulatedAccessory.register(ECD, "ECA"));
        assertTrue(Integer.parseInt(SimulatedAccessory.register(ECD, "ECP")) >= 200);
        // Running the app further after done and finding no new RECA shows that the one-second
        // polling stopped when the screen closed.
        int count = received().size();
        Start.settle(activity);
        assertFalse(received().subList(count, received().size()).contains("RECA"));
    }

    /** Cal adjust, signal mode: preset picker sends PPM/8, the needle buttons 1 %, GPS speed shown. */
    @Test
    public void calAdjustSignalModePresetsAndNudgesPpm() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        String screen = tap("setup", "Calibration", "Cal Adjust");
        assertEquals("ECD Signal Adjust", top().getScreenTitle());
        sent("RECP", "RECB");
        // The PPM field shows ECP times 8; here it is 8000, and the GPS row says Waiting until a
        // fix arrives.
        assertTrue(screen, screen.contains("8000") && screen.contains("Waiting"));

        tap("8000");
        screen = pick(2);
        // Index 2 of the preset picker sends SECP2000, which the screen shows as 16000 (2000 × 8).
        sent("SECP2000");
        assertTrue(screen, screen.contains("16000"));

        screen = tap("[ - ] Needle Speed");
        // [ - ] raises ECP by 1 %: 2000 becomes 2020, shown as 16160.
        sent("SECP2020");
        assertTrue(screen, screen.contains("16160"));
        screen = tap("[ + ] Needle Speed");
        // [ + ] lowers it by 1 %: 2020 × 0.99 = 1999.8, sent as 1999 and shown as 15992.
        sent("SECP1999");
        assertTrue(screen, screen.contains("15992"));

        tap("15992");
        screen = pick(0);
        // Presetting from picker index 0 asks for confirmation before anything is sent.
        assertTrue(screen, screen.contains("Do you really want to preset"));
        screen = tap("Ok");
        sent("SECP500");
        assertEquals("500", SimulatedAccessory.register(ECD, "ECP"));
        // After Ok, SECP500 is shown as 4000 (500 × 8).
        assertTrue(screen, screen.contains("4000"));

        Start.gps(26.8f);
        screen = Start.settle(activity);
        // 26.8 m/s is 96.48 kph, and this screen shows 96 kph, where the diagnostics row showed 95
        // for the same fix.
        assertTrue(screen, screen.contains("59 mph    (96 kph)"));
    }

    /** Cal adjust, bus mode: setup's Calibration opens the percent screen; SECB from picker and buttons. */
    @Test
    public void calAdjustBusModeSetsPercent() throws Exception {
        SimulatedAccessory.set(ECD, "EI", "B");
        SimulatedAccessory.set(ECD, "ECB", "90");
        connect(SimulatedAccessory.ECD_NAME);
        String screen = tap("setup", "Calibration");
        // With EI=B, Calibration goes straight to the BUS Cal screen instead of the signal cal
        // menu.
        assertEquals("ECD BUS Cal", top().getScreenTitle());
        sent("RECP", "RECB");
        assertTrue(screen, screen.contains("90 %"));

        tap("90 %");
        // The bus picker runs 75..125 in steps of 1, so index 35 is 75 + 35 = 110.
        screen = pick(35);
        sent("SECB110");
        assertEquals("110", SimulatedAccessory.register(ECD, "ECB"));
        assertTrue(screen, screen.contains("110 %"));

        screen = tap("[ - ] Needle Speed");
        // In bus mode [ - ] lowers the percent by one: 110 becomes 109.
        sent("SECB109");
        assertTrue(screen, screen.contains("109 %"));
        tap("109 %");
        // Index 40 is 115, which triggers the warning about losing the auto adjustment; Cancel
        // then sends nothing and leaves 109.
        screen = pick(40);
        assertTrue(screen, screen.contains("lose the auto adjustment"));
        screen = tap("Cancel");
        assertFalse(received().contains("SECB115"));
        assertTrue(screen, screen.contains("109 %"));

        Start.gps(13f);
        screen = Start.settle(activity);
        // 13 m/s is 29.08 mph and 46.8 kph, shown as 29 mph and 46 kph.
        assertTrue(screen, screen.contains("29 mph    (46 kph)"));
        Start.gps(2f);
        screen = Start.settle(activity);
        // A fix of 2 m/s shows waiting rather than a speed.
        assertTrue(screen, screen.contains("waiting"));
    }

    /** Factory reset: Cancel sends nothing; Ok sends SEFRESET and VEFOK closes the screen. */
    @Test
    public void factoryResetAfterConfirmClosesScreen() throws Exception {
        // ECP is preset away from its factory value so the reset visibly restores 1000.
        SimulatedAccessory.set(ECD, "ECP", "2000");
        connect(SimulatedAccessory.ECD_NAME);
        tap("setup", "Factory Reset");
        assertEquals("ECD Factory Reset", top().getScreenTitle());
        String screen = tap("Factory Reset");
        assertTrue(screen, screen.contains("Do you really want to factory settings?"));
        tap("Cancel");
        assertFalse(received().contains("SEFRESET"));
        assertEquals("ECD Factory Reset", top().getScreenTitle());

        tap("Factory Reset", "Ok");
        sent("SEFRESET");
        assertEquals("1000", SimulatedAccessory.register(ECD, "ECP"));
        // VEFOK from the simulator closes the reset screen, which leaves the setup menu on top.
        assertEquals("setup menu", top().getScreenTitle());
    }

    /** Location permission: without the permission Cal Adjust asks for it (code 1) and closes; with it GPS updates. */
    @Test
    public void calAdjustAsksLocationPermission() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap("setup", "Calibration", "Cal Adjust");
        // Without the permission, Cal Adjust does not open: the cal menu stays on top while the
        // request with code 1 is made.
        assertEquals("ECD Signal Cal", top().getScreenTitle());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertTrue(MainActivity.instance.requestingPermission);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is fed to the activity directly; requestingPermission must clear, and only
        // then does Cal Adjust open.
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(MainActivity.instance.requestingPermission);
        tap("Cal Adjust");
        assertEquals("ECD Signal Adjust", top().getScreenTitle());
        Start.gps(26.8f);
        String screen = Start.settle(activity);
        assertTrue(screen, screen.contains("59 mph    (96 kph)"));
    }

    /** Rule: setCurrentValue snaps onto the min/step grid, clamped to min and max. */
    @Test
    public void intPickerSnapsCurrentValue() throws Exception {
        // Through the bus screen (75..125 step 1): VECB below min, exact, above max.
        SimulatedAccessory.set(ECD, "EI", "B");
        // ECB 60 lies below the bus minimum 75, so the screen shows 75, and [ + ] sends 76.
        SimulatedAccessory.set(ECD, "ECB", "60");
        connect(SimulatedAccessory.ECD_NAME);
        String screen = tap("setup", "Calibration");
        assertTrue(screen, screen.contains("75 %"));
        screen = tap("[ + ] Needle Speed");
        sent("SECB76");
        assertTrue(screen, screen.contains("76 %"));
        tap("76 %");
        // Index 50 is 125, the maximum; [ + ] then sends SECB126, but the 126 read back is clamped
        // to 125 on screen.
        pick(50);
        screen = tap("[ + ] Needle Speed");
        sent("SECB126");
        assertTrue(screen, screen.contains("125 %"));

        // Between steps, on a grid the ECD screens do not use.
        IntPickerConfig config = new IntPickerConfig("p", "p", 10, 50, 5, 10, "", 1);
        config.setCurrentValue(27);
        assertEquals(25, config.getCurrentValue());
        config.setCurrentValue(30);
        assertEquals(30, config.getCurrentValue());
    }

    /** Rule: a picker with a command sends its value zero-padded to the digit count of maxValue. */
    @Test
    public void intPickerPadsSentValueToMaxDigits() throws Exception {
        connect(SimulatedAccessory.ECD_NAME);
        // maxValue 1000 has four digits, and index 1 on the 0..1000 step-50 grid is 50, so the
        // message is SET followed by 0050.
        sendThroughPicker(new IntPickerConfig("t", "rpm", 0, 1000, 50, 0, null, 1.0f, "ET"), 1);
        sent("SET0050");
        // maxValue 99 has two digits, so index 7 goes out as 07, and the simulator keeps that
        // padded text as the register value.
        sendThroughPicker(new IntPickerConfig("t", "rpm", 0, 99, 1, 0, null, 1.0f, "ET"), 7);
        sent("SET07");
        assertEquals("07", SimulatedAccessory.register(ECD, "ET"));
    }

    // ---- helpers ----

    private void sendThroughPicker(IntPickerConfig config, int index) throws Exception {
        // The row is inflated into the activity's fragment container and bound and updated like a
        // screen row; clicking its value button opens the picker that pick then drives.
        ViewGroup parent = activity.findViewById(R.id.fragment_container);
        View view = config.inflate(parent);
        config.bindView(view);
        config.update();
        view.findViewById(R.id.valueButton).performClick();
        Start.settle(activity);
        pick(index);
    }

    private String pick(int position) throws Exception {
        turnPicker(position);
        // Returns the screen text after done, so callers can check what the picker's choice
        // showed.
        return tap("done");
    }

    private void back() throws InterruptedException {
        activity.onBackPressed();
        Start.settle(activity);
    }

    private void sent(String... messages) {
        // containsAll ignores order and repeats, so this only proves each message was sent at
        // least once.
        assertTrue(received().toString(), received().containsAll(List.of(messages)));
    }

    private android.content.SharedPreferences prefs() {
        // This is the same private preference store in which the app keeps keys such as
        // ecdInputSignal.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** Whether the toggle button showing that text is the selected one. */
    private boolean selected(String text) {
        View view = shown(activity.getWindow().getDecorView(), text);
        return view != null && view.isSelected();
    }
}
