/*
 * Drives the diagnostics screen against the simulated accessories. Each test writes registers into
 * the simulator, connects, opens diagnostics and calls await, which runs the main looper until
 * each label row shows its expected value. assertCycles then checks that the requests the
 * accessory received repeat one model's read pass in order, starting from that pass's first
 * request. The tests cover the PAC and SGI rows and their one-second refresh, the ECD GPS row and
 * its location permission request, and the PAC sender and on/off temperature texts.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import simulator.SimulatedAccessory;
import simulator.Start;

/** Diagnostics, and the location permission on the diagnostics screen. */
public class DiagnosticsJobTest extends AppTest {

    /**
     * One PAC diagnostics pass in the order it must reach the accessory; assertCycles compares
     * received entry i with PAC_PASS.get(i % 20), so entry 21 must be "RUV".
     */
    private static final List<String> PAC_PASS = Arrays.asList("RUP", "RUV", "RUM", "RPU", "RPS",
            "RPCP", "RPC1", "RPC2", "RPC3", "RPC4", "RPC5", "RPC6", "RPTF", "RPD", "RPTT", "RPM",
            "RPLN", "RPLF", "RPHN", "RPHF");

    @Test
    public void diagnosticsShowsEachModelsRowsAndRefreshes() throws Exception {
        set(SimulatedAccessory.PAC, "UV=2.07 UM=S PS=5 PTF=L PD=4 PTT=187 PM=1 PLN=190 PLF=180");
        connect(SimulatedAccessory.PAC_NAME);
        tap("diagnostics");
        String screen = await("Accessory Model", "PAC-2800BT", "Acc. Software Version", "2.07",
                "bluetooth status", "Setup", "Temperature Units", "Fahrenheit", "Sender", "Classic",
                "Fan Speed", "Low", "Fan Key-Off Delay", "60 sec", "Temperature", "187",
                "On/Off Temps", "190/180");
        assertEquals(screen, "diagnostics", top().getScreenTitle());
        // Every request seen since connecting has to fit the pass order, so this also proves
        // nothing else was sent between passes.
        assertCycles(PAC_PASS);

        // Every pass starts again a second later, so register changes reach the screen.
        set(SimulatedAccessory.PAC, "PTF=H PTT=192");
        await("Fan Speed", "High", "Temperature", "192");
        // More than 20 entries means a second pass has started, and the next line checks that it
        // keeps the same order.
        assertTrue(received().size() > PAC_PASS.size());
        assertCycles(PAC_PASS);

        // The accessory goes away; the SGI chosen next shows its own rows and requests.
        set(SimulatedAccessory.SGI, "UV=1.10 UM=R SIS=1234 SOS=617 SIG=88 SID=45 SOT=99");
        SimulatedAccessory.hangUp();
        Start.settle(activity);
        tap(SimulatedAccessory.SGI_NAME);
        // The log is cleared before diagnostics opens, so assertCycles counts from the SGI pass's
        // first request; otherwise the PAC traffic and the connect requests would break the modulo
        // match.
        SimulatedAccessory.received().clear();
        tap("diagnostics");
        screen = await("Accessory Model", "SGI-100BT", "Acc. Software Version", "1.10",
                "bluetooth status", "Read Only", "Speed Input Freq", "1234",
                "Speed Output Freq", "617", "Tach Gas Input Freq", "88",
                "Tach Diesel Input Freq", "45", "Tach Output Freq", "99");
        // value returns null when a label is absent, so this proves the PAC-only Sender row is not
        // shown for the SGI.
        assertNull(screen, value(screen, "Sender"));
        assertCycles(Arrays.asList("RUP", "RUV", "RUM", "RSIS", "RSOS", "RSIG", "RSID", "RSOT"));
    }

    @Test
    public void ecdGpsRowFollowsFixesAndAsksForPermissionWithoutIt() throws Exception {
        set(SimulatedAccessory.ECD, "EI=B ED=R ET=1234 ECP=250 ECB=110");
        connect(SimulatedAccessory.ECD_NAME);
        tap("diagnostics");
        await("Source Input", "Bus", "Motor Direction", "Reverse", "Speed Cable RPM", "1234",
                "Signal Cal Value", "2000", "Bus Cal Value", "110", "gps speed: ", "waiting");
        assertCycles(Arrays.asList("RUP", "RUV", "RUM", "REI", "RED", "RET", "RECP", "RECB"));

        // 26.8 m/s is 59.95 mph: truncated to 59, and 59 mph rounds to 95 kph.
        Start.gps(26.8f);
        await("gps speed: ", "59 mph (95 kph)");

        activity.onBackPressed();
        Start.settle(activity);
        // The permission is denied only after going back to the main menu, so the next tap into
        // diagnostics is what has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(!activity.requestingPermission);
        // Without the permission, the tap requests ACCESS_FINE_LOCATION with request code 1, sets
        // requestingPermission and stays on the main menu.
        String screen = tap("diagnostics");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
        assertTrue(activity.requestingPermission);
        assertEquals(screen, "main menu", top().getScreenTitle());
    }

