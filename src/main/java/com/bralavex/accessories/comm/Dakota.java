/*
 * Links the app to a Bluetooth classic connection run by BluetoothClassicManager. It wraps
 * outgoing text messages in frames and splits incoming text back into messages. The single
 * instance installs its own listener on the manager when it is constructed and passes connection
 * events on to one app-level Listener. Outgoing messages wait in sendQueue until the SendThread
 * started on each successful connect writes them, and the last one written is kept in sentQueue
 * until a reply arrives. Incoming bytes collect in receiveBuffer and are cut into frames, and a
 * reply containing ERROR resends the waiting message until its tries run out. Each sent and
 * received message is also logged with a time into commLog on the UI thread.
 */
package com.bralavex.accessories.comm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bralavex.accessories.MainActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dakota {

    private final Logger logger = LoggerFactory.getLogger("Dakota");

    /**
     * Created when the class is first initialised, so the manager's listener is in place as soon
     * as getInstance is first called.
     */
    private static Dakota ourInstance = new Dakota();
    public static Dakota getInstance() {
        return ourInstance;
    }
    private Dakota() {

        // Turns manager callbacks into state changes here and into calls on the app Listener; each
        // call first checks listener for null because it may be unset.
        bluetoothListener = new BluetoothClassicManager.Listener() {
            @Override
            public void discovered(boolean success) {
                if (listener != null) {
                    listener.discovered(success);
                }
            }

            @Override
            public void connected(boolean success) {
                // The flag is set before the thread starts because SendThread's loop ends at once
                // while isConnected is false.
                if (success) {
                    isConnected = true;
                    // Clear receive buffer
                    receiveBuffer.setLength(0);

                    // A new SendThread starts on every successful connect. An older thread ends
                    // once it finds the queue empty, as it is no longer sendThread.
                    sendThread = new SendThread();
                    sendThread.start();
                }
                if (listener != null) {
                    listener.connected(success);
                }

            }

            @Override
            public void disconnected() {

                // Clearing the flag makes the running SendThread leave at its next idle check, and
                // clearing the buffer keeps a half-received frame from joining data of a later
                // connection; sendQueue is kept, so messages still queued go out after the next
                // connect.
                isConnected = false;
                receiveBuffer.setLength(0);
                if (listener != null) {
                    listener.disconnected();
                }
            }

            @Override
            public void receivedData(byte[] data) {
                // interpret message, end with CR LF 0x0D 0x0A

                try {
                    // Each chunk is decoded on its own and appended, so a frame may span several
                    // chunks and is handled only once its CR LF has arrived.
                    receiveBuffer.append(new String(data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                logger.debug("RLT buffer: [{}]", receiveBuffer);
                // 1st must start with '*' !
                dropToFrameStart();

                int index = receiveBuffer.indexOf("\r\n");
                // process all messages until buffer empty or end not yet received
                while ((receiveBuffer.length() > 0) && (index > -1)) {

                    // Example: "x*OK\r\n*AB" becomes "*OK\r\n*AB" after the drop, index is 3,
                    // message is "OK", and deleting 5 characters leaves "*AB" to wait for its CR
                    // LF.
                    String message = receiveBuffer.substring(1, index); // skip '*', don't include '\r\n'
                    receiveBuffer.delete(0, index + 2);

                    if (listener != null) {
                        listener.recvMessage(message);
                    } else {
                        logger.debug("RLT null Dakota listener");
                    }

                    logCommMessage(message, false);

                    logger.debug("RLT message: [{}]", message);
                    logger.debug("RLT updated buffer: [{}]", receiveBuffer);

                    // Replies are matched to sends only by order, since any reply takes the head
                    // of sentQueue. An ERROR reply lowers tries and puts the message back at the
                    // front of sendQueue, ahead of newer messages. With the default 3 tries the
                    // message is sent at most three times: 3 to 2 resend, 2 to 1 resend, 1 to 0
                    // dropped.
                    if (message.contains("ERROR")) {
                        MessageWrapper wrapper = sentQueue.poll();
                        if (wrapper != null) {
                            wrapper.tries--;
                            if (wrapper.tries > 0) {
                                sendQueue.addFirst(wrapper);
                                logger.debug("resend " + wrapper.message);
                            }
                        }
                    } else {
                        // Any other reply counts as the answer and removes the waiting message, so
                        // it is not retried.
                        sentQueue.poll();
                    }

                    // Bytes between frames, such as an extra line break, are dropped up to the
                    // next '*'.
                    dropToFrameStart();
                    index = receiveBuffer.indexOf("\r\n");
                }

                // if data still there, then message not complete ... wait

                if (receiveBuffer.length() > 0) {
                    logger.debug("RLT incomplete buffer remaining: [{}]", receiveBuffer);
                }
            }

            @Override
            public void sentData(byte[] data) {

            }

            @Override
            public void error(int code) {
                if (listener != null) {
                    listener.error("Error");
                }
            }

            @Override
            public void connectionError(String info) {
                if (listener != null) {
                    listener.connectionError(info);
                }
            }
        };

        BluetoothClassicManager.getInstance().listener = bluetoothListener;

    }

    private Context context;

    /**
     * Set listener to receive connection events, errors and each received message with its '*' and
     * CR LF already removed.
     */
    public interface Listener {
        void discovered(boolean success);
        void connected(boolean success);
        void disconnected();
        void error(String info);
        void connectionError(String info);
        void recvMessage(String message);
        void sentMessage(String message);
    }
    public Listener listener = null;

    public void connect(Context context, BluetoothDevice device) {
        this.context = context;
        BluetoothClassicManager.getInstance().connect(device);
    }

    public void disconnect() {
        BluetoothClassicManager.getInstance().disconnect();
    }

    private volatile boolean isConnected;
    /**
     * Holds received text not yet cut into frames; after each receivedData it is either empty or
     * starts with '*' and contains no CR LF.
     */
    private StringBuffer receiveBuffer = new StringBuffer(256);

    /**
     * sendQueue is a deque so that retried messages can go to the front; both queues are used by
     * the send thread and by the receive callback.
     */
    private BlockingDeque<MessageWrapper> sendQueue = new LinkedBlockingDeque<>();
    private LinkedBlockingQueue<MessageWrapper> sentQueue = new LinkedBlockingQueue<>();

    private class SendThread extends Thread {
        private final Logger logger = LoggerFactory.getLogger("SendThread");

        public void run() {
            logger.debug("starting");

            // The loop runs only while connected and while this object is still the current
            // sendThread, and both are checked each time the queue is found empty.
            while (isConnected && sendThread == this) {

                while (true) {
                    MessageWrapper wrapper = sendQueue.pollFirst();
                    if (wrapper != null) {

                        String msg = "*" + wrapper.message + "\r\n";

                        try {
                            byte[] data = msg.getBytes("UTF-8");
                            BluetoothClassicManager.getInstance().send(data);
                            // Clearing before adding leaves only this message waiting for a reply,
                            // so an earlier message that got no reply is no longer retried.
                            cleanupSentQueue();
                            sentQueue.add(wrapper);
                            logger.debug("sent " + wrapper.message);
                            logCommMessage(wrapper.message, true);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            // Keeps consecutive sends at least 100 ms apart.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // queue empty, sleep, check queue again
                        try {
                            // When idle the thread checks every 100 ms, then leaves the inner loop
                            // so the outer loop can check connection and ownership again.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }

            logger.debug("stopping");
        }
    }

    /**
     * The message is queued even while disconnected and is sent once a connected SendThread takes
     * it.
     */
    public void sendMessage(String message) {
        sendQueue.addLast(new MessageWrapper(message));
    }

    private class MessageWrapper {
        public MessageWrapper(String message) {
            this.message = message;
            // Three tries means one send plus at most two resends after ERROR replies.
            this.tries = 3;
            this.sent = System.currentTimeMillis();
        }
        public MessageWrapper(String message, int retry) {
            this.message = message;
            this.tries = retry;
            this.sent = System.currentTimeMillis();
        }
        public String message;
        public int tries;
        public long sent;
    }

    /**
     * Changed only on the UI thread, with the newest entry last and no more than 1000 entries.
     */
    public ArrayList<String> commLog = new ArrayList<>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Posts to the UI thread through MainActivity.instance, which must be set before any message
     * is sent or received.
     */
    private void logCommMessage(final String message, final boolean isSent) {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each entry is the time of day to the millisecond, S for sent or R for received,
                // and then the message text.
                String msg = dateFormat.format(new Date()) + " " + (isSent ? "S" : "R") + " " + message;
                commLog.add(msg);
                // Adding the 1001st entry removes the oldest one.
                if (commLog.size() > 1000) {
                    commLog.remove(0);
                }

                if (MainActivity.instance.logFragment != null) {
                    MainActivity.instance.logFragment.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private BluetoothClassicManager.Listener bluetoothListener;

    private volatile SendThread sendThread;

    /**
     * Removes leading characters until the buffer is empty or starts with '*', so text before a
     * frame start is thrown away.
     */
    private void dropToFrameStart() {
        while ((receiveBuffer.length() > 0) && (receiveBuffer.charAt(0) !=  '*')) {
            logger.debug("RLT dropping character: {}", receiveBuffer.charAt(0));
            receiveBuffer.deleteCharAt(0);
        }
    }

    private void cleanupSentQueue() {
        sentQueue.clear();
    }

    /**
     Save currently connected device;
     */
    public void saveDevice() {
        BluetoothClassicManager.getInstance().saveDeviceToCache();
    }

    /**
     Clear saved device;
     */
    public void clearSavedDevice() {
        BluetoothClassicManager.getInstance().clearCachedDevice();
    }

    public boolean haveSavedDevice() {
        return BluetoothClassicManager.getInstance().haveCachedDevice();
    }

    /**
     * Returns whatever the manager reports when it starts connecting to its cached device.
     */
    public boolean connectToSavedDevice() {
        return BluetoothClassicManager.getInstance().connectToCachedDevice();
    }

    final String SAVED_PERIPHERAL_ID = "SAVED_PERIPHERAL_ID";
}
