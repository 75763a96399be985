package org.apache.cordova.toast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Cordova's part as the app's web page would call the plug-in, and prints every result:
 * mvn -q test -Dtest=SewooPrinterExample -Dmessage=Hola -Druta=12 -Dposition=3
 * The printer is the stand-in ShadowPrinterDevice; it prints the CPCL lines it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SewooPrinterExample {

    /**
     * getRemoteDevice throws IllegalArgumentException unless the address is six upper-case hex
     * pairs joined by colons.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SewooPrinter plugin = new SewooPrinter();
        // CordovaInterface here has getActivity alone, so a lambda can serve as the host.
        plugin.cordova = () -> activity;

        // Each call waits for the number of results given, here one, before it prints them.
        call(plugin, 1, "showToast", System.getProperty("message", "Hola"));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // Not call(): the found and finished broadcasts must come after the search starts and
        // before its results are awaited.
        CallbackContext search = execute(plugin, "findDevices");
        // Android's part, which Robolectric leaves out: discovery finds the printer, then ends.
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Label printer");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Two results: the one printer found, then the count that ends the search.
        show("findDevices", search, 2);

        call(plugin, 1, "connect", PRINTER);
        call(plugin, 1, "getState");
        call(plugin, 1, "print", System.getProperty("ruta", "12"), System.getProperty("position", "3"));
        call(plugin, 1, "disconnect");
    }

    private static void call(SewooPrinter plugin, int results, String action, String... args) throws Exception {
        show(action, execute(plugin, action, args), results);
    }

    /** Runs the action as Cordova does: on its bridge thread, not on the main one. */
    private static CallbackContext execute(SewooPrinter plugin, String action, String... args) throws Exception {
        CallbackContext callback = new CallbackContext();
        FutureTask<Boolean> bridge = new FutureTask<Boolean>(
                () -> plugin.execute(action, new JSONArray(Arrays.asList(args)), callback));
        new Thread(bridge).start();
        // get() waits only until execute returns and rethrows its failure inside an
        // ExecutionException; results sent later from the background are awaited by show.
        bridge.get();
        return callback;
    }

    /** Waits for the results that come from the background and the main loop, then prints them. */
    private static void show(String action, CallbackContext callback, int results) throws InterruptedException {
        // At most 500 tries of 10 ms, about 5 s. Idling the main looper runs the posted toasts and
        // broadcast receivers. When too few results come, it prints those there are and does not
        // fail.
        for (int tries = 0; tries < 500 && callback.getResults().size() < results; tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (PluginResult result : callback.getResults()) {
            System.out.println(action + ": " + result);
        }
    }
}
