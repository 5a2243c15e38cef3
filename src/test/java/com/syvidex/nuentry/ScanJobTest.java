package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Scanning: a QR code in a camera frame and a barcode typed into the manual entry; the ticket
 * check: each status from the ticket's validity window and scan state, with the ticket's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest extends AppDriver {

    @Test
    public void typedBarcodesAreCheckedByValidityWindowAndScanState() {
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putBoolean("pref_show_data_capture", true).commit();
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        String[][] expected = {
                {"B1001", "Ticket Valid"},
                {"B1005", "Not Yet Valid"},
                {"B1006", "No Longer Valid"},
                {"B1007", "Already Scanned"},
                {"B9999", "Ticket Invalid"},
        };
        for (String[] barcodeAndLabel : expected) {
            TicketCheckActivity check = enterBarcode(event, barcodeAndLabel[0]);
            assertEquals(barcodeAndLabel[0], barcodeAndLabel[1], label(check));
            View data = check.findViewById(R.id.ticketData);
            View admit = check.findViewById(R.id.admitButtonsGroup);
            switch (barcodeAndLabel[0]) {
                case "B1001":
                    assertEquals(View.VISIBLE, admit.getVisibility());
                    assertTrue(hasText(layOut(data), "Ada Lovelace"));
                    assertTrue(hasText(data, "T-shirt size"));
                    assertTrue(hasText(data, "1 / 1"));
                    break;
                case "B1007":
                    assertEquals(View.GONE, admit.getVisibility());
                    assertTrue(hasText(layOut(data), "Sam Gate"));
                    assertTrue(hasText(data, " June at "));
                    break;
                default:
                    assertEquals(View.GONE, admit.getVisibility());
            }
            close(check);
        }
    }

    @Test
    public void qrCodeInACameraFrameOpensItsTicketCheck() throws Exception {
        EventActivity event = openEvent("Harbour Jazz Night", "B1008");
        QRCodeReaderView reader = event.findViewById(R.id.qrdecoderview);
        // The preview surface appears, as the device's camera screen would make it.
        reader.surfaceCreated(reader.getHolder());
        reader.surfaceChanged(reader.getHolder(), 0, 320, 240);
        Camera camera = reader.getCameraManager().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);

        shadowOf(camera).invokePreviewCallback(frameShowing("B1008", 320, 240));
        TicketCheckActivity check = next(event, TicketCheckActivity.class);
        waitFor("check", () -> label(check).length() > 0);
        assertEquals("Ticket Valid", label(check));
        assertTrue(hasText(layOut(check.findViewById(R.id.ticketData)), "Finn Olsen"));
    }

    /** An NV21 preview frame: the QR code on white in the luminance plane, neutral chroma. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - 200) / 2;
        int top = (height - 200) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + 200 && y >= top && y < top + 200 && code.get(x - left, y - top);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
