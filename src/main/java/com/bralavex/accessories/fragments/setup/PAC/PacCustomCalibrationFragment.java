/*
 * Walks the user through thirteen steps that calibrate a custom sender against the tick marks on a
 * gauge, sending each reading to the device through Dakota. configItems builds the shared config
 * objects and one fixed list of eleven slots. The Next, Previous and Done listeners change
 * screenStep, call setScreenItems to refill those slots with that step's text, progress and
 * buttons, then call reload. Odd steps 1 to 11 ask for a sensor adjustment; even steps 2 to 12
 * take a reading, which the input's change listener sends as soon as it is valid. start sends
 * "SPTRL" shortly after the screen starts, and both Done and an early back exit finish with
 * "SPTRF".
 */
package com.bralavex.accessories.fragments.setup.PAC;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.config.BaseConfig;
import com.bralavex.accessories.config.ButtonConfig;
import com.bralavex.accessories.config.IntInputConfig;
import com.bralavex.accessories.config.ProgressBarConfig;
import com.bralavex.accessories.config.StringPickerConfig;
import com.bralavex.accessories.config.TextConfig;
import com.bralavex.accessories.fragments.setup.SetupFragment;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on the inherited showPrompt, reload, pop and mainThreadHandler, which are not defined in
 * this class.
 */
public class PacCustomCalibrationFragment extends SetupFragment {

