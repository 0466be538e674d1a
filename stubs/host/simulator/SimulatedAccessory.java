// A plain stand-in for the accessory hardware: a simulated ECD-200BT, SGI-100BT and PAC-2800BT,
// paired with Robolectric's BluetoothAdapter and answering the app's frames the way
// /work/shared/PROTOCOL.md describes. For the start host (Start) and for tests in src/test.
package simulator;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bralavex.accessories.comm.BluetoothClassicManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Usage: call {@link #pairAll()} inside the Robolectric sandbox (in the test, before the app
 * starts) and {@link #reset()} in @Before. One accessory thread serves whichever device the app
 * connects to; register tables live for the whole run (reset() restores the factory defaults).
 *
 * Robolectric 4.18.1 hands every createRfcommSocketToServiceRecord call one shared socket (the
 * static field ShadowBluetoothDevice.bluetoothSocket) and does not record the device on it, so
 * the accessory takes the device from socket.getRemoteDevice() when set, else from
 * BluetoothClassicManager.currentDevice (set by the app before it connects).
 */
public class SimulatedAccessory {

    public static final String ECD = "ECD-200BT";
    public static final String SGI = "SGI-100BT";
    public static final String PAC = "PAC-2800BT";

    public static final String ECD_NAME = "DDXE0001";
    public static final String SGI_NAME = "DDXS0002";
    public static final String PAC_NAME = "DDXP0003";

    public static final String ECD_ADDRESS = "00:11:22:33:44:01";
    public static final String SGI_ADDRESS = "00:11:22:33:44:02";
    public static final String PAC_ADDRESS = "00:11:22:33:44:03";

    private static final String[][] ECD_DEFAULTS = {
        {"UP", ECD}, {"UV", "1.00"}, {"UM", "A"},
        {"EI", "S"}, {"EA", "62"}, {"ED", "F"}, {"ET", "0"}, {"ECP", "1000"}, {"ECB", "100"},
        {"ECA", "F"},
    };
    private static final String[][] SGI_DEFAULTS = {
        {"UP", SGI}, {"UV", "1.00"}, {"UM", "A"},
        {"SY", "L"}, {"SP", "N"}, {"SSO", "HH"}, {"SCS", "1000"},
        {"SOS", "0"}, {"SIS", "0"}, {"SIG", "0"}, {"SID", "0"}, {"SOT", "0"},
        {"STI", "G"}, {"SCG", "8"}, {"SCF", "1000"}, {"SV", "L"}, {"SD", "F"},
        {"SCDA", "1000"}, {"SCDF", "32"}, {"SCDT", "1"}, {"STO", "8"}, {"STH", "18"},
    };
    private static final String[][] PAC_DEFAULTS = {
        {"UP", PAC}, {"UV", "1.00"}, {"UM", "A"},
        {"PS", "2"}, {"PB", "M"}, {"PM", "2"}, {"PO", "255"}, {"PD", "2"}, {"PTF", "F"},
        {"PU", "F"}, {"PLN", "205"}, {"PLF", "200"}, {"PHN", "207"}, {"PHF", "202"},
        {"PTT", "150"}, {"PCP", "E"}, {"PC1", "0"}, {"PC2", "0"}, {"PC3", "0"}, {"PC4", "0"},
        {"PC5", "0"}, {"PC6", "0"}, {"PTR", "F"},
    };

    // Factory resets: the text after S, the reply code, and the registers restored.
    private static final String[][] RESETS = {
        {ECD, "EFRESET", "VEFOK", "EI EA ED ET ECP ECB ECA"},
        {PAC, "PFRESET", "VPFOK",
            "PS PB PM PO PD PTF PU PLN PLF PHN PHF PTT PCP PC1 PC2 PC3 PC4 PC5 PC6 PTR"},
        {SGI, "SFSRESET", "VSFSOK", "SY SP SSO SCS"},
        {SGI, "SFTRESET", "VSFTOK", "STI SCG SCF SV SD SCDA SCDF SCDT STO STH"},
    };

    private static final Map<String, Map<String, String>> tables = new HashMap<>();
    private static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private static int autoCalCount;
    private static Thread thread;

    // The link being served: the app's socket, its model, and the accessory's ends of the pipes.
    private static BluetoothSocket linkSocket;
    private static String linkModel;
    private static InputStream fromApp;
    private static OutputStream toApp;

    static {
        reset();
    }

    /** Pairs the three accessories and starts the accessory thread. Call inside the sandbox. */
    public static void pairAll() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        devices.add(device(adapter, ECD_ADDRESS, ECD_NAME));
        devices.add(device(adapter, SGI_ADDRESS, SGI_NAME));
        devices.add(device(adapter, PAC_ADDRESS, PAC_NAME));
        shadowOf(adapter).setBondedDevices(devices);
        synchronized (SimulatedAccessory.class) {
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(SimulatedAccessory::run, "simulated accessory");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Restores every register to its factory default, stops auto cal, clears the log. */
    public static synchronized void reset() {
        tables.put(ECD, table(ECD_DEFAULTS));
        tables.put(SGI, table(SGI_DEFAULTS));
        tables.put(PAC, table(PAC_DEFAULTS));
        autoCalCount = 0;
        received.clear();
    }

    private static Map<String, String> table(String[][] defaults) {
        Map<String, String> table = new LinkedHashMap<>();
        for (String[] entry : defaults) {
            table.put(entry[0], entry[1]);
        }
        return table;
    }

    /** The texts received from the app so far (no '*', no CRLF), oldest first. */
    public static List<String> received() {
        return received;
    }

    /** A register of a model (ECD, SGI or PAC), e.g. register(SGI, "SCDF"); null if none. */
    public static synchronized String register(String model, String reg) {
        return tables.get(model).get(reg);
    }

    public static synchronized void set(String model, String reg, String value) {
        tables.get(model).put(reg, value);
    }

    /** The model of the link being served, or null when no app is connected. */
    public static synchronized String connectedModel() {
        return linkSocket == null ? null : linkModel;
    }

    /** Closes the link from the accessory side: the app's reader gets end of stream. */
    public static synchronized void hangUp() {
        endLink();
    }

    private static void endLink() {
        if (toApp != null) {
            try {
                toApp.close();
            } catch (IOException e) {
                // already closed
            }
        }
        linkSocket = null;
        linkModel = null;
        fromApp = null;
        toApp = null;
    }

    private static void run() {
        StringBuilder buffer = new StringBuilder();
        byte[] bytes = new byte[1024];
        while (true) {
            try {
                Thread.sleep(5);
                synchronized (SimulatedAccessory.class) {
                    BluetoothSocket socket = ReflectionHelpers.getStaticField(
                            ShadowBluetoothDevice.class, "bluetoothSocket");
                    if (socket != null && socket != linkSocket && socket.isConnected()) {
                        // A new connection: serve it, and let the next connect get a fresh socket.
                        endLink();
                        ShadowBluetoothDevice.reset();
                        linkSocket = socket;
                        linkModel = modelOf(socket);
                        fromApp = shadowOf(socket).getOutputStreamSink();
                        toApp = shadowOf(socket).getInputStreamFeeder();
                        buffer.setLength(0);
                    }
                    if (linkSocket != null && !linkSocket.isConnected()) {
                        endLink(); // the app closed its socket
                    }
                    if (linkSocket == null) {
                        continue;
                    }
                    int count = Math.min(fromApp.available(), bytes.length);
                    if (count == 0) {
                        continue;
                    }
                    count = fromApp.read(bytes, 0, count);
                    buffer.append(new String(bytes, 0, count, StandardCharsets.UTF_8));
                    int end;
                    while ((end = buffer.indexOf("\r\n")) >= 0) {
                        String frame = buffer.substring(0, end);
                        buffer.delete(0, end + 2);
                        int star = frame.indexOf('*');
                        if (star < 0) {
                            continue;
                        }
                        String text = frame.substring(star + 1);
                        received.add(text);
                        toApp.write(("*" + answer(linkModel, text) + "\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        toApp.flush();
                    }
                }
            } catch (IOException e) {
                synchronized (SimulatedAccessory.class) {
                    endLink(); // the app's side of the pipe is gone
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String modelOf(BluetoothSocket socket) {
        BluetoothDevice device = socket.getRemoteDevice();
        if (device == null) {
            device = BluetoothClassicManager.getInstance().currentDevice;
        }
        String address = device == null ? "" : device.getAddress();
        String name = device == null || device.getName() == null ? "" : device.getName();
        if (name.startsWith("DDXE") || address.equals(ECD_ADDRESS)) {
            return ECD;
        } else if (name.startsWith("DDXS") || address.equals(SGI_ADDRESS)) {
            return SGI;
        } else if (name.startsWith("DDXP") || address.equals(PAC_ADDRESS)) {
            return PAC;
        }
        System.err.println("simulated accessory: unknown device " + name + " " + address);
        return null;
    }

    /** The reply text to one request text of the given model. */
    static synchronized String answer(String model, String text) {
        Map<String, String> table = tables.get(model);
        if (table == null || text.length() < 2) {
            return "ERROR";
        }
        String rest = text.substring(1);
        if (text.startsWith("R")) {
            if (model.equals(ECD) && rest.equals("ECA")) {
                if (table.get("ECA").equals("F")) {
                    return "VECAF";
                }
                autoCalCount += 800; // the wheel turns a little between two reads
                return "VECA" + autoCalCount / 8;
            }
            if (model.equals(SGI) && rest.equals("SCD")) {
                String type = table.get("SD");
                return "VSCD" + type + table.get("SCD" + type);
            }
            String value = table.get(rest);
            return value == null ? "ERROR" : "V" + rest + value;
        }
        if (!text.startsWith("S")) {
            return "ERROR";
        }
        if (table.get("UM").equals("R")) {
            return "ERROR";
        }
        for (String[] reset : RESETS) {
            if (reset[0].equals(model) && reset[1].equals(rest)) {
                Map<String, String> defaults = table(model.equals(ECD) ? ECD_DEFAULTS
                        : model.equals(SGI) ? SGI_DEFAULTS : PAC_DEFAULTS);
                for (String reg : reset[3].split(" ")) {
                    table.put(reg, defaults.get(reg));
                }
                return reset[2];
            }
        }
        String reg = "";
        for (String name : table.keySet()) {
            if (rest.startsWith(name) && name.length() > reg.length()) {
                reg = name;
            }
        }
        if (reg.isEmpty()) {
            return "ERROR";
        }
        String value = rest.substring(reg.length());
        if (reg.equals("ECA")) {
            if (value.equals("N")) {
                table.put("ECA", "N");
                autoCalCount = 0;
                return "VECA0";
            }
            if (value.equals("F")) {
                if (table.get("ECA").equals("N")) {
                    table.put("ECP", Integer.toString(autoCalCount / 8));
                }
                table.put("ECA", "F");
                return "VECAF";
            }
            return "ERROR";
        }
        if (reg.equals("PO")) {
            try {
                value = Long.toString(Math.round(Double.parseDouble(value)));
            } catch (NumberFormatException e) {
                // stored as sent
            }
        }
        if (reg.equals("PC1") && value.equals("0")) {
            for (int i = 1; i <= 6; i++) {
                table.put("PC" + i, "0");
            }
        } else {
            table.put(reg, value);
        }
        if (reg.startsWith("PC") && !reg.equals("PCP")) {
            int points = 0;
            while (points < 6 && !isZero(table.get("PC" + (points + 1)))) {
                points++;
            }
            table.put("PCP", points == 0 ? "E" : Integer.toString(points));
        }
        return "V" + reg + table.get(reg);
    }

    private static boolean isZero(String value) {
        try {
            return Double.parseDouble(value) == 0;
        } catch (NumberFormatException e) {
            return value.isEmpty();
        }
    }
}
