/*
 * Tests the SewooPrinter plug-in under Robolectric, with an activity standing in as its Cordova
 * host and ShadowPrinterDevice as the printer. Each action runs on its own thread, as on Cordova's
 * bridge. The test then idles the main looper until the expected results reach the callback.
 * ShadowPrinterDevice's static status, reachable and lines are shared across tests, as is the
 * BluetoothPort singleton, so setUp resets the first three and tearDown closes the port.
 */
package org.apache.cordova.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.sewoo.port.android.BluetoothPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowPrinterDevice shadows every BluetoothDevice, so any address the adapter hands out leads to
 * the played printer; ShadowDiscovery makes discovery fail while Bluetooth is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPrinterDevice.class, SewooPrinterTest.ShadowDiscovery.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SewooPrinterTest {

    private static final String PRINTER = "00:11:22:33:44:55";
    // A second, distinct address, so that a search must report two devices and count 2.
    private static final String OTHER = "66:77:88:99:AA:BB";

    private Activity activity;
    private BluetoothAdapter adapter;
    private SewooPrinter plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        plugin = new SewooPrinter();
        plugin.cordova = () -> activity;
        // These statics outlive a test; without the reset, getState's null status or connect's
        // unreachable printer would leak into the next test.
        ShadowPrinterDevice.status = 0;
        ShadowPrinterDevice.reachable = true;
        ShadowPrinterDevice.lines.clear();
    }

    @After
    public void tearDown() throws Exception {
        // The port is shared by every plug-in, as in the app.
        BluetoothPort.getInstance().disconnect();
    }

    @Test
    public void showToastShowsTheMessage() throws Exception {
        CallbackContext callback = run("showToast", "Hola");
        assertEquals(PluginResult.Status.OK, await(callback, 1).get(0).getStatus());
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void findDevicesSendsEachDeviceOncePerSearchThenItsCount() throws Exception {
        // Two searches in a row: the second must again give PRINTER once, OTHER once and a count
        // of 2, so whatever records the devices seen starts afresh with each search.
        for (int search = 0; search < 2; search++) {
            CallbackContext callback = run("findDevices");
            found(PRINTER);
            // PRINTER is found twice but reported once, which is why three results are awaited:
            // two devices and the closing count.
            found(PRINTER);
            found(OTHER);
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            List<PluginResult> results = await(callback, 3);
            assertEquals("{\"status\":\"1\",\"name\":\"Printer " + PRINTER + "\",\"address\":\"" + PRINTER + "\"}",
                    results.get(0).getMessage());
            assertEquals(OTHER, json(results.get(1)).getString("address"));
            assertEquals("{\"status\":\"0\",\"devicesFound\":\"2\"}", results.get(2).getMessage());
            for (PluginResult result : results) {
                // Every result keeps the callback, the closing count included.
                assertTrue(result.getKeepCallback());
            }
        }
    }

    @Test
    public void findDevicesWithBluetoothOffShowsAToastAndEnds() throws Exception {
        // With ShadowDiscovery, startDiscovery now returns false instead of starting.
        shadowOf(adapter).setEnabled(false);
        // No discovery starts, so no discovery-finished broadcast comes.
        CallbackContext callback = run("findDevices");
        assertEquals("0", json(await(callback, 1).get(0)).getString("devicesFound"));
        assertEquals("El Bluetooth no está activado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectConnectsThePort() throws Exception {
        assertEquals("{\"result\":\"0\",\"message\":\"Connected\"}", connect());
        assertTrue(BluetoothPort.getInstance().isConnected());
    }

    @Test
    public void connectFailsWhenThePrinterIsOffOrTheAddressEmpty() throws Exception {
        // The shadow socket's connect now throws, so BluetoothPort.connect fails and no socket is
        // kept.
        ShadowPrinterDevice.reachable = false;
        assertEquals("{\"result\":\"-1\",\"message\":\"Could not connect\"}", connect());
        assertFalse(BluetoothPort.getInstance().isConnected());

        PluginResult empty = run("connect", "").getResults().get(0);
        assertEquals(PluginResult.Status.ERROR, empty.getStatus());
        assertEquals("The bluetooth address is empty", empty.getMessage());
    }

    @Test
    public void getStateGivesTheConnectionAndThePrintersAnswer() throws Exception {
        assertEquals("{\"connected\":\"false\"}", run("getState").getResults().get(0).getMessage());

        connect();
        // 6 is 2 | 4, the paper-empty and cover-open bits, which the expected text lists in that
        // order.
        ShadowPrinterDevice.status = 6;
        JSONObject state = json(run("getState").getResults().get(0));
        assertEquals("true", state.getString("connected"));
        assertEquals("Paper empty\r\nCover open\r\n", state.getString("status"));

        // Null makes the printer ignore the status request, so printerCheck waits out its 1000 ms
        // and returns -1.
        ShadowPrinterDevice.status = null;
        assertEquals("Check the printer\r\nNo response", json(run("getState").getResults().get(0)).getString("status"));
    }

    @Test
    public void printSendsTheLabelToTheConnectedPrinter() throws Exception {
        // Without a connection, print answers with result "1".
        assertEquals("1", json(run("print", "12", "3").getResults().get(0)).getString("result"));

        connect();
        assertEquals("0", json(run("print", "12", "3").getResults().get(0)).getString("result"));
        List<String> lines = printed();
        // The label header: offset, two resolutions, height 406 and quantity 1.
        assertTrue(lines.get(0).matches("! \\d+ \\d+ \\d+ 406 1"));
        List<String> graphicRows = new ArrayList<String>();
        for (String line : lines) {
            if (line.startsWith("EG ")) {
                // An EG line splits as "EG", width in bytes, height, x, y and the hex rows, so
                // parts[4] is y and parts[5] the pixel data.
                String[] parts = line.split(" ");
                graphicRows.add(parts[4]);
                assertTrue("a graphic with text", parts[5].matches(".*[1-9A-F].*"));
            }
        }
        // Four text rows, at y 0, 50, 150 and 200, in that order.
        assertEquals(Arrays.asList("0", "50", "150", "200"), graphicRows);
    }

    @Test
    public void disconnectClosesThePortAndDropsTheReceivers() throws Exception {
        connect();
        assertEquals("0", json(run("disconnect").getResults().get(0)).getString("result"));
        assertFalse(BluetoothPort.getInstance().isConnected());
        // With the receivers gone, the lost link raises no alert.
        linkLost();
        // No link-lost alert: the last dialog is still connect's progress dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        // A second disconnect, with no port open, answers "1".
        assertEquals("1", json(run("disconnect").getResults().get(0)).getString("result"));
    }

    @Test
    public void linkEventsAreToldAndALostLinkClosesThePort() throws Exception {
        connect();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // Broadcasts reach their receivers on the main looper, so it must run before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bluetooth Connected", ShadowToast.getTextOfLatestToast());

        linkLost();
        assertFalse(BluetoothPort.getInstance().isConnected());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Se perdió la conexión con el dispositivo bluetooth.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void anUnknownActionIsRefused() throws Exception {
        // Called directly on the test thread: an unknown action returns false and sends no result.
        assertFalse(plugin.execute("scan", new JSONArray(), new CallbackContext()));
    }

    /** Runs the action as Cordova does: on its bridge thread, not on the main one. */
    private CallbackContext run(String action, String... args) throws Exception {
        CallbackContext callback = new CallbackContext();
        // The FutureTask lets the test wait for execute to return; get rethrows anything execute
        // threw, wrapped in an ExecutionException.
        FutureTask<Boolean> bridge = new FutureTask<Boolean>(
                () -> plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        new Thread(bridge).start();
        // True means the plug-in knew the action; results may still arrive later.
        assertTrue(bridge.get());
        return callback;
    }

    private String connect() throws Exception {
        // Connect's answer arrives after execute returns, so it is awaited.
        return await(run("connect", PRINTER), 1).get(0).getMessage();
    }

    private void found(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The name the findDevices test expects in each device's name field.
        shadowOf(device).setName("Printer " + address);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        activity.sendBroadcast(intent);
        // Running the looper after each broadcast delivers the found devices in the order sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void linkLost() {
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the callback holds count results; the background work runs on its own. */
    private static List<PluginResult> await(CallbackContext callback, int count) throws InterruptedException {
        // At most 500 tries of 10 ms, about five seconds; each idle runs what was posted to the
        // main thread, such as toasts, dialogs and results.
        for (int tries = 0; tries < 500 && callback.getResults().size() < count; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must match exactly, so an extra result fails the test as well.
        assertEquals(count, callback.getResults().size());
        return callback.getResults();
    }

    /** The lines of the label that the printer received, once it has read all of it. */
    private static List<String> printed() throws InterruptedException {
        // The looper is not idled here; the printer thread reads the socket by itself, and the
        // PRINT line ends the label.
        for (int tries = 0; tries < 500 && !ShadowPrinterDevice.lines.contains("PRINT"); tries++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowPrinterDevice.lines.contains("PRINT"));
        // The CopyOnWriteArrayList can be read while the printer thread still appends.
        return ShadowPrinterDevice.lines;
    }

    private static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    /** Android's adapter starts no discovery while Bluetooth is off; Robolectric's always does. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowDiscovery extends ShadowBluetoothAdapter {

        @Implementation
        protected boolean startDiscovery() {
            // Off: false without calling Robolectric's version; on: Robolectric's usual behaviour.
            return isEnabled() && super.startDiscovery();
        }
    }
}
