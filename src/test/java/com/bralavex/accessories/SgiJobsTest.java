/*
 * Drives the app's speed and tach setup screens, factory reset and picker dialogs under
 * Robolectric against the simulated accessory, and checks both the drawn screen and the request
 * texts the accessory logged. The helpers go, pick, type and press each act on visible text and
 * then wait in quiet() until the screen and the accessory log stop changing. sent() reads and then
 * empties the shared log, so each call covers only the requests made after the previous call. regs
 * reads the accessory's register table to show that a value was stored, not just sent. bind wires
 * up one config row outside any screen so that row rules can be checked on their own.
 */
package com.bralavex.accessories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.FloatInputConfig;
import com.bralavex.accessories.config.FloatInputDecIncConfig;
import com.bralavex.accessories.config.FloatPickerConfig;
import com.bralavex.accessories.config.InputConfig;
import com.bralavex.accessories.config.IntInputConfig;
import com.bralavex.accessories.config.ProgressBarConfig;
import com.bralavex.accessories.config.SliderConfig;
import com.bralavex.accessories.config.SliderMaxConfig;
import com.bralavex.accessories.config.StringPickerDecIncConfig;
import com.bralavex.accessories.dialogs.FloatPickerDialogFragment;
import com.bralavex.accessories.dialogs.IntPickerDialogFragment;
import com.bralavex.accessories.dialogs.StringPickerDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.arnaudguyon.smartfontslib.FontEditText;
import simulator.SimulatedAccessory;
import simulator.Start;

/** The SGI-100BT jobs (speed, tach, factory reset, location permission) and the picker and row rules. */
public class SgiJobsTest extends AppTest {