    private final Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());

    private ProgressBarConfig progressBar;
    /**
     * blankLine is a single instance placed in several slots at once; instructionsTxt and noteTxt
     * stay in their slots across steps and only have their text changed.
     */
    private TextConfig instructionsTxt, busHeader, Note, blankLine, calIntInputEntryHeader, Instructions, noteTxt;
    private IntInputConfig calIntInputEntry;
    private ButtonConfig prevBtn, nextBtn, doneBtn;
    private StringPickerConfig tempSenderSelPkr, busInputModePkr;

    /**
     * Always holds exactly eleven entries after configItems runs, because setScreenItems only
     * replaces entries 0 to 10 by index; adding or removing items in configItems would break that
     * indexing or shift the layout.
     */
    private ArrayList<BaseConfig> screenItems;

    /**
     * Read from the pacIsCelsius preference, default true, each time configItems runs; it picks
     * the input label and the minimum named in the error prompts.
     */
    private boolean isCelsius;

    /**
     * Instruction and note pairs for the thirteen steps: odd steps up to 11 ask for the next tick
     * mark, even steps ask for the reading, and step 13 ends the run; an empty note leaves that
     * line blank.
     */
    private final String

    instructionStep1 =      "Use a small screwdriver to adjust the Custom Adjust sensor until you see the needle move on your gauge. Adjust sensor so the needle is pointed at the lowest temperature tick on the gauge.",
    noteStep1 =             "Note: Turning the pot counterclockwise decreases temp. Turning the pot clockwise increases temp reading.",

    instructionStep2 =      "Enter the current temp reading shown on the gauge.",
    noteStep2 =             "",

    instructionStep3 =      "Adjust the Custom Adjust sensor so the needle is pointed at the 2nd tick mark.",
    noteStep3 =             "Once completed please press 'next'.",

    instructionStep4 =      "Enter the current temp reading shown on the gauge.",
    noteStep4 =             "",

    instructionStep5 =      "Adjust the Custom Adjust sensor so the needle is pointed at the 3rd tick mark.",
    noteStep5 =             "Once completed please press 'next'.",

    instructionStep6 =      "Enter the current temp reading shown on the gauge.",
    noteStep6 =             "",

    instructionStep7 =      "Adjust the Custom Adjust sensor so the needle is pointed at the 4th tick mark.",
    noteStep7 =             "Once completed please press 'next'.",

    instructionStep8 =      "Enter the current temp reading shown on the gauge.",
    noteStep8 =             "If there are more than 4 tick marks on your gauge please press next. Otherwise press 'Done'.",

    instructionStep9 =      "Adjust the Custom Adjust sensor so the needle is pointed at the 5th tick mark.",
    noteStep9 =             "Once completed please press 'next'.",

    instructionStep10 =     "Enter the current temp reading shown on the gauge.",
    noteStep10 =            "If there are more than 5 tick marks on your gauge please press next. Otherwise press 'Done'.",

    instructionStep11 =     "Adjust the Custom Adjust sensor so the needle is pointed at the 6th tick mark.",
    noteStep11 =            "Once completed please press 'next'.",

    instructionStep12 =     "Enter the current temp reading shown on the gauge.",
    noteStep12 =            "",

    instructionStep13 =     "This completes the calibration of the custom sensor(s). Press 'Done' to exit.",
    noteStep13 =            "";

    /**
     * currentEnteredValue_F holds the last accepted reading (at least 100) and is reset to 0 on
     * each Next; screenStep stays between 1 and 13 because Previous stops at 1 and step 13 shows
     * no Next button.
     */
    private int currentEnteredValue_F = 0, screenStep = 1;

    /**
     * Set only by Done; specialOnBack checks it to decide whether leaving the screen clears the
     * calibration points.
     */
    private boolean calbirationComplete = false;

    @Override
    public String getScreenTitle() {
        return "PAC CUSTOM CAL";
    }

    @Override
    protected ArrayList<BaseConfig> configItems() {

        // Read before the input is built, since the unit label passed to calIntInputEntry depends
        // on it.
        this.isCelsius = MainActivity.instance.getPreferences(Context.MODE_PRIVATE).getBoolean("pacIsCelsius", true);

        // Range 0 to 100; setScreenItems sets it to 8 times the step, e.g. step 5 shows 40, and
        // step 13 is set to 100 rather than 104.
        progressBar = new ProgressBarConfig("progressBar", "", 0, 100, 0);
        blankLine = new TextConfig("blankLine", "");
        instructionsTxt = new TextConfig("instructionsTxt", instructionStep1);

        calIntInputEntryHeader = new TextConfig("calIntInputEntryHeader", "Temp reading on gauge:");

        // Lets only digits and '.' be typed into the reading; see InputFilter at the end of the
        // class.
        InputFilter filter = new InputFilter();
        // Starts at 0. The change listener checks each new value and, on an entry step, sends it
        // to the device at once, so Next only checks the value and never sends it.
        calIntInputEntry = new IntInputConfig("calIntInputEntry", (isCelsius) ? "Celsius" : "Fahrenheit", 0, filter, null, new IntInputConfig.ChangeListener() {
            @Override
            public void onChanged(IntInputConfig config, int value) {

                int intVal = value;

                String degreesMsg;

                // In Celsius mode the value first goes through MainActivity.instance.toF, and the
                // minimum of 100 below is tested on that result; the prompt then names 37 degrees
                // Celsius instead.
                if(isCelsius) {
                    intVal = MainActivity.instance.toF(intVal);
                    degreesMsg = "37 degrees Celsius.";
                }
                else {
                    degreesMsg = "100 degrees Fahrenheit.";
                }

                // A value below 100 only shows the prompt and leaves currentEnteredValue_F as it
                // was, so Next stays blocked if no valid reading has been accepted on this step.
                if(intVal < 100) {
                    showPrompt("You must enter a value of at least " + degreesMsg,"OK", null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // nothing
                                }
                            }, null
                    );
                }
                else {
                    // Stored for the check in the Next listener; the same intVal is what gets
                    // sent.
                    currentEnteredValue_F = intVal;

                    // Entry step 2n sends point n as "SPC" + n + the value, e.g. 150 entered on
                    // step 6 sends "SPC3150"; on any other step nothing is sent.
                    if(screenStep == 2) { Dakota.getInstance().sendMessage( "SPC1" + intVal); }
                    else if(screenStep == 4) { Dakota.getInstance().sendMessage( "SPC2" + intVal); }
                    else if(screenStep == 6) { Dakota.getInstance().sendMessage( "SPC3" + intVal); }
                    else if(screenStep == 8) { Dakota.getInstance().sendMessage( "SPC4" + intVal); }
                    else if(screenStep == 10) { Dakota.getInstance().sendMessage( "SPC5" + intVal); }
                    else if(screenStep == 12) { Dakota.getInstance().sendMessage( "SPC6" + intVal); }
                }
            }
        }, new BaseConfig.MessageListener<IntInputConfig>() {
            // The input reacts to no device messages.
            @Override
            public void onMessage(IntInputConfig config, String messageId, String dataVal, String message) {
                // nothing
            }
        });

        noteTxt = new TextConfig("instructionsTxt", noteStep1);

        // Advances one step. On entry steps it first requires an accepted reading; the other steps
        // advance without a check.
        nextBtn = new ButtonConfig("nextBtn", "Next", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {

                switch(screenStep) {

                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                    case 12:
                        // currentEnteredValue_F holds the value after any toF conversion, so this
                        // is the same 100 test in both unit modes; it is still 0 here if nothing
                        // valid was entered since the last Next.
                        if(currentEnteredValue_F < 100) {
                            String degreesMsg;

                            if(isCelsius) {
                                degreesMsg = "37 degrees Celsius.";
                            }
                            else {
                                degreesMsg = "100 degrees Fahrenheit.";
                            }

                            showPrompt("You must enter a value of at least " + degreesMsg,"OK", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // nothing
                                        }
                                    }, null
                            );
                        }
                        else {
                            // Cleared so the following entry step starts blocked until a new
                            // reading is accepted.
                            currentEnteredValue_F = 0;
                            screenStep++;
                            // The shared list is refilled for the new step before reload is
                            // called.
                            setScreenItems(screenStep);
                            reload();
                        }
                        break;

                    default:
                        // Odd steps 1 to 11 only ask for an adjustment, so they advance without a
                        // check.
                        currentEnteredValue_F = 0;
                        screenStep++;
                        setScreenItems(screenStep);
                        reload();
                        break;
                }
            }
        });

        // Moves back one step and redraws. It does not resend or undo a reading already sent.
        prevBtn = new ButtonConfig("prevBtn", "Previous", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {

                // Clamped at 1; on step 1 the list is still refilled and reloaded unchanged.
                if(screenStep > 1) { screenStep--; }

                setScreenItems(screenStep);
                reload();
            }
        });

        // Shown only on steps 8, 10 and 13, so the user can finish with four, five or six points.
        doneBtn = new ButtonConfig("doneBtn", "Done", new ButtonConfig.ClickListener() {
            @Override
            public void onClicked(ButtonConfig config) {

                // Finishing on step 8 or 10 sends the next point with value 0, in the same "SPC" +
                // point + value form used by the entry steps: point 5 after step 8, point 6 after
                // step 10.
                if(screenStep == 8) {
                    Dakota.getInstance().sendMessage("SPC50");
                }
                if(screenStep == 10) {
                    Dakota.getInstance().sendMessage("SPC60");
                }

                // Sent on every Done, including step 13; an early back exit also ends with this
                // message.
                Dakota.getInstance().sendMessage("SPTRF");

                // Marks completion so a later specialOnBack returns false and does not clear the
                // points.
                calbirationComplete = true;

                pop();
            }
        });

        // Slot order: 0 progress, 1 instructions, 2 to 5 spacers (the entry header and input take
        // 3 and 4 on entry steps), 6 note, 7 spacer, 8 Next, 9 Previous, 10 Done or spacer; this
        // matches the step 1 layout.
        screenItems = new ArrayList<>();

        screenItems.add(progressBar);
        screenItems.add(instructionsTxt);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(blankLine);
        screenItems.add(noteTxt);
        screenItems.add(blankLine);
        screenItems.add(nextBtn);
        screenItems.add(blankLine);
        screenItems.add(blankLine);

        return screenItems;
    }

    // SWAP SCREEN ITEMS BASED ON THE CURRENT CALIBRATION STEP
    private void setScreenItems(int scrStep) {

        // Three layouts: odd steps 1 to 11 show only instructions and a note; even steps 2 to 12
        // add the header and input in slots 3 and 4; step 13 drops Next. Previous appears from
        // step 2 on, and Done appears only on steps 8, 10 and 13.
        if(scrStep == 1) {
            instructionsTxt.setText(instructionStep1); //1
            noteTxt.setText(noteStep1);
            progressBar.setCurrentValue(8);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, blankLine);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 2) { //2
            instructionsTxt.setText(instructionStep2);
            noteTxt.setText(noteStep2);
            progressBar.setCurrentValue(16);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 3) { //3
            instructionsTxt.setText(instructionStep3);
            noteTxt.setText(noteStep3);
            progressBar.setCurrentValue(24);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 4) { //4
            instructionsTxt.setText(instructionStep4);
            noteTxt.setText(noteStep4);
            progressBar.setCurrentValue(32);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 5) { //5
            instructionsTxt.setText(instructionStep5);
            noteTxt.setText(noteStep5);
            progressBar.setCurrentValue(40);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 6) { //6
            instructionsTxt.setText(instructionStep6);
            noteTxt.setText(noteStep6);
            progressBar.setCurrentValue(48);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 7) { //7
            instructionsTxt.setText(instructionStep7);
            noteTxt.setText(noteStep7);
            progressBar.setCurrentValue(56);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 8) { //8
            instructionsTxt.setText(instructionStep8);
            noteTxt.setText(noteStep8);
            progressBar.setCurrentValue(64);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            // Done is offered after the fourth reading, with Next still shown for gauges with more
            // ticks.
            screenItems.set(10, doneBtn);
        }
        else if(scrStep == 9) { //9
            instructionsTxt.setText(instructionStep9);
            noteTxt.setText(noteStep9);
            progressBar.setCurrentValue(72);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 10) { //10
            instructionsTxt.setText(instructionStep10);
            noteTxt.setText(noteStep10);
            progressBar.setCurrentValue(80);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            // Done is offered again after the fifth reading.
            screenItems.set(10, doneBtn);
        }
        else if(scrStep == 11) { //11
            instructionsTxt.setText(instructionStep11);
            noteTxt.setText(noteStep11);
            progressBar.setCurrentValue(88);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 12) { //12
            instructionsTxt.setText(instructionStep12);
            noteTxt.setText(noteStep12);
            progressBar.setCurrentValue(96);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, calIntInputEntryHeader);
            screenItems.set(4, calIntInputEntry);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            screenItems.set(8, nextBtn);
            screenItems.set(9, prevBtn);
            screenItems.set(10, blankLine);
        }
        else if(scrStep == 13) { //13
            instructionsTxt.setText(instructionStep13);
            noteTxt.setText(noteStep13);
            progressBar.setCurrentValue(100);
            screenItems.set(0, progressBar);
            screenItems.set(1, instructionsTxt);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, noteTxt);
            screenItems.set(7, blankLine);
            // No Next here, so step 13 can only be left through Previous, Done or back.
            screenItems.set(8, blankLine);
            screenItems.set(9, prevBtn);
            screenItems.set(10, doneBtn);
        }
        else {
            // Any step outside 1 to 13 fills all eleven slots with blankLine, leaving no buttons.
            screenItems.set(0, blankLine);
            screenItems.set(1, blankLine);
            screenItems.set(2, blankLine);
            screenItems.set(3, blankLine);
            screenItems.set(4, blankLine);
            screenItems.set(5, blankLine);
            screenItems.set(6, blankLine);
            screenItems.set(7, blankLine);
            screenItems.set(8, blankLine);
            screenItems.set(9, blankLine);
            screenItems.set(10, blankLine);
        }
    } // ----------------- END setScreenItems ------------------

    /**
     * On back after Done it returns false. Otherwise it sends point 1 with value 0, sends "SPTRF"
     * 60 ms later, shows a prompt saying all points were cleared, and returns true.
     */
    @Override
    public boolean specialOnBack() {

        boolean result;

        if(calbirationComplete) {
            result = false;
        }
        else {
            // Same "SPC" + point + value form as the entry steps, with point 1 and value 0.
            Dakota.getInstance().sendMessage("SPC10");

            // Posted 60 ms later on the main thread, so "SPTRF" goes out after "SPC10" rather than
            // in the same call.
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Dakota.getInstance().sendMessage("SPTRF");
                }
            }, 60);

            showPrompt("Exited Custom Sender Calibration before completion. All calibration points cleared.", "OK", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing
                        }
                    }, null
            );

            result = true;
        }

        return result;
    }

    /**
     * Sends "SPTRL" 60 ms after start through mainThreadHandler; Done and an early back exit later
     * send "SPTRF".
     */
    @Override
    protected void start() {

        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Dakota.getInstance().sendMessage("SPTRL");
            }
        }, 60);
    }

    /**
     * No cleanup here; the exit messages are sent from Done and specialOnBack.
     */
    @Override
    protected void stop() {
    }

    /**
     * Android InputFilter for calIntInputEntry: returning "" rejects the inserted text, a shorter
     * sequence replaces it, and null accepts it as typed.
     */
    private class InputFilter implements android.text.InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // Any character other than a digit or '.' rejects the whole insertion, e.g. typing
                // or pasting "12a" inserts nothing.
                if ((c < '0' || c > '9') && (c != '.')) {
                    return "";
                } else if (source.length() > 6) {
                    return source.subSequence(0, Math.min(8, source.length()));
                }
            }
            // Reached only when every inserted character passed and the source is six characters
            // or fewer; null keeps the insertion as typed.
            return null;
        }

    }

}
