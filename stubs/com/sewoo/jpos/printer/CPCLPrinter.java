// Replaces the CPCL printer class of the printer maker's Android SDK, which is not served: it builds
// a CPCL label, with text drawn in Android's fonts as one-bit graphics, sends it through the shared
// BluetoothPort, and asks the printer for its status.
package com.sewoo.jpos.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sewoo.port.android.BluetoothPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CPCLPrinter {

    /** ENQ: the printer answers it with one byte of status bits. */
    private static final byte STATUS_REQUEST = 0x05;
    private static final long ANSWER_TIMEOUT_MILLIS = 1000;

    private final BluetoothPort port = BluetoothPort.getInstance();
    private final ByteArrayOutputStream form = new ByteArrayOutputStream();
    private int status;

    /** Starts a label: "! offset resolutions height quantity", then its width in dots. */
    public void setForm(int offset, int horizontalResolution, int verticalResolution, int height, int width, int quantity) {
        form.reset();
        append("! " + offset + " " + horizontalResolution + " " + verticalResolution + " " + height + " " + quantity);
        append("PAGE-WIDTH " + width);
    }

    /** 0 continuous paper, 1 labels with a black mark, 2 labels with a gap between them. */
    public void setMedia(int paperType) {
        if (paperType == 0) {
            append("JOURNAL");
        } else {
            append(paperType == 1 ? "BAR-SENSE" : "GAP-SENSE");
            append("FORM");
        }
    }

    /**
     * Draws the text in Android's default font, fontSize pixels high, into a row width dots wide
     * at y; alignment 0 left, 1 centre, 2 right.
     */
    public void printAndroidFont(String text, int width, int fontSize, int y, int alignment) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.values()[alignment]);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        Bitmap bitmap = Bitmap.createBitmap(width, metrics.descent - metrics.ascent, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, width * alignment / 2f, -metrics.ascent, paint);
        appendGraphic(bitmap, 0, y);
    }

    /** Ends the label with PRINT and sends it; IOException when the port can't send it. */
    public void printForm() throws IOException {
        append("PRINT");
        byte[] label = form.toByteArray();
        form.reset();
        port.write(label);
    }

    /** Asks the printer for its status: the answer, or -1 when none comes in time. */
    public int printerCheck() {
        try {
            port.clearReceived();
            port.write(new byte[] {STATUS_REQUEST});
            int answer = port.nextReceived(ANSWER_TIMEOUT_MILLIS);
            if (answer >= 0) {
                status = answer;
            }
            return answer;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** The last status answer: 1 busy, 2 paper empty, 4 cover open, 8 battery low. */
    public int status() {
        return status;
    }

    /** A CPCL EG command: the bitmap as rows of hex bytes, a set bit for each dark pixel. */
    private void appendGraphic(Bitmap bitmap, int x, int y) {
        int widthBytes = (bitmap.getWidth() + 7) / 8;
        StringBuilder command = new StringBuilder("EG " + widthBytes + " " + bitmap.getHeight() + " " + x + " " + y + " ");
        for (int row = 0; row < bitmap.getHeight(); row++) {
            for (int column = 0; column < widthBytes * 8; column += 8) {
                int bits = 0;
                for (int bit = 0; bit < 8 && column + bit < bitmap.getWidth(); bit++) {
                    int pixel = bitmap.getPixel(column + bit, row);
                    if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                        bits |= 0x80 >> bit;
                    }
                }
                command.append(String.format("%02X", bits));
            }
        }
        append(command.toString());
    }

    private void append(String line) {
        byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.US_ASCII);
        form.write(bytes, 0, bytes.length);
    }
}
