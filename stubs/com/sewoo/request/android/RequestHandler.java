// Replaces the request handler of the printer maker's Android SDK, which is not served: for the
// life of a connection it reads what the printer answers and hands each byte to the port, where
// CPCLPrinter waits for it. It ends when the port closes or its thread is interrupted.
package com.sewoo.request.android;

import com.sewoo.port.android.BluetoothPort;

import java.io.IOException;
import java.io.InputStream;

public class RequestHandler implements Runnable {

    private static final long POLL_MILLIS = 20;

    @Override
    public void run() {
        BluetoothPort port = BluetoothPort.getInstance();
        try {
            InputStream in = port.getInputStream();
            // Polls rather than blocks, so that a closed port is noticed even when the stream
            // stays open.
            while (port.isConnected() && !Thread.currentThread().isInterrupted()) {
                if (in.available() > 0) {
                    int value = in.read();
                    if (value < 0) {
                        break;
                    }
                    port.received(value);
                } else {
                    Thread.sleep(POLL_MILLIS);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