    @Test
    public void speedSetupSendsEachSettingAndRunsTheTestOutput() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        go("setup", "Speed");
        // Only the tail is compared, so requests logged before the setup screen opened do not
        // affect the check.
        assertTrue(String.join(",", sent()).endsWith("RSY,RSP,RSSO,RSCS,RSOS"));
        go("High", "Off");
        pick("High/High", 2);
        // Each pick sends "S", a register name and the value. The accessory stores the text after
        // the longest register name that starts it, so "SSSOLH" is stored under SSO as "LH", and
        // regs reads that back.
        assertEquals(Arrays.asList("SSYH", "SSPF", "SSSOLH"), sent());
        assertEquals("H,F,LH", regs("SY", "SP", "SSO"));
        // A 7-character entry: sent in thousandths, the echo differs, so the message shows.
        type("1.23456");
        assertShows("1.234", "Automatic Resolution Adjustment", "LOW/HIGH");
        press("+");
        // The typed 1.23456 goes out as 1234 thousandths, and "+" then moves it to 1242 (plus 8).
        assertEquals(Arrays.asList("SSCS1234", "SSCS1242"), sent());
        assertShows("1.242");
        assertFalse(screen().contains("Automatic Resolution Adjustment"));
        // Below the range: sent as typed, then "-" is raised to the 0.250 floor.
        type("0.1");
        press("-");
        // 0.1 goes out as 100, below the floor; "-" then sends 250, which regs confirms is stored.
        assertEquals(Arrays.asList("SSCS100", "SSCS250"), sent());
        assertShows("0.25");
        assertEquals("250", regs("SCS"));
        go("mph");
        Start.gps(10);
        quiet();
        assertShows("Current gps speed: 22 mph");
        scrollDown();
        pick("67 hz", 3);
        go("Test");
        assertShows("Testing 533Hz");
        // Moving the main looper clock on by 10 seconds lets the timed output test finish, after
        // which the app reads RSOS back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        quiet();
        assertFalse(screen().contains("Testing"));
        assertEquals(Arrays.asList("SSOS533", "RSOS"), sent());
    }

    @Test
    public void tachSetupForGasAndEachDieselCalibrationType() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        go("setup", "Tach");
        assertTrue(sent().containsAll(Arrays.asList("RSTI", "RSCG", "RSCF", "RSV", "RSTO", "RSTH", "RSD", "RSCD")));
        assertShows("(0.625-1.60)", "1.0");
        pick("8 ", 5);
        go("High");
        type("1.2345");
        assertShows("6", "1.234", "Automatic Resolution Adjustment");
        pick("8", 3);
        go("12-24V", "Test");
        assertShows("Testing 67Hz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        quiet();
        assertFalse(screen().contains("Testing"));
        // SSCG06 shows the cylinder value padded to two digits.
        assertEquals(Arrays.asList("SSCG06", "RSCF", "SSVH", "SSCF1234", "SSTO4", "SSTH24", "SSOT67", "RSOT"), sent());

        go("Diesel");
        assertShows("Flywheel", "(32-254)", "32");
        press("-");
        pick("Flywheel", 0);
        assertShows("ALTERNATOR", "(0.250-4.00)", "1.0");
        // Under the 0.250 floor: sent as typed, then "-" is raised to 250.
        type("0.2");
        press("-");
        assertShows("0.25");
        pick("ALTERNATOR", 2);
        assertShows("TIMING GEAR", "(1-64)", "1");
        press("+");
        pick("4", 1);
        go("Test");
        assertShows("Testing 100Hz", "6");
        List<String> sent = sent();
        // removeAll drops every copy of these reads, so only the set requests are compared, in
        // order.
        sent.removeAll(Arrays.asList("RSD", "RSCD", "RSTO", "RSTH"));
        // As on the speed screen, 0.2 goes out as SSCDA200, then "-" raises it to SSCDA250; "-"
        // from 32 gave SSCDF31.
        assertEquals(Arrays.asList("SSTID", "SSCDF31", "SSDA", "SSCDA200", "SSCDA250", "SSDT", "SSCDT2",
                "SSTO6", "SSOT100"), sent);
        assertEquals("D,250,T,2,31,6", regs("STI", "SCDA", "SD", "SCDT", "SCDF", "STO"));

        // Two fuel type replies at once: the second one's requests replace the first one's.
        activity.recvMessage("VSTID");
        activity.recvMessage("VSTIG");
        quiet();
        assertEquals(Arrays.asList("RSCG", "RSV", "RSCF", "RSTO", "RSTH"), sent());
    }

    @Test
    public void factoryResetRestoresSpeedThenTachDefaults() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        // Non-default values make the reset visible: the speed reset restores SY, SP, SSO and SCS
        // only, so SCS returns to 1000 while STI stays D until the tach reset.
        SimulatedAccessory.set(SimulatedAccessory.SGI, "SCS", "1500");
        SimulatedAccessory.set(SimulatedAccessory.SGI, "STI", "D");
        go("setup", "Factory Reset", "Speed Reset");
        assertShows("Do you really want to return to factory speed settings?");
        go("Cancel");
        // Cancel sends no reset. The only request is the UM read, and the accessory refuses every
        // write while UM is R.
        assertEquals(Arrays.asList("RUM"), sent());
        go("Speed Reset");
        Start.tap(activity, "Ok");
        idle();
        assertShows("Resetting");
        quiet();
        assertFalse(screen().contains("Resetting"));
        assertEquals("1000,D", regs("SCS", "STI"));
        go("Tach Reset");
        Start.tap(activity, "Ok");
        idle();
        assertShows("Resetting");
        quiet();
        assertFalse(screen().contains("Resetting"));
        // The tach reset restores STI, SCG, SCF, SV, SD, SCDA, SCDF, SCDT, STO and STH.
        assertEquals("G", regs("STI"));
        assertEquals(Arrays.asList("SSFSRESET", "SSFTRESET"), sent());
    }

    @Test
    public void speedScreenFollowsGpsOnlyWithLocationPermission() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        go("setup", "Speed");
        Start.gps(10);
        quiet();
        // The same GPS fix shows in kph here; the speed test showed mph only after tapping mph.
        assertShows("Current gps speed: 36 kph");
        activity.findViewById(R.id.back).performClick();
        quiet();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        go("Speed");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertTrue(activity.requestingPermission);
        // With the permission denied, tapping Speed requests it with code 1 and stays on the setup
        // menu.
        assertEquals("setup menu", top().getScreenTitle());
    }

    @Test
    public void pickerDialogsListScaledValuesAndHandBackThePick() throws Exception {
        start();
        final List<String> picked = new ArrayList<>();
        // The values 2 to 10 in steps of 2 are shown times 0.5 as 1 to 5. The initial 6 is index
        // 2, and index 3 hands back 2 + 3 × 2 = 8, unscaled.
        show(new IntPickerDialogFragment("cyl", 2, 10, 2, 6, 0.5f, new IntPickerDialogFragment.IntPickerDialogListener() {
            @Override public void onPicked(int index, int value) { picked.add(index + "=" + value); }
            @Override public void onCancelled() { picked.add("cancelled"); }
        }));
        assertShows("CYL");
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5"}, picker().getDisplayedValues());
        assertEquals(2, picker().getValue());
        choose(3);
        FloatPickerDialogFragment.DialogListener floatListener = new FloatPickerDialogFragment.DialogListener() {
            @Override public void onPicked(int index, float value) { picked.add(index + "=" + value); }
            @Override public void onCancelled() { picked.add("cancelled"); }
        };
        // The values 0 to 1 in steps of 0.1 are shown doubled; the initial 0.7 is index 7, and
        // index 10 hands back 1.0.
        show(new FloatPickerDialogFragment("volts", 0f, 1f, 0.1f, 0.7f, 2f, floatListener));
        assertArrayEquals(new String[] {"0.0", "0.2", "0.4", "0.6", "0.8", "1.0", "1.2", "1.4", "1.6", "1.8", "2.0"},
                picker().getDisplayedValues());
        assertEquals(7, picker().getValue());
        choose(10);
        // With steps of 0.25, index 1 hands back 0.25.
        show(new FloatPickerDialogFragment("quarters", 0f, 1f, 0.25f, 0f, 1f, floatListener));
        choose(1);
        StringPickerDialogFragment.DialogListener listener = new StringPickerDialogFragment.DialogListener() {
            @Override public void onPicked(int index, String value) { picked.add(index + "=" + value); }
            @Override public void onCancelled() { picked.add("cancelled"); }
        };
        // The entries are shown in upper case, and the pick comes back in that case too
        // ("1=MANUAL").
        show(new StringPickerDialogFragment("mode", new String[] {"Auto", "Manual"}, 1, listener));
        assertArrayEquals(new String[] {"AUTO", "MANUAL"}, picker().getDisplayedValues());
        Start.tap(activity, "done");
        show(new StringPickerDialogFragment("mode", new String[] {"Auto", "Manual"}, 0, listener));
        // Cancel reaches onCancelled and not onPicked.
        Start.tap(activity, "cancel");
        assertEquals(Arrays.asList("3=8", "10=1.0", "1=0.25", "1=MANUAL", "cancelled"), picked);
    }

    @Test
    public void sliderAndPickerSendsArePaddedToTheirMaximumWidth() throws Exception {
        connect(SimulatedAccessory.SGI_NAME);
        SeekBar slider = find(bind(new SliderConfig("slider", "level", 0, 255, 100, "SOT")), SeekBar.class);
        // Progress 7 goes out as SSOT007, padded to the three digits of 255.
        slider.setProgress(7);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        final List<Integer> changed = new ArrayList<>();
        View max = bind(new SliderMaxConfig("sliderMax", "count", 1, 16, 255, 8, "SCG",
                (config, value) -> changed.add(value), null));
        slider = find(max, SeekBar.class);
        // Progress 4 over a minimum of 1 gives 5, sent as SSCG05. The first checkbox click sends
        // 255 and the second sends 16, and the listener gets each of these values.
        slider.setProgress(4);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        find(max, CheckBox.class).performClick();
        find(max, CheckBox.class).performClick();
        String[] counts = {"4", "6", "8"};
        bind(new StringPickerDecIncConfig("decInc", "cyl", counts, counts, 2, "STO", null, null))
                .findViewById(R.id.valueButton).performClick();
        idle();
        // Index 1 of {"4", "6", "8"} sends SSTO6.
        choose(1);
        bind(new FloatPickerConfig("float", "off speed", 50, 120, 5, 60, "kph", 1, "SOS"))
                .findViewById(R.id.valueButton).performClick();
        idle();
        // 50 to 120 in steps of 5 puts the initial 60 at index 2; index 1 is 55, sent as SSOS055
        // to match the three digits of 120.
        assertEquals(2, picker().getValue());
        choose(1);
        quiet();
        assertEquals(Arrays.asList("SSOT007", "SSCG05", "SSCG255", "SSCG16", "SSTO6", "SSOS055"), sent());
        assertEquals(Arrays.asList(5, 255, 16), changed);
    }

    @Test
    public void rowsWithoutAFilterClearTheirFiltersAndTheBarSpansItsRange() throws Exception {
        start();
        for (BaseConfig row : new BaseConfig[] {new InputConfig("text", "name", "Truck"), new IntInputConfig("int", "count", 7),
                new FloatInputConfig("float", "volts", 1.5f), new FloatInputDecIncConfig("decInc", "cal", 0.5f)}) {
            // Text, int and float entry rows all leave the edit box with no input filters.
            assertEquals(0, find(bind(row), FontEditText.class).getFilters().length);
        }
        ProgressBar bar = find(bind(new ProgressBarConfig("bar", "", 0, 255, 51)), ProgressBar.class);
        assertEquals(255, bar.getMax());
        assertEquals(51, bar.getProgress());
    }

    // ---- helpers

    private static String regs(String... registers) {
        // A register that is missing joins as "null".
        List<String> values = new ArrayList<>();
        for (String register : registers) {
            values.add(SimulatedAccessory.register(SimulatedAccessory.SGI, register));
        }
        return String.join(",", values);
    }

    /** What the accessory received since the last call. */
    private List<String> sent() {
        List<String> sent = received();
        // The accessory's log is cleared only after it has been read.
        SimulatedAccessory.received().clear();
        return sent;
    }

    private String screen() {
        return Start.screen(activity);
    }

    private void assertShows(String... texts) {
        // Whole trimmed lines are matched, not substrings, so "1.234" fails if the line reads
        // "1.2345".
        String screen = screen();
        List<String> lines = new ArrayList<>();
        for (String line : screen.split("\n")) {
            lines.add(line.trim());
        }
        for (String text : texts) {
            assertTrue(text + " not on\n" + screen, lines.contains(text));
        }
    }

    /** Runs the main looper until neither the screen nor the accessory's log changes for 600 ms. */
    private void quiet() throws InterruptedException {
        // The state is the screen text plus the log size. The loop gives up after 8 seconds of
        // real time without failing.
        long start = System.currentTimeMillis();
        long quietSince = start;
        String state = screen() + received().size();
        while (System.currentTimeMillis() - start < 8000) {
            // The real sleep gives the accessory thread time to reply; idleFor then runs the main
            // looper's callbacks due in the next 50 ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = screen() + received().size();
            if (!now.equals(state)) {
                state = now;
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - quietSince >= 600) {
                return;
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void go(String... texts) throws InterruptedException {
        for (String text : texts) {
            // A failed tap fails the test and prints the current screen.
            assertTrue("cannot tap " + text + " on\n" + screen(), Start.tap(activity, text));
            quiet();
        }
    }

    /** Opens the picker shown as that text and picks the entry at index. */
    private void pick(String shown, int index) throws InterruptedException {
        go(shown);
        choose(index);
        quiet();
    }

    /** Turns the open picker to index, then taps done. */
    private void choose(int index) {
        // idle() runs only the callbacks already due, so callers that expect accessory traffic
        // follow with quiet().
        turnPicker(index);
        Start.tap(activity, "done");
        idle();
    }

    private void show(DialogFragment dialog) {
        MainActivity.instance.showDialog(dialog);
        idle();
    }

    /** Types into the screen's entry box and presses done on the keyboard. */
    private void type(String text) throws InterruptedException {
        // Picks the first entry box found in depth-first order, so a screen with several boxes
        // always gets the first one.
        FontEditText edit = find(activity.getWindow().getDecorView(), FontEditText.class);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        quiet();
    }

    /** Taps the image button described as "-" or "+". */
    private void press(String description) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first view whose content description matches; it fails with
        // IndexOutOfBoundsException if none matches.
        found.get(0).performClick();
        quiet();
    }

    private void scrollDown() throws InterruptedException {
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        // Selecting the last row brings the rows at the bottom of the list into view.
        list.setSelection(list.getCount() - 1);
        quiet();
    }

    /** A config row as a setup screen binds it. */
    private View bind(BaseConfig config) {
        FrameLayout parent = new FrameLayout(activity);
        View view = config.inflate(parent);
        config.bindView(view);
        config.setHandler(new Handler(Looper.getMainLooper()));
        config.setContext(activity);
        // update() runs last, after the handler and context are set.
        config.update();
        return view;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first view of the type, or null when there is none,
        // which callers dereference directly.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
