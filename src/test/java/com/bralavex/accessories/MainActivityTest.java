package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;

import com.bralavex.accessories.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithoutSavedDeviceOpensSelectDevice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseFragment top = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("select device", top.getScreenTitle());
    }
}
