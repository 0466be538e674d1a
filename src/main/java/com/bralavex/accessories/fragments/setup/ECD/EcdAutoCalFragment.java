/*
 * Runs a calibration by driving a marked distance, using one button that toggles. The first tap
 * sends SECAN, changes the instruction, relabels the button "done" and starts a timer that sends
 * RECA every second; the second tap sends SECAF, cancels the timer and pops the screen. VECA
 * messages fill the ppm line with the reported value times 8, or blank it when the value is "F".
 * setIsKPH() must be called before configItems() for the km wording to appear, and stop() cancels
 * the timer if the screen is left mid-run.
 */
package com.bralavex.accessories.fragments.setup.ECD;

import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;
import com.bralavex.accessories.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ECD autocal fragment
 */

public class EcdAutoCalFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private TextConfig blankLine;
    private TextConfig instruction;
    private ButtonConfig startBtn;
    private TextConfig ppm;
    /**
     * Changes only the km or mile wording; false by default, so the text says mile.
     */
    private boolean isKPH = false;
    /**
     * False until the first tap; the click listener reads it to choose between starting and
     * finishing the run.
     */
    private boolean started;

    @Override
    public String getScreenTitle() {

        return "ECD autocal";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {
        String unit;
        if(isKPH){
            unit = "km";
        }
        else{
            unit = "mile";
        }

        blankLine = new TextConfig("blankLine", "");

        instruction = new TextConfig("instruction", "drive a marked " + unit + " to calibrate your speedometer. press the start button to begin autocal.");

        startBtn = new ButtonConfig("startBtn", "start", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig buttonConfig) {
                if (started) {
                    Dakota.getInstance().sendMessage("SECAF");
                    stopUpdating();
                    pop();
                } else {
                    started = true;
                    if(isKPH) {
                        instruction.setText("press done once you've reached the marked km.");
                    }
                    else{
                        instruction.setText("press done once you've reached the marked mile.");
                    }
                    instruction.update();
                    buttonConfig.setTitle("done");
                    buttonConfig.update();
                    Dakota.getInstance().sendMessage("SECAN");
                    startUpdating();
                }
            }
        });

        ppm = new TextConfig("ppm", "ppm", null, new BaseConfig.MessageListener<TextConfig>() {
            @Override
            public void onMessage(TextConfig config, String code, String value, String message) {
                if (code.equals("VECA")) {
                    if (value.equals("F")) {
                        config.setText("");
                    } else {
                        // The reported value is multiplied by 8 before display, for example "1000"
                        // shows as "8000 ppm".
                        config.setText(Integer.toString(util.parseInt(value)*8) + " ppm");
                    }
                    config.update();
                }
            }
        });

        return new ArrayList<>(Arrays.asList(instruction, blankLine, blankLine, startBtn, blankLine, ppm));
    }

    @Override
    protected void start() {
    }

    @Override
    protected void stop() {
        stopUpdating();
    }

    public void setIsKPH(boolean isKPH){
        this.isKPH = isKPH;
    }

    public boolean getIsKPH(){
        return isKPH;
    }

    private Timer updateTimer;

    private void startUpdating() {
        // java.util.Timer runs the task on its own background thread, named after the screen
        // title; with delay 0 the first RECA goes out at once, then every 1000 ms.
        updateTimer = new Timer(getScreenTitle() + " update timer");
        updateTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        Dakota.getInstance().sendMessage("RECA");
                    }
                }, 0, 1000);
    }

    private void stopUpdating() {
        // The null check lets stop() run when no run was started or after the done tap already
        // cancelled the timer; clearing the field makes a repeat call do nothing.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    @Override
    protected String helpText() {
        return "<b>AUTO CAL</b><br><br>Auto calibrate speed by driving a marked mile. Drive a known mile with a properly installed sensor and the system will calibrate itself. OK to stop or vary vehicle speed; the system is measuring distance traveled only. Do not back up or spin the tires.";
    }
}
