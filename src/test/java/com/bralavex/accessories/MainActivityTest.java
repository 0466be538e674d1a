package com.bralavex.accessories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import simulator.SimulatedAccessory;

public class MainActivityTest extends AppTest {

    @Test
    public void startWithoutSavedDeviceOpensSelectDevice() throws Exception {
        String screen = start();
        assertEquals("select device", top().getScreenTitle());
        assertTrue(screen, screen.contains("DDXE0001 (ECD)"));
        assertTrue(screen, screen.contains("DDXS0002 (SGI)"));
        assertTrue(screen, screen.contains("DDXP0003 (PAC)"));
    }

    @Test
    public void connectShowsMainMenuWithModel() throws Exception {
        String screen = connect(SimulatedAccessory.ECD_NAME);
        assertEquals("main menu", top().getScreenTitle());
        assertTrue(screen, screen.contains("ECD-200BT"));
        assertTrue(screen, screen.contains("setup"));
    }
}
