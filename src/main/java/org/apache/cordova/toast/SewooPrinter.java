/*
 * Runs a Cordova plugin that shows toasts and drives a Sewoo Bluetooth printer: it discovers
 * nearby devices, connects by MAC address, reports the connection and printer status, disconnects,
 * and prints a two-field label. execute sends each action to its own method, and most of these
 * call initBluetooth first. That call registers the discovery receivers once and fetches the
 * BluetoothPort singleton that all later calls share. Discovery results stream to a kept-open
 * callback until CheckTypesTask sees the discovery-finished flag and sends a summary. A successful
 * connect starts a RequestHandler thread and registers an ACL receiver that tears the session down
 * when the link drops; replies are JSON strings whose "result" is "0", "1" (nothing connected) or
 * "-1".
 */
package org.apache.cordova.toast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sewoo.jpos.printer.CPCLPrinter;
import com.sewoo.port.android.BluetoothPort;
import com.sewoo.request.android.RequestHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SewooPrinter extends CordovaPlugin {

    private static final int REQUEST_ENABLE_BT = 2;
    private static final int BT_PRINTER = 1536;
    /**
     * The three discovery receivers are registered together in initBluetoothSet and unregistered
     * together in onDestroy.
     */
    private BroadcastReceiver discoveryResult;
    private BroadcastReceiver searchFinish;
    private BroadcastReceiver searchStart;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice btDev;
    /**
     * Devices accepted during the current discovery, used to drop repeated reports by address;
     * clearBtDevData replaces it with a new empty Vector.
     */
    private Vector<BluetoothDevice> remoteDevices;
    Sample_Print sample;
    /**
     * Filled lazily by initBluetoothPort; getState, print, disconnect and the receivers all use
     * this one instance.
     */
    private BluetoothPort bluetoothPort;
    /**
     * Runs the RequestHandler after a successful connect; the ACL-disconnect receiver interrupts
     * it and clears it.
     */
    private Thread btThread;
    /**
     * Callback of the latest findDevices call; discovery sends every found device and the final
     * summary through it with keep-callback set.
     */
    public CallbackContext mCallbackContext;
    /**
     * Answered by connBT.onPostExecute, so a second connect started before the first finishes
     * replaces the callback the first would answer.
     */
    CallbackContext mConnectCallbackContext;
    Context mContext;
    private CheckTypesTask BTtask;
    /**
     * Besides handling ACL events, a non-null value marks that initBluetoothSet has already run,
     * for both that method and onDestroy.
     */
    private BroadcastReceiver connectDevice;
    /**
     * Volatile because the discovery-finished receiver and searchingBTDevice write it while
     * CheckTypesTask reads it on a worker thread.
     */
    volatile boolean searchflags = false;

    private boolean disconnectflags = false;
    /**
     * Address passed to the latest connect call that was not empty.
     */
    String mDirecction = "";

    /**
     * Display labels of the found devices, such as "Name\n[address]"; only its size leaves the
     * plugin, in the discovery summary.
     */
    List<String> devicesFound = new ArrayList<String>();


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Refreshed on every call because the receivers, toasts and dialogs below all use
        // mContext.
        mContext = cordova.getActivity();

        if(action.equals("showToast")) {
            final String message = args.getString(0);
            // execute runs on Cordova's bridge thread; toasts and dialogs belong on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showToast(message, callbackContext);
                }
            });
            return true;
        } else if(action.equals("findDevices")) {
            // The reply comes later, through the receivers and CheckTypesTask, using the callback
            // stored by findDevices.
            this.findDevices(callbackContext);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            return true;
        }else if(action.equals("getState")){
            this.getState(callbackContext);
            return true;
        }else if(action.equals("connect")){
            // args[0] is the printer's MAC address.
            this.connect(callbackContext, args.getString(0));
            return true;
        }else if(action.equals("disconnect")){
            this.disconnect(callbackContext);
            return true;
        }else if(action.equals("print")){
            // args[0] is the route text and args[1] is the position text; they are printed under
            // the "Ruta" and "Posición" headings.
            this.print(callbackContext, args.getString(0), args.getString(1));
            return true;
        }
        // Returning false tells Cordova that the action name is unknown.
        return false;
    }

    private void showToast(String message, CallbackContext callbackContext) {
        try {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("Error");
        }
    }

    /**
     * Stores the callback, sets up the adapter and receivers if needed, then starts the task that
     * runs one discovery and sends its summary.
     */
    private void findDevices(CallbackContext callbackContext){
        mCallbackContext = callbackContext;
        initBluetooth();
        BTtask=new CheckTypesTask();
        BTtask.execute();
    }

    /**
     * Sets up only the port, not the receivers. "connected" is sent as the string "true" or
     * "false". "status" is added only while connected, and JSON or encoding failures still yield a
     * success reply.
     */
    private void getState(CallbackContext callbackContext){
        initBluetoothPort();

        boolean connected = bluetoothPort.isConnected();
        JSONObject data = new JSONObject();
        try{
            data.put("connected", String.valueOf(connected));
            if(connected){
                sample = new Sample_Print();
                String status = sample.Get_Status();
                sample.Get_Status();
                data.put("status", status);
            }
        }catch (JSONException | UnsupportedEncodingException e){

        }
        callbackContext.success(data.toString());
    }


    /**
     * An empty or null address fails at once; otherwise the reply waits for connBT to finish.
     */
    public void connect(CallbackContext callbackContext, String mac){
        initBluetooth();
        // Set up a pointer to the remote node using its address.
        if(mac == null || mac.equals("")){
            callbackContext.error("The bluetooth address is empty");
        }else{

            mDirecction = mac;
            mConnectCallbackContext = callbackContext;
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            // The task is started on the UI thread so that its onPreExecute can show the progress
            // dialog there.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new connBT().execute(device);
                }
            });
        }
    }

    /**
     * Result "0" means the port was closed, "1" means nothing was connected, and "-1" comes from a
     * failed disconnect, which is sent as an error.
     */
    public void disconnect(CallbackContext callbackContext){
        initBluetooth();
        if(bluetoothPort.isConnected()){
            try {
                bluetoothPort.disconnect();
                // Matches the registration that connBT.onPostExecute makes after a successful
                // connect.
                mContext.unregisterReceiver(connectDevice);
                JSONObject data = new JSONObject();
                try{
                    data.put("result", "0");
                    data.put("message", "Device disconnected");
                }catch (JSONException e){

                }

                callbackContext.success(data.toString());
            } catch (IOException e) {
                e.printStackTrace();
                JSONObject data = new JSONObject();
                try{
                    data.put("result","-1");
                    data.put("message", "Error");
                }catch (JSONException e1){

                }
                callbackContext.error(data.toString());
            } catch (InterruptedException e) {

                e.printStackTrace();
                JSONObject data = new JSONObject();
                try{
                    data.put("result","-1");
                    data.put("message", "Error");
                }catch (JSONException e1){

                }
                callbackContext.error(data.toString());
            }
        }else{
            JSONObject data = new JSONObject();
            try{
                data.put("result", "1");
                data.put("message", "There is no device connected");
            }catch (JSONException e){

            }
            callbackContext.success(data.toString());
        }
    }

    /**
     * Prints one copy with paper type 2. Result "0" means printed, "1" means nothing connected,
     * and "-1" means the printer threw an IOException, which is still sent through success.
     */
    public void print(CallbackContext callbackContext, String ruta, String position){
        initBluetooth();
        if(bluetoothPort.isConnected()){

            // Create Print class.
            try {
                sample = new Sample_Print();
                sample.Print_AndroidFont(1, 2, ruta, position);
                JSONObject data = new JSONObject();
                try{
                    data.put("result", "0");
                    data.put("message", "Success");
                }catch (JSONException e){

                }
                callbackContext.success(data.toString());
            } catch (IOException e) {
                JSONObject data = new JSONObject();
                try{
                    data.put("result", "-1");
                    data.put("message", "Error");
                }catch (JSONException e1){

                }
                callbackContext.success(data.toString());
                e.printStackTrace();
            }

        }else{
            JSONObject data = new JSONObject();
            try{
                data.put("result", "1");
                data.put("message", "There is no device connected");
            }catch (JSONException e){

            }
            callbackContext.success(data.toString());
        }


    }

    /**
     * Sets up the adapter and receivers first and then the port, since the receivers use
     * bluetoothPort once events arrive.
     */
    public void initBluetooth(){
        initBluetoothSet();
        initBluetoothPort();
    }

    public void initBluetoothPort(){
        if (bluetoothPort == null) {
            bluetoothPort = BluetoothPort.getInstance();
            // Configured only once, when the singleton is first fetched.
            bluetoothPort.SetMacFilter(false);
        }
    }
    public void initBluetoothSet(){
        // Guards against registering the discovery receivers again on later actions.
        if (connectDevice== null) {
            bluetoothSetup();
            connectDevice= new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                        Toast.makeText(mContext, "Bluetooth Connected", Toast.LENGTH_SHORT).show();
                    } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                        try {
                            if (bluetoothPort.isConnected()) {
                                bluetoothPort.disconnect();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The session is over, so a later disconnect finds no connection and
                        // the next connect registers the receiver again.
                        mContext.unregisterReceiver(this);
                        // The thread is interrupted and dropped only while it is still running; a
                        // finished thread stays referenced.
                        if (btThread != null) {
                            if (btThread.isAlive()) {
                                btThread.interrupt();
                                btThread = null;
                            }
                        }
                        connectionFailedDevice();
                    }
                }
            };
            discoveryResult = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {

                    // Handles ACTION_FOUND broadcasts; a broadcast without a device is ignored.
                    BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if(remoteDevice != null){

                        String newDevice;

                        // For example, a bonded device gives "Printer\n[00:11:22:33:44:55]
                        // [Paired]", and an unbonded one gives the same label without the suffix.
                        if(remoteDevice.getBondState()!=BluetoothDevice.BOND_BONDED){
                            newDevice = remoteDevice.getName() + "\n[" + remoteDevice.getAddress() + "]";
                        }else{
                            newDevice = remoteDevice.getName() + "\n[" + remoteDevice.getAddress() + "] [Paired]";
                        }

                        // Only addresses that BluetoothPort accepts are listed, so other devices
                        // are never reported.
                        if(bluetoothPort.isValidAddress(remoteDevice.getAddress())){

                            boolean isAdd = true;
                            BluetoothDevice checkDevice;

                            // Linear scan by address, because discovery can report the same device
                            // more than once.
                            for (int i = 0; i < remoteDevices.size(); i++) {

                                checkDevice = remoteDevices.elementAt(i);

                                if(remoteDevice.getAddress().equals(checkDevice.getAddress())){
                                    isAdd = false;
                                    break;
                                }
                            }

                            // Each new device goes out at once as status "1" with its name and
                            // address, and the callback stays open for more.
                            if(isAdd){

                                remoteDevices.add(remoteDevice);
                                devicesFound.add(newDevice);

                                JSONObject data = new JSONObject();
                                try{
                                    data.put("status", "1");
                                    data.put("name", remoteDevice.getName());
                                    data.put("address", remoteDevice.getAddress());
                                }catch (JSONException e){

                                }
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.toString());
                                pluginResult.setKeepCallback(true);
                                mCallbackContext.sendPluginResult(pluginResult);
                            }
                        }
                    }
                }
            };

            mContext.registerReceiver(discoveryResult, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Registered for discovery-start events but does nothing with them.
            searchStart = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {

                }
            };

            mContext.registerReceiver(searchStart, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

            searchFinish = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {

                    // Ends the background wait in CheckTypesTask.
                    searchflags = true;
                }
            };
            mContext.registerReceiver(searchFinish, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        }
    }

    /**
     * Skipped when no Bluetooth action ever ran, because then nothing was registered.
     */
    @Override
    public void onDestroy() {
        // The discovery receivers stay registered from the first Bluetooth action until now.
        if (connectDevice != null) {
            mContext.unregisterReceiver(discoveryResult);
            mContext.unregisterReceiver(searchStart);
            mContext.unregisterReceiver(searchFinish);
        }
    }

    /**
     * Resets the found lists and gets the default adapter, which is null on hardware without
     * Bluetooth; in that case setup stops and mBluetoothAdapter stays null. A disabled adapter
     * only triggers a toast and setup goes on.
     */
    private void bluetoothSetup() {

        clearBtDevData();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }

        if(!mBluetoothAdapter.isEnabled()){
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mContext, "El Bluetooth no está activado", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    private void clearBtDevData() {
        remoteDevices = new Vector<BluetoothDevice>();
        devicesFound.clear();
    }

    /**
     * Called when the device was lost.
     */
    public void connectionFailedDevice(){
        // Called from the ACL receiver, which runs on the main thread, so the dialog can be shown
        // directly.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Se perdió la conexión con el dispositivo bluetooth.");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    //Start Bluetooth device discovery
    private void searchingBTDevice(){
        // Clears the previous results so the duplicate check and the summary count cover only this
        // run.
        clearBtDevData();
        // When discovery does not start, as with Bluetooth off, no finished broadcast will come.
        if (!mBluetoothAdapter.startDiscovery()) {
            searchflags = true;
        }
    }

    /**
     * Runs one discovery: onPreExecute starts it, doInBackground waits for the finished flag, and
     * onPostExecute sends status "0" with the count.
     */
    private class CheckTypesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute(){
            // Runs on the thread that starts the task, before the wait, so the device list is
            // reset and discovery begins before polling.
            searchingBTDevice();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Spins on a flag that the discovery-finished receiver sets, polling every
                // 100 ms off the UI thread; onPostExecute resets it so the next search waits
                // again.
                while(!searchflags){
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            // Resetting here, before the reply, lets the next findDevices wait for its own
            // discovery-finished event.
            searchflags = false;

            JSONObject data = new JSONObject();
            try{
                data.put("status", "0");
                // The count is sent as a string, for example "3" after three distinct valid
                // devices.
                data.put("devicesFound", devicesFound.size()+"");
            }catch (JSONException e){

            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data.toString());
            pluginResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(pluginResult);

            super.onPostExecute(result);
        }
    }

    /**
     * Wraps a CPCLPrinter for one print or status query; a new instance is made for each request.
     */
    private class Sample_Print{

        private CPCLPrinter cpclPrinter;

        public Sample_Print()
        {
            cpclPrinter = new CPCLPrinter();    // Create CPCL Printer
        }

        /**
         * Builds a single form with the heading "Ruta" and the route text, then the heading
         * "Posición" and the position text, and ends it with printForm; it throws IOException when
         * the printer fails.
         */
        public void Print_AndroidFont(int count, int paper_type, String ruta, String position) throws IOException
        {
            cpclPrinter.setForm(0, 0, 0, 406, 384, count);
            cpclPrinter.setMedia(paper_type);
            cpclPrinter.printAndroidFont("Ruta", 384, 40, 0, 1);
            cpclPrinter.printAndroidFont(ruta, 384, 80, 50, 1);
            cpclPrinter.printAndroidFont("Posición", 384, 40, 150, 1);
            cpclPrinter.printAndroidFont(position, 384, 80, 200, 1);
            cpclPrinter.printForm();
        }

        /**
         * A negative printerCheck gives the no-response text. Otherwise status 0 gives "Normal",
         * and each set bit adds one line; for example, status 6 (bits 2 and 4) gives "Paper
         * empty\r\nCover open\r\n". Other bits add nothing, so status 16 gives an empty string.
         */
        public String Get_Status() throws UnsupportedEncodingException {
            String strStatus = "";
            int status = 0;

            if( cpclPrinter.printerCheck() >= 0 ){
                status = cpclPrinter.status();
                if(status == 0)
                {
                    strStatus =  "Normal";
                }
                else
                {
                    if( (status & 1) > 0)
                        strStatus += "Busy\r\n";
                    if( (status & 2) > 0)
                        strStatus += "Paper empty\r\n";
                    if( (status & 4) > 0)
                        strStatus += "Cover open\r\n";
                    if( (status & 8) > 0)
                        strStatus += "Battery low\r\n";
                }
            }else
            {
                strStatus = "Check the printer\r\nNo response";
            }

            return strStatus;
        }
    }

    private class connBT extends AsyncTask<BluetoothDevice, Void, Integer> {
        /**
         * Built when the task is created, so mContext must already hold the activity, which
         * execute sets on every call.
         */
        private final ProgressDialog dialog = new ProgressDialog(mContext);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        @Override
        protected void onPreExecute() {
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Conectado...");
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(BluetoothDevice... remoteDevice) {
            // 0 means connected and -1 means connect threw an IOException; onPostExecute branches
            // on this.
            int state = 0;
            try {
                bluetoothPort.connect(remoteDevice[0]);//Conectando a la impresora
            } catch (IOException e) {
                e.printStackTrace();
                state = -1;
            }

            return state;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // On success, starts the request thread and registers connectDevice under two filters,
            // one for each ACL event; disconnect and the receiver itself unregister it later.
            if (result == 0) {
                RequestHandler rh = new RequestHandler();
                btThread = new Thread(rh);
                btThread.start();
                mContext.registerReceiver(connectDevice, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
                mContext.registerReceiver(connectDevice, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
                JSONObject data = new JSONObject();
                try{
                    data.put("result","0");
                    data.put("message", "Connected");
                }catch (JSONException e){

                }
                mConnectCallbackContext.success(data.toString());
            } else {
                JSONObject data = new JSONObject();
                try{
                    data.put("result","-1");
                    data.put("message", "Could not connect");
                }catch (JSONException e){

                }
                // A failed connect is also sent through success, with result "-1".
                mConnectCallbackContext.success(data.toString());
            }
            super.onPostExecute(result);
        }
    }

}
