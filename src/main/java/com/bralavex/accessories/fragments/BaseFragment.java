/*
 * Common base for the app's screens. It turns onStart and onStop into start and stop hooks and
 * supplies default title, id and back answers for subclasses to override. Navigation goes through
 * the static MainActivity instance, and helpers wrap snackbars, alert dialogs and a spinning
 * progress overlay. messageReceived and conntected are empty hooks for screens that handle device
 * messages and connection events.
 */
package com.bralavex.accessories.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.bralavex.accessories.MainActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

public class BaseFragment extends Fragment {

    /**
     * Made in onCreate with the no-argument Handler constructor, so it posts to the looper of the
     * thread that ran onCreate and is null before then.
     */
    protected Handler mainThreadHandler;
    private KProgressHUD mProgressHUD;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainThreadHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, so subclass start code sees a fragment that has already
        // started.
        start();
    }

    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    protected void start() {
    }

    protected void stop() {
    }

    public boolean specialOnBack() { return true; }

    public String getScreenId() {
        // Defaults to the runtime subclass's simple name, so each screen gets an id from its own
        // class without overriding.
        return this.getClass().getSimpleName();
    }

    public String getScreenTitle() { return "NOT SET"; }

    protected void push(BaseFragment fragment) {
        // These navigation helpers all call through the static MainActivity.instance, which must
        // be set before any of them is used.
        MainActivity.instance.push(fragment);
    }

    protected BaseFragment push(String fragmentClass) {
        return MainActivity.instance.push(fragmentClass);
    }

    protected void pop() {
        MainActivity.instance.pop();
    }

    protected void popAll() {
        MainActivity.instance.popAll();
    }

    protected void showMessage(String message) {
        // Shown on the activity's content view; the action button has no listener.
        Snackbar.make(MainActivity.instance.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();
    }

    protected AlertDialog showPrompt(String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each null argument leaves that part out: a null button text gives no such button, and a
        // null listener gives a button that only closes the dialog.
        if (message != null)
            builder.setMessage(message);
        if (positiveText != null)
            builder.setPositiveButton(positiveText, positiveListener);
        if (negativeText != null)
            builder.setNegativeButton(negativeText, negativeListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    protected AlertDialog showOkCancelPrompt(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (message != null)
            builder.setMessage(message);

        builder.setPositiveButton("Ok", okListener);
        builder.setNegativeButton("Cancel", cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public void showProgress(String message) {
        // Each call builds and shows a new overlay and replaces the stored one, so hideProgress
        // reaches only the latest; the user can also cancel it.
        mProgressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    public void hideProgress() {
        if (mProgressHUD != null && mProgressHUD.isShowing())
            mProgressHUD.dismiss();
    }

    public void messageReceived(String message, String code, String value) {
      // do nothing here...override to handle messages
    }

    public void conntected() {
      // do nothing here...override to handle connection event
    }

    public static String zeroPad(int number, int width) {
        // Width is a minimum: zeroPad(7, 3) gives "007" and zeroPad(1234, 3) gives "1234".
        return String.format("%0" + width + "d", number);
    }

    public static String spacePad(String string, int width) {
        // Left-justifies in a field at least width wide: spacePad("ab", 4) gives "ab  ", and
        // longer strings are not cut.
        return String.format("%1$-" + width+"s", string);
    }

}
