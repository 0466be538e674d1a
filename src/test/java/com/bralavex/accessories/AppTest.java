package com.bralavex.accessories;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import simulator.SimulatedAccessory;
import simulator.Start;

/**
 * Runs the app as the start command does: the simulated accessories paired, MainActivity under
 * Robolectric, the screen read and tapped through the host's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void pairAccessories() {
        SimulatedAccessory.pairAll();
        SimulatedAccessory.reset();
        Dakota.getInstance().commLog.clear();
    }

    @After
    public void closeLink() throws InterruptedException {
        BluetoothClassicManager.getInstance().disconnect();
        // Lets the last SendThread drain and end before the next test.
        Thread.sleep(300);
    }

    /** Starts the app with the location permission granted, and returns the screen. */
    protected String start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return Start.settle(activity);
    }

    /** Starts the app, connects to the accessory of that name, and forgets what it was sent. */
    protected String connect(String deviceName) throws InterruptedException {
        start();
        tap(deviceName);
        SimulatedAccessory.received().clear();
        return Start.settle(activity);
    }

    /** Taps each text in turn and returns the screen after the last. */
    protected String tap(String... texts) throws InterruptedException {
        for (String text : texts) {
            if (!Start.tap(activity, text)) {
                throw new AssertionError("cannot tap " + text + " on\n" + Start.screen(activity));
            }
            Start.settle(activity);
        }
        return Start.screen(activity);
    }

    /**
     * Opens the entry showing that text, then goes to help and back before the screen's 60 ms
     * request chain has run on, so the screen is stopped and started again with the chain pending.
     */
    protected String openAndReturnFromHelp(String text) throws InterruptedException {
        Start.tap(activity, text);
        shadowOf(Looper.getMainLooper()).idle();
        top().getView().findViewById(R.id.help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.pop();
        return Start.settle(activity);
    }

    protected BaseFragment top() {
        return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The messages the accessory received since the last clear. */
    protected List<String> received() {
        synchronized (SimulatedAccessory.received()) {
            return new ArrayList<>(SimulatedAccessory.received());
        }
    }

    /** The wheel of the shown picker dialog. */
    protected NumberPicker picker() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.getView().findViewById(R.id.picker);
    }

    /** Turns the shown picker dialog's wheel to that position, as a swipe does. */
    protected void turnPicker(int position) {
        ReflectionHelpers.callInstanceMethod(picker(), "setValueInternal",
                ClassParameter.from(int.class, position), ClassParameter.from(boolean.class, true));
    }

    /** The view under root showing exactly that text, or null. */
    protected static TextView shown(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
