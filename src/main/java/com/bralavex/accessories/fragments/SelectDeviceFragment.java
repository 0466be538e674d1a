/*
 * Lists the Bluetooth devices held by BluetoothClassicManager and labels each one with a stored
 * user name, or with a suffix chosen by its name prefix. Tapping a device shows a progress message
 * and asks Dakota to connect to it. The Dakota.Listener callbacks hide the progress message. After
 * that, connected pops this screen, and connectionError or error shows a fixed message.
 */
package com.bralavex.accessories.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bralavex.accessories.MainActivity;
import com.bralavex.accessories.R;
import com.bralavex.accessories.comm.BluetoothClassicManager;
import com.bralavex.accessories.comm.Dakota;

import fr.arnaudguyon.smartfontslib.FontTextView;

import java.util.ArrayList;

public class SelectDeviceFragment extends BaseFragment implements Dakota.Listener {
    /**
     * The same list object is passed to the adapter, so a tapped row's position indexes it
     * directly.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * Overwritten by every getView call, so it holds only the most recently bound row's stored
     * name.
     */
    private String deviceNameStr = "";
    @Override
    public String getScreenTitle() {
        return "select device";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.select_device_fragment, container, false);
        devices = BluetoothClassicManager.getInstance().getDevices();
        ListView listview = root.findViewById(R.id.list_view);
        final ListAdapter adpater = new ListAdapter(getContext(), devices);
        listview.setAdapter(adpater);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
                BluetoothDevice device = devices.get(position);
                MainActivity.instance.showProgress( "Connecting to "+device.getName());
                Dakota.getInstance().connect(getContext(), device);
            }
        });
        return root;
    }
    public class ListAdapter extends ArrayAdapter<BluetoothDevice> {
        public ListAdapter(Context context, ArrayList<BluetoothDevice> devices) {
            super(context, 0, devices);
        }
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            BluetoothDevice device = getItem(position);
            // The key is the device name, the same key MenuFragment uses to read the user-defined
            // name.
            String deviceIdKey = device.getName();
            SharedPreferences sharedPref = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
            deviceNameStr = sharedPref.getString(deviceIdKey, "");
            // A recycled row is reused and only its text is reset.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_device_item, parent, false);
            }
            FontTextView name = convertView.findViewById(R.id.currentSavedTheme);
            // With no stored name, the label gets a suffix from the name prefix, for example
            // "DDXS12" becomes "DDXS12 (SGI)". With a stored name such as "Truck", the label is
            // "DDXS12 (Truck)".
            if(deviceNameStr.equals("")) {
                if (device.getName().startsWith("DDXE")) {
                    name.setText(device.getName() + " (ECD)");
                } else if (device.getName().startsWith("DDXS")) {
                    name.setText(device.getName() + " (SGI)");
                } else if (device.getName().startsWith("DDXP")) {
                    name.setText(device.getName() + " (PAC)");
                } else {
                    name.setText(device.getName());
                }
            }
            else{
                name.setText(device.getName()+" ("+deviceNameStr+")");
            }
            return convertView;
        }


    }

    /**
     * Discovery, disconnect and message events are ignored on this screen.
     */
    @Override
    public void discovered(boolean success) {
    }

    @Override
    public void connected(boolean success) {
        // Hides the progress message and leaves this screen, whatever the success flag is.
        hideProgress();
        pop();
    }

    @Override
    public void disconnected() {
    }

    @Override
    public void connectionError(String msg) {
        // Both failure callbacks show the same message and ignore msg.
        hideProgress();
        showMessage("Error connecting to device.");
    }

    @Override
    public void error(String msg) {
        hideProgress();
        showMessage("Error connecting to device.");
    }

    @Override
    public void recvMessage(String msg) {
    }

    @Override
    public void sentMessage(String msg) {
    }
}
