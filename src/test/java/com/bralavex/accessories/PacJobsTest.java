/*
 * Exercises the PAC-2800BT setup screens against the simulated accessory. It covers the sender
 * choice and the rows it swaps, custom sender calibration finished or left early, fan setup,
 * temperature ranges in Fahrenheit and Celsius, and factory reset. The helpers drive widgets
 * directly: pick finds a choice among the picker's shown values, enter types into the input beside
 * a label and fires the keyboard's done action, back clicks the screen's own back button, and
 * inOrder checks that messages were sent in sequence. Assertions read the messages received, the
 * simulator's registers, the rendered text and some preference keys.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static simulator.SimulatedAccessory.PAC;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import simulator.SimulatedAccessory;
import simulator.Start;

/** The PAC-2800BT jobs and the rules they rest on. */
public class PacJobsTest extends AppTest {

    /** Opens the picker of the row showing rowText, scrolls to choice and taps done. */
    private String pick(String rowText, String choice) throws InterruptedException {
        // Matching ignores case, and if a choice appears more than once the last match is used; a
        // choice that is not offered fails the assertion.
        tap(rowText);
        String[] shown = picker().getDisplayedValues();
        int index = -1;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].equalsIgnoreCase(choice)) index = i;
        }
        assertTrue(choice + " not offered", index >= 0);
        turnPicker(index);
        return tap("done");
    }

    /** Types text into the entry of the row labelled label and presses the keyboard's done. */
    private String enter(String label, String text) throws InterruptedException {
        TextView labelView = shown(activity.getWindow().getDecorView(), label);
        if (labelView == null) throw new AssertionError("no entry " + label + " on\n" + Start.screen(activity));
        // The input is looked up inside the label's parent view, so each label and its input must
        // share one row.
        EditText input = ((View) labelView.getParent()).findViewById(R.id.input);
        input.setText(text);
        // Firing IME_ACTION_DONE runs the row's done handling as the keyboard would, which is what
        // sends the value.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return Start.settle(activity);
    }

    private String back() throws InterruptedException {
        // The screen's own back button is clicked here instead of onBackPressed.
        top().getView().findViewById(R.id.back).performClick();
        return Start.settle(activity);
    }

    private String reg(String reg) {
        return SimulatedAccessory.register(PAC, reg);
    }

    /** The step bar of the custom calibration (8 per step). */
    private int progress() {
        // The tests below expect 16 after each calibration point, for example 64 after the fourth.
        return ((ProgressBar) top().getView().findViewById(R.id.progressBar)).getProgress();
    }

    private boolean inOrder(List<String> sent, String... texts) {
        int from = 0;
        for (String text : texts) {
            // Each search starts just after the previous match: for sent [A, B, C] and texts A, C,
            // A is found at 0 so from becomes 1, then C is found at 1 in [B, C] so from becomes 3.
            from = sent.subList(from, sent.size()).indexOf(text) + from + 1;
            if (from == 0) return false;
        }
        return true;
    }

    /** Sender setup, also after help and back at once: the sender picker sets SPS and swaps the rows; BIM/Aux input mode; custom opens Begin Cal. */
    @Test
    public void senderSetupSwapsRowsBySender() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        tap("setup");
        String screen = openAndReturnFromHelp("Sender");
        // With the default sender the DD1 row shows, without the Input Mode or Begin Cal rows,
        // after reading RPS, RPB and RPTF in that order.
        assertTrue(screen, screen.contains("DD1") && !screen.contains("Input Mode") && !screen.contains("Begin Cal"));
        assertTrue(received().toString(), inOrder(received(), "RPS", "RPB", "RPTF"));

        screen = pick("DD1", "BIM/Aux I/O");
        assertEquals("9", reg("PS"));
        // Choosing BIM/Aux I/O stores PS 9 and then reads RPB again, so the new Input Mode row
        // shows the accessory's value.
        assertTrue(received().toString(), inOrder(received(), "SPS9", "RPB"));
        assertTrue(screen, screen.contains("Input Mode") && screen.contains("PAC")
                && screen.contains("Connect to BIM-01-X Only!") && !screen.contains("Begin Cal"));

        screen = pick("PAC", "Slave-1");
        assertEquals("S", reg("PB"));
        assertTrue(screen, screen.contains("VHX, VFD3 (SE47 or Higher)") && screen.contains("VFD3X (SE56 or Higher), HDX/RTX")
                && !screen.contains("Connect to BIM-01-X Only!"));

        // The sender row now reads "BIM/AUX I/O" in capitals, so that text is tapped; Custom is
        // sender 14, which is also stored as pacSenderType.
        screen = pick("BIM/AUX I/O", "Custom");
        assertEquals("14", reg("PS"));
        assertTrue(screen, screen.contains("Custom Calibration") && screen.contains("Begin Cal") && !screen.contains("Input Mode"));
        assertEquals(14, activity.getPreferences(Context.MODE_PRIVATE).getInt("pacSenderType", 0));

        tap("Begin Cal");
        assertEquals("PAC CUSTOM CAL", top().getScreenTitle());
    }

    /** Custom calibration through Done, in Fahrenheit as the temperature screen stored it; a reading under 100 F is refused. */
    @Test
    public void customCalibrationThroughDone() throws Exception {
        SimulatedAccessory.set(PAC, "PS", "14");
        connect(SimulatedAccessory.PAC_NAME);
        // Opening Temp once stores the Fahrenheit unit that the calibration screens then use.
        tap("setup", "Temp");
        back();
        String screen = tap("Sender", "Begin Cal");
        // Begin Cal sends SPTRL, setting the simulator's PTR register to L.
        assertTrue(received().contains("SPTRL"));
        assertEquals("L", reg("PTR"));
        assertTrue(screen, screen.contains("lowest temperature tick") && screen.contains("Note: Turning the pot"));

        screen = tap("Next");
        assertTrue(screen, screen.contains("Fahrenheit") && screen.contains("Enter the current temp reading"));
        // 95 is under the 100 F minimum; pressing Next with it shows the same refusal, progress
        // stays 16, and nothing is sent for the point.
        screen = enter("Fahrenheit", "95");
        assertTrue(screen, screen.contains("You must enter a value of at least 100 degrees Fahrenheit."));
        tap("OK");
        screen = tap("Next");
        assertTrue(screen, screen.contains("You must enter a value of at least 100 degrees Fahrenheit."));
        tap("OK");
        assertEquals(16, progress());
        assertFalse(received().toString(), received().toString().contains("SPC195"));

        String[] readings = {"150", "180", "210", "240"};
        // Points 1 to 4 each store their reading in PC1..PC4 and add 16 to progress; the loop
        // stops after point 4 so the last screen offers Done.
        for (int point = 1; point <= 4; point++) {
            enter("Fahrenheit", readings[point - 1]);
            assertEquals(readings[point - 1], reg("PC" + point));
            assertEquals(16 * point, progress());
            if (point == 4) break;
            screen = tap("Next");
            // After the second point, the first Next shows the instruction for the third tick and
            // the second Next moves on to the entry.
            if (point == 2) {
                assertTrue(screen, screen.contains("3rd tick mark") && screen.contains("Once completed please press 'next'."));
            }
            tap("Next");
        }
        screen = Start.screen(activity);
        assertTrue(screen, screen.contains("Otherwise press 'Done'."));
        // The log is cleared so inOrder sees only what Done sends.
        SimulatedAccessory.received().clear();
        screen = tap("Done");
        // Done sends SPC50 and then SPTRF, and never SPC10, the message that leaving early sends.
        assertTrue(received().toString(), inOrder(received(), "SPC50", "SPTRF"));
        assertFalse(received().toString(), received().contains("SPC10"));
        assertEquals("PAC Sender Setup", top().getScreenTitle());
        assertFalse(screen, screen.contains("Exited"));
        assertEquals("240", reg("PC4"));
        assertEquals("4", reg("PCP"));
        assertEquals("F", reg("PTR"));
    }

    /** Custom calibration left early: the points are cleared (SPC10, then SPTRF) and the user is told; Celsius is converted. */
    @Test
    public void customCalibrationLeftEarly() throws Exception {
        SimulatedAccessory.set(PAC, "PS", "14");
        connect(SimulatedAccessory.PAC_NAME);
        tap("setup", "Sender", "Begin Cal", "Next");
        String screen = enter("Celsius", "30");
        // The Celsius minimum is 37, and 30 is refused.
        assertTrue(screen, screen.contains("You must enter a value of at least 37 degrees Celsius."));
        tap("OK");
        enter("Celsius", "66");
        // 66 C is stored in Fahrenheit: 66 × 1.8 + 32 = 150.8, so PC1 becomes 151.
        assertEquals("151", reg("PC1"));
        tap("Next", "Previous");
        // Next and then Previous return to the entry step without changing the progress.
        assertEquals(16, progress());
        SimulatedAccessory.received().clear();
        screen = back();
        // Leaving before Done sends SPC10 and then SPTRF, after which PC1 reads 0 and PCP reads E.
        assertTrue(received().toString(), inOrder(received(), "SPC10", "SPTRF"));
        assertTrue(screen, screen.contains("Exited Custom Sender Calibration before completion. All calibration points cleared."));
        assertEquals("PAC Sender Setup", top().getScreenTitle());
        assertEquals("0", reg("PC1"));
        assertEquals("E", reg("PCP"));
        assertEquals("F", reg("PTR"));
    }

    /** Fan setup with the BIM/Aux sender: shut-off on and its speed, fan mode, test switch, key-off delay. */
    @Test
    public void fanSetupWithHighSpeedShutOff() throws Exception {
        SimulatedAccessory.set(PAC, "PS", "9");
        connect(SimulatedAccessory.PAC_NAME);
        String screen = tap("setup", "Fan");
        // Fan setup reads RPU, RPM, RPO, RPD and RPTF in that order; with sender 9 the High Speed
        // Shut-off row appears, OFF by default.
        assertTrue(received().toString(), inOrder(received(), "RPU", "RPM", "RPO", "RPD", "RPTF"));
        assertTrue(screen, screen.contains("High Speed Shut-off") && screen.contains("OFF") && screen.contains("30 sec")
                && screen.contains("  High\n"));

        screen = tap("On");
        assertTrue(received().contains("SPO50"));
        // Turning shut-off on sends SPO50, and the screen shows it as 31.0 MPH while the unit is
        // Fahrenheit.
        assertTrue(screen, screen.contains("31.0 MPH"));
        screen = pick("31.0 MPH", "34.1");
        // Choosing 34.1 MPH sends SPO55.0 and leaves 55 in the PO register.
        assertTrue(received().contains("SPO55.0"));
        assertEquals("55", reg("PO"));
        assertTrue(screen, screen.contains("34.1 MPH"));

        screen = tap("Single");
        assertEquals("1", reg("PM"));
        // Single fan mode stores PM 1 and removes the High row.
        assertFalse(screen, screen.contains("High\n"));
        tap("Low");
        assertEquals("L", reg("PTF"));

        screen = pick("30 sec", "60 sec");
        // The 60 sec choice is stored as PD 4 and shown in capitals as "60 SEC".
        assertEquals("4", reg("PD"));
        assertTrue(screen, screen.contains("60 SEC"));
    }

    /** Temperature setup in Fahrenheit and Celsius (always sent in Fahrenheit), also after help and back at once, and once out of the shown range. */
    @Test
    public void temperatureSetupInFahrenheitAndCelsius() throws Exception {
        connect(SimulatedAccessory.PAC_NAME);
        tap("setup");
        String screen = openAndReturnFromHelp("Temp");
        // The defaults show each range next to its value: Low On 205 gives Low Off (175 - 203) and
        // High On (207 - 250).
        assertTrue(screen, screen.contains("Low (On) Temp\n  (150 - 250)\n  205\n  Low (Off) Temp\n  (175 - 203)\n  200\n"
                + "  High (On) Temp\n  (207 - 250)\n  207\n  High (Off) Temp\n  (200 - 205)\n  202"));

        screen = enter("(150 - 250)", "210");
        assertEquals("210", reg("PLN"));
        // With Low On at 210 the other ranges move: Low Off (180 - 208) and High On (212 - 250),
        // the same minus 30 to minus 2 and plus 2 to 250 offsets as for 205.
        assertTrue(screen, screen.contains("(180 - 208)") && screen.contains("(212 - 250)"));

        screen = tap("C");
        assertEquals("C", reg("PU"));
        // In Celsius the values are converted for display: 210 shows as 99 and 200 as 93, and the
        // choice is stored as pacIsCelsius.
        assertTrue(screen, screen.contains("(66 - 121)\n  99\n") && screen.contains("(82 - 98)\n  93\n")
                && screen.contains("(100 - 121)\n  97\n") && screen.contains("(93 - 96)\n  94\n"));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("pacIsCelsius", false));

        enter("(93 - 96)", "95");
        assertEquals("203", reg("PHF"));
        // 95 C is sent in Fahrenheit: 95 × 1.8 + 32 = 203.
        assertTrue(received().contains("SPHF203"));

        // Out of the shown range: the code has no prompt for it, the value goes out as typed.
        screen = enter("(82 - 98)", "120");
        // 120 C converts to 248 F, far outside the shown range, and is stored as is.
        assertEquals("248", reg("PLF"));
        assertTrue(screen, screen.contains("(82 - 98)\n  120\n"));
    }

    /** Factory reset: Cancel sends nothing; Ok sends SPFRESET, shows progress until VPF OK, then goes back. */
    @Test
    public void factoryResetAfterConfirm() throws Exception {
        // PS and PLN are preset away from their factory values so the reset visibly returns them
        // to 2 and 205.
        SimulatedAccessory.set(PAC, "PS", "9");
        SimulatedAccessory.set(PAC, "PLN", "210");
        connect(SimulatedAccessory.PAC_NAME);
        String screen = tap("setup", "Factory Reset", "Factory Reset");
        assertTrue(screen, screen.contains("Do you really want to return to factory settings?"));
        tap("Cancel");
        assertFalse(received().contains("SPFRESET"));
        assertEquals("PAC Factory Reset", top().getScreenTitle());

        tap("Factory Reset", "Ok");
        assertTrue(received().contains("SPFRESET"));
        Dialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (shown(dialog.getWindow().getDecorView(), "Resetting") != null) progress = dialog;
        }
        // The Resetting dialog is found among all dialogs shown so far and must already be
        // dismissed once the reset finishes.
        assertTrue("no Resetting progress", progress != null && !progress.isShowing());
        assertEquals("setup menu", top().getScreenTitle());
        assertEquals("2", reg("PS"));
        assertEquals("205", reg("PLN"));
    }

    /** Rules of the fan screen: the shut-off switch off sends SPO255 and greys the speed; KPH in Celsius; the rows follow the sender. */
    @Test
    public void fanShutOffAndSenderRules() throws Exception {
        SimulatedAccessory.set(PAC, "PS", "9");
        SimulatedAccessory.set(PAC, "PU", "C");
        SimulatedAccessory.set(PAC, "PO", "80");
        connect(SimulatedAccessory.PAC_NAME);
        String screen = tap("setup", "Fan");
        assertTrue(screen, screen.contains("80.0 KPH"));
        // While shut-off is on, the speed row is enabled; in Celsius the same PO of 80 shows as
        // 80.0 KPH.
        assertTrue(shown(top().getView(), "80.0 KPH").isEnabled());

        screen = tap("Off");
        assertTrue(received().contains("SPO255"));
        assertEquals("255", reg("PO"));
        assertTrue(screen, screen.contains("Off Speed\n  OFF\n"));
        // Off sends SPO255, shows OFF and greys out the speed row.
        assertFalse(shown(top().getView(), "OFF").isEnabled());

        back();
        tap("Sender");
        // Going back to the DD1 sender (PS 2) removes both shut-off rows from the fan screen.
        pick("BIM/Aux I/O", "DD1");
        assertEquals("2", reg("PS"));
        back();
        screen = tap("Fan");
        assertFalse(screen, screen.contains("High Speed Shut-off") || screen.contains("Off Speed"));
        assertTrue(screen, screen.contains("Delay Time") && screen.contains("  High\n"));
    }

    /** Rules of the temperature ranges: single fan mode with the 148 floor; dual mode after a fan mode change and with none stored; a long paste. */
    @Test
    public void temperatureRangeRules() throws Exception {
        SimulatedAccessory.set(PAC, "PM", "1");
        SimulatedAccessory.set(PAC, "PHN", "240");
        connect(SimulatedAccessory.PAC_NAME);
        String screen = tap("setup", "Temp");
        // Single fan mode drops the Low and High prefixes and shows only one pair of rows.
        assertTrue(screen, screen.contains("(On) Temp\n  (150 - 250)\n  205\n  (Off) Temp\n  (175 - 203)\n  200\n")
                && !screen.contains("High (On) Temp") && !screen.contains("Low (On) Temp"));
        screen = enter("(150 - 250)", "175");
        assertEquals("175", reg("PLN"));
        // Low On 175 gives 145 as the low end by the minus-30 offset, but the range stops at the
        // 148 floor.
        assertTrue(screen, screen.contains("(Off) Temp\n  (148 - 173)\n"));

        back();
        tap("Fan", "Two");
        // Two fans sets PM 2, so Temp lists the dual rows again.
        assertEquals("2", reg("PM"));
        back();
        screen = tap("Temp");
        // High On (177 - 250) follows Low On 175 plus 2; High Off (210 - 238) follows High On 240
        // minus 30 to minus 2.
        assertTrue(screen, screen.contains("Low (Off) Temp\n  (148 - 173)\n  200\n")
                && screen.contains("High (On) Temp\n  (177 - 250)\n  240\n")
                && screen.contains("High (Off) Temp\n  (210 - 238)\n  202"));

        // A pasted reading of seven characters (the filter's length branch) is taken as typed.
        screen = enter("(148 - 173)", "0000190");
        assertEquals("190", reg("PLF"));
        assertTrue(screen, screen.contains("(148 - 173)\n  190\n"));

        // No fan mode stored lists the dual entries, and the unit converts the high ones too.
        back();
        // With pacFanMode removed from the preferences, Temp still lists the dual rows, and in
        // Celsius the high range ends are converted with toC as well.
        activity.getPreferences(Context.MODE_PRIVATE).edit().remove("pacFanMode").commit();
        screen = tap("Temp", "C");
        assertTrue(screen, screen.contains("High (On) Temp\n  (" + activity.toC(177) + " - " + activity.toC(250) + ")\n  "
                + activity.toC(240) + "\n") && screen.contains("\n  " + activity.toC(202)));
    }
}
