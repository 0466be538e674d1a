/*
 * Holds one RFCOMM link at a time. connect opens the socket on a background thread, publishes it
 * together with the connected flag under the instance lock, and starts a reader thread that passes
 * each received chunk to the listener. The connecting thread, the reader, senders and disconnect
 * all share the socket and the flag. close, which is synchronized, only acts on the current
 * socket, so a reader ending, a failed send and disconnect report disconnected at most once per
 * link. The saved address lives in MainActivity's preferences, so MainActivity.instance must be
 * set before those methods run.
 */
package com.bralavex.accessories.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import com.bralavex.accessories.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the classic Bluetooth (RFCOMM serial port) link to one paired accessory. Every
 * event goes to the single listener, which Dakota sets.
 */
public class BluetoothClassicManager {

    private final Logger logger = LoggerFactory.getLogger("BluetoothClassicManager");

    /**
     * The well-known Serial Port Profile UUID, which the accessory must offer as an RFCOMM service
     * record.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The only code this class passes to listener.error, raised when a write fails.
     */
    private static final int ERROR_SEND = 1;

    private static BluetoothClassicManager ourInstance = new BluetoothClassicManager();
    public static BluetoothClassicManager getInstance() {
        return ourInstance;
    }
    private BluetoothClassicManager() {
    }

    public interface Listener {
        void discovered(boolean success);
        void connected(boolean success);
        void disconnected();
        void receivedData(byte[] data);
        void sentData(byte[] data);
        void error(int code);
        void connectionError(String info);
    }
    /**
     * Must be set before connect or send, because every callback uses it without a null check,
     * often from a background thread.
     */
    public Listener listener = null;

    /**
     * The device of the current link, or of the connection being made.
     */
    public BluetoothDevice currentDevice;
    private BluetoothSocket socket;
    /**
     * Volatile so that send and isConnected, called on other threads, see changes made by connect
     * and close without taking the lock.
     */
    private volatile boolean connected;

    /**
     * The paired devices. A device leaves this list when it is unpaired in the phone's settings.
     */
    public ArrayList<BluetoothDevice> getDevices() {
        return new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Connects on a background thread. Success calls connected(true), failure connectionError.
     */
    public void connect(final BluetoothDevice device) {
        currentDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The blocking connect below is slowed by a discovery scan that is in
                    // progress, so any scan is stopped first.
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Blocks until the link is up or throws. On a throw, socket and connected keep
                    // their old values and only connectionError is called.
                    newSocket.connect();
                    // Taking the same lock as close means close never sees the new socket without
                    // the flag.
                    synchronized (BluetoothClassicManager.this) {
                        socket = newSocket;
                        connected = true;
                    }
                    // The reader keeps its own socket reference, so when it ends it can only close
                    // this link and never a later one.
                    new ReaderThread(newSocket).start();
                    listener.connected(true);
                } catch (IOException e) {
                    logger.debug("connect failed", e);
                    listener.connectionError(e.getMessage());
                }
            }
        }).start();
    }

    private class ReaderThread extends Thread {
        private final BluetoothSocket readSocket;

        ReaderThread(BluetoothSocket readSocket) {
            this.readSocket = readSocket;
        }

        public void run() {
            // Reads bring in chunks of at most 1024 bytes, and messages can be split across
            // callbacks, so joining the chunks is left to the listener.
            byte[] buffer = new byte[1024];
            try {
                InputStream in = readSocket.getInputStream();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Copied because the buffer is overwritten by the next read.
                    listener.receivedData(Arrays.copyOf(buffer, count));
                }
            } catch (IOException e) {
                logger.debug("read failed", e);
            }
            // Reached both at end of stream and when a read throws because the socket was closed.
            // If disconnect or send already closed it, close returns false and disconnected is not
            // repeated.
            if (close(readSocket)) {
                listener.disconnected();
            }
        }
    }

    /**
     * Closes the link if it is still the one on that socket; true when this call closed it.
     */
    private synchronized boolean close(BluetoothSocket closeSocket) {
        // The socket is stale from an earlier link, or the link is already closed.
        if (!connected || socket != closeSocket) {
            return false;
        }
        connected = false;
        try {
            closeSocket.close();
        } catch (IOException e) {
            logger.debug("close failed", e);
        }
        return true;
    }

    public void send(byte[] data) {
        // Read once, so a failed write closes the socket it actually used.
        BluetoothSocket sendSocket = socket;
        if (!connected) {
            return;
        }
        try {
            sendSocket.getOutputStream().write(data);
            listener.sentData(data);
        } catch (IOException e) {
            logger.debug("send failed", e);
            listener.error(ERROR_SEND);
            // A failed write ends the link, and disconnected is reported only if this call closed
            // it.
            if (close(sendSocket)) {
                listener.disconnected();
            }
        }
    }

    public void disconnect() {
        // With no link the flag is false, so a null or old socket closes nothing.
        if (close(socket)) {
            listener.disconnected();
        }
    }

    private SharedPreferences preferences() {
        return MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
    }

    public void saveDeviceToCache() {
        preferences().edit().putString(Dakota.getInstance().SAVED_PERIPHERAL_ID, currentDevice.getAddress()).commit();
    }

    public void clearCachedDevice() {
        preferences().edit().remove(Dakota.getInstance().SAVED_PERIPHERAL_ID).commit();
    }

    public boolean haveCachedDevice() {
        return preferences().contains(Dakota.getInstance().SAVED_PERIPHERAL_ID);
    }

    /**
     * Starts connecting to the saved device; false when it is not among the paired devices.
     */
    public boolean connectToCachedDevice() {
        // With no saved address this is null, and no device address equals null, so the method
        // returns false.
        String address = preferences().getString(Dakota.getInstance().SAVED_PERIPHERAL_ID, null);
        for (BluetoothDevice device : getDevices()) {
            if (device.getAddress().equals(address)) {
                // True means connecting has started. The result arrives later through connected or
                // connectionError.
                connect(device);
                return true;
            }
        }
        return false;
    }
}
