// Stands in for the printer, a device that can't be had here: a Robolectric shadow of
// BluetoothDevice whose every socket leads to a printer played on the socket's pipes. The printer
// reads all that is sent, keeps and prints the CPCL text lines, and answers each status request
// (ENQ) with the status it is given.
package org.apache.cordova.toast;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {

    /** The answer to each status request; null: the printer does not answer. */
    static volatile Integer status = 0;
    /** False: the printer is off, so a connect fails. */
    static volatile boolean reachable = true;
    /** Each CPCL line received, in order. */
    static final List<String> lines = new CopyOnWriteArrayList<String>();

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Created by Robolectric without Android's constructor.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        // Makes the socket's connect throw, as a device that is off does.
        if (!reachable) {
            link.setConnectException(new IOException("The printer is off"));
            socket.close();
        }
        Thread printer = new Thread(() -> play(link.getOutputStreamSink(), link.getInputStreamFeeder()));
        // Daemon, so that a printer still blocked reading does not keep the JVM alive.
        printer.setDaemon(true);
        printer.start();
        return socket;
    }

    private static void play(InputStream received, OutputStream answers) {
        StringBuilder line = new StringBuilder();
        try {
            // Reads until the link ends, when read gives -1 or throws.
            for (int value = received.read(); value >= 0; value = received.read()) {
                if (value == 0x05) {
                    // status is read once, so a change from the test cannot split the check from
                    // the write.
                    Integer answer = status;
                    if (answer != null) {
                        // write(int) sends the low 8 bits only, so the status must fit one byte.
                        answers.write(answer);
                        answers.flush();
                    }
                } else if (value == '\n') {
                    // trim drops the carriage return of CPCL's CR LF line ends.
                    String text = line.toString().trim();
                    line.setLength(0);
                    lines.add(text);
                    // A graphic is shown by its header alone: width in bytes, height, x, y.
                    System.out.println("printer: " + (text.startsWith("EG ") ? text.substring(0, text.lastIndexOf(' ')) : text));
                } else {
                    // Each byte is taken as one character, which holds for the ASCII labels
                    // CPCLPrinter sends.
                    line.append((char) value);
                }
            }
        } catch (IOException e) {
            // The link is gone.
        }
    }
}