    @Test
    public void pacSenderAndOnOffTexts() throws Exception {
        set(SimulatedAccessory.PAC, "UM=R PU=C PS=14 PCP=6 PC1=150 PC2=200 PC3=250 PC4=260 PC5=270"
                + " PC6=280 PTF=F PM=1");
        connect(SimulatedAccessory.PAC_NAME);
        tap("diagnostics");
        // Six points in Celsius; read-only mode is only shown here, no prompt.
        String screen = await("Sender", "Cust:66,93,121,127,132,138", "Fan Speed", "Off",
                "On/Off Temps", "205/200", "bluetooth status", "Read Only");
        assertNull(screen, dialog());
        assertEquals(screen, "diagnostics", top().getScreenTitle());

        set(SimulatedAccessory.PAC, "UM=S PU=F PCP=5 PC6=0 PTF=L PM=D");
        // With PM=D the On/Off row lists four temperatures, where PM=1 gave two, and PU=F switches
        // the sender text from "Cust:" with Celsius points to "Custom:" with the raw values.
        await("Sender", "Custom:150,200,250,260,270", "Temperature Units", "Fahrenheit",
                "Fan Speed", "Low", "On/Off Temps", "205/200/207/202", "bluetooth status", "Setup");
        // Points past the count show as "---", never as a stale value.
        set(SimulatedAccessory.PAC, "UM=A PCP=3 PC4=0 PC5=0 PTF=H PM=2");
        await("Sender", "Custom:150,200,250,---", "Fan Speed", "High", "bluetooth status", "ALWAYS");
        set(SimulatedAccessory.PAC, "PCP=E PC1=0 PC2=0 PC3=0");
        await("Sender", "Custom:---,---,---,---");
        set(SimulatedAccessory.PAC, "PS=9");
        await("Sender", "BIM/Aux I/O");
        set(SimulatedAccessory.PAC, "PS=1");
        await("Sender", "No Gauge");
    }

    /** What the accessory received is one full pass, then the same requests again from the first. */
    private void assertCycles(List<String> pass) {
        // Example with the 8-request SGI pass: received index 9 must equal pass.get(1), "RUV"; a
        // log shorter than one pass fails the size check first.
        List<String> sent = received();
        assertTrue(sent.toString(), sent.size() >= pass.size());
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.toString(), pass.get(i % pass.size()), sent.get(i));
        }
    }

    /** Sets registers given as "REG=value REG=value". */
    private static void set(String model, String registers) {
        // Splitting on "=" with limit 2 keeps any later "=" inside the value.
        for (String entry : registers.split(" ")) {
            String[] pair = entry.split("=", 2);
            SimulatedAccessory.set(model, pair[0], pair[1]);
        }
    }

    /** Runs the app until every label row shows its value (pairs of label, value); the screen. */
    private String await(String... labelsAndValues) throws InterruptedException {
        // The deadline is 12 s of wall-clock time; each round sleeps 50 ms and also advances the
        // main looper 50 ms, so the app's delayed refreshes and posted handlers run.
        long end = System.currentTimeMillis() + 12000;
        String screen = Start.screen(activity);
        while (!shows(screen, labelsAndValues)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + Arrays.asList(labelsAndValues) + " on\n" + screen);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen = Start.screen(activity);
        }
        // The matched screen text is returned so callers can put it in their assertion messages.
        return screen;
    }

    private static boolean shows(String screen, String[] labelsAndValues) {
        // Even indices hold labels and odd indices their expected values; a missing label gives
        // null, which never equals the expected string.
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            if (!labelsAndValues[i + 1].equals(value(screen, labelsAndValues[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The text shown on the line after the label, or null when the label is not shown. */
    private static String value(String screen, String label) {
        List<String> lines = Arrays.asList(screen.split("\n"));
        // Start.screen renders each label on its own line with two leading spaces; only the first
        // such line is used, and a label on the last line yields null because no value line
        // follows it.
        int at = lines.indexOf("  " + label);
        return at < 0 || at + 1 >= lines.size() ? null : lines.get(at + 1).trim();
    }
}
