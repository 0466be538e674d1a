package com.bralavex.accessories;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;
import com.bralavex.accessories.fragments.BaseFragment;
import com.bralavex.accessories.fragments.LogFragment;
import com.bralavex.accessories.fragments.MainMenuFragment;
import com.bralavex.accessories.fragments.SelectDeviceFragment;

/**
 * The one activity. Its container holds a stack of screens with the main menu at the root, and it
 * is Dakota's listener: link events go to the top screen, and each received message is split into
 * its reply code and value.
 */
public class MainActivity extends AppCompatActivity implements Dakota.Listener {

    public static MainActivity instance;
    /** Set while the communication log is shown. */
    public LogFragment logFragment;
    /** Set by a screen just before it asks for the location permission (request code 1). */
    public boolean requestingPermission;
    /** Set when onStop closed the link, so that the return reconnects. */
    private boolean closedOnStop;

    /**
     * The reply codes of the accessories. No code is a prefix of another, so the longest one that
     * starts a message is its code.
     */
    private static final String[] REPLY_CODES = {
        "VEA", "VED", "VEF", "VEI", "VET", "VPB", "VPD", "VPF", "VPM", "VPO", "VPS", "VPU", "VSD", "VSP",
        "VSV", "VSY", "VUM", "VUP", "VUV",
        "VECA", "VECB", "VECP", "VPC1", "VPC2", "VPC3", "VPC4", "VPC5", "VPC6", "VPCP", "VPHF", "VPHN",
        "VPLF", "VPLN", "VPTF", "VPTT", "VSCF", "VSCG", "VSCS", "VSFS", "VSFT", "VSID", "VSIG", "VSIS",
        "VSOS", "VSOT", "VSSO", "VSTH", "VSTI", "VSTO",
        "VSCDA", "VSCDF", "VSCDT"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        Dakota.getInstance().listener = this;
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, new MainMenuFragment())
                .commitNow();
        connectToSavedDevice();
    }

    /**
     * Connects to the saved accessory, or opens the device list when there is none to connect to.
     */
    private void connectToSavedDevice() {
        if (Dakota.getInstance().haveSavedDevice() && Dakota.getInstance().connectToSavedDevice()) {
            showProgress("Connecting to " + BluetoothClassicManager.getInstance().currentDevice.getName());
        } else {
            push(new SelectDeviceFragment());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (closedOnStop) {
            closedOnStop = false;
            connectToSavedDevice();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!requestingPermission && BluetoothClassicManager.getInstance().isConnected()) {
            closedOnStop = true;
            Dakota.getInstance().disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            requestingPermission = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            pop();
        } else {
            super.onBackPressed();
        }
    }

    private BaseFragment top() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public void push(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Pushes the screen of that class, named within the setup package (e.g. "ECD.EcdAutoCalFragment").
     */
    public BaseFragment push(String fragmentClass) {
        BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, "com.bralavex.accessories.fragments.setup." + fragmentClass);
        push(fragment);
        return fragment;
    }

    public void pop() {
        top().specialOnBack();
        getSupportFragmentManager().popBackStackImmediate();
    }

    public void popAll() {
        top().specialOnBack();
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void openLog() {
        push(new LogFragment());
    }

    public void showProgress(String message) {
        top().showProgress(message);
    }

    public void showDialog(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public int dp2px(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public int toC(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }

    public int toF(int celsius) {
        return Math.round(celsius * 9 / 5f + 32);
    }

    /**
     * The top screen when it takes link events itself (the device list does).
     */
    private Dakota.Listener topListener() {
        BaseFragment top = top();
        return top instanceof Dakota.Listener ? (Dakota.Listener) top : null;
    }

    @Override
    public void discovered(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topListener() != null) {
                    topListener().discovered(success);
                }
            }
        });
    }

    @Override
    public void connected(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    Dakota.getInstance().saveDevice();
                }
                top().hideProgress();
                if (topListener() != null) {
                    topListener().connected(success);
                }
                if (success) {
                    top().conntected();
                }
            }
        });
    }

    @Override
    public void disconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topListener() != null) {
                    topListener().disconnected();
                }
                if (!closedOnStop) {
                    // Back to the main menu, with the device list over it to choose another accessory.
                    popAll();
                    push(new SelectDeviceFragment());
                }
            }
        });
    }

    @Override
    public void error(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topListener() != null) {
                    topListener().error(info);
                }
            }
        });
    }

    @Override
    public void connectionError(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                top().hideProgress();
                if (topListener() != null) {
                    topListener().connectionError(info);
                } else {
                    // The saved accessory could not be reached: choose one from the list.
                    push(new SelectDeviceFragment());
                }
            }
        });
    }

    @Override
    public void sentMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (topListener() != null) {
                    topListener().sentMessage(message);
                }
            }
        });
    }

    /**
     * Runs on the receiving thread; screens post to their own handler where they need the UI.
     */
    @Override
    public void recvMessage(String message) {
        String code = message.substring(0, Math.min(3, message.length()));
        for (String replyCode : REPLY_CODES) {
            if (message.startsWith(replyCode) && replyCode.length() > code.length()) {
                code = replyCode;
            }
        }
        BaseFragment top = top();
        if (top instanceof Dakota.Listener) {
            ((Dakota.Listener) top).recvMessage(message);
        }
        top.messageReceived(message, code, message.substring(code.length()));
    }
}
