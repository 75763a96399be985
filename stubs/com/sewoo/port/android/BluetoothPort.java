// Replaces the port class of the printer maker's Android SDK, which is not served: one shared
// Bluetooth link to the printer, an RFCOMM socket on the Serial Port Profile, over Android's API.
package com.sewoo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothPort {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothPort instance;

    private volatile BluetoothSocket socket;
    /** Bytes the printer answered, put here by the RequestHandler that reads the link. */
    private final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

    private BluetoothPort() {
    }

    public static synchronized BluetoothPort getInstance() {
        if (instance == null) {
            instance = new BluetoothPort();
        }
        return instance;
    }

    /**
     * This replacement knows no maker's address ranges to filter by, so with the filter on or
     * off isValidAddress accepts every well-formed address.
     */
    public void SetMacFilter(boolean filter) {
    }

    public boolean isValidAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }

    /** Blocks until the link is up; IOException when the printer can't be reached. */
    public void connect(BluetoothDevice device) throws IOException {
        BluetoothSocket newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        try {
            newSocket.connect();
        } catch (IOException e) {
            newSocket.close();
            throw e;
        }
        received.clear();
        socket = newSocket;
    }

    public boolean isConnected() {
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    public void disconnect() throws IOException, InterruptedException {
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }

    public void write(byte[] data) throws IOException {
        BluetoothSocket current = socket;
        if (current == null) {
            throw new IOException("Not connected");
        }
        current.getOutputStream().write(data);
        current.getOutputStream().flush();
    }

    public InputStream getInputStream() throws IOException {
        BluetoothSocket current = socket;
        if (current == null) {
            throw new IOException("Not connected");
        }
        return current.getInputStream();
    }

    public void received(int value) {
        received.add(value);
    }

    /** The next byte the printer answered, or -1 when none comes within the time given. */
    public int nextReceived(long timeoutMillis) throws InterruptedException {
        Integer value = received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        return value == null ? -1 : value;
    }

    public void clearReceived() {
        received.clear();
    }
}
