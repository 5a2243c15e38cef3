/*
 * Adds a camera QR reader, manual barcode entry and a torch toggle to the NFC scan screen. Decoded
 * QR text and typed barcodes both go to App.mainManager.checkTicket with no tag id or tag data.
 * When event and device pairing is enabled, NFC handling is turned off and a pairing message is
 * shown instead. Otherwise NFC follows the scan setting.
 */
package com.syvidex.nuentry;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class ScanFragmentWithCamera extends ScanFragment {

    /**
     * Set in onViewCreated and used by the torch toggle.
     */
    private QRCodeReaderView mydecoderview;

    public ScanFragmentWithCamera() {

    }

    /**
     * Only a successful read starts a check. A missing camera is only logged, and frames without a
     * code are ignored.
     */
    private QRCodeReaderView.OnQRCodeReadListener qrListener = new QRCodeReaderView.OnQRCodeReadListener() {
        @Override
        public void onQRCodeRead(final String text, final PointF[] points) {
            qrDetected(text);
        }

        @Override
        public void cameraNotFound() {
            Log.d("QR", "Camera not found");
        }

        @Override
        public void QRCodeNotFoundOnCamImage() {
        }
    };

    private void qrDetected(String qrString) {
        Log.d("ticketresult", "check");
        processBarcode(qrString);
    }

    /**
     * Uses its own layout and always hides the inherited NFC message. For example, with pairing
     * enabled and NFC scanning enabled, useNfc is false and only the pairing message shows. With
     * pairing off, NFC follows scanNfcEnabled. configureNfcManager stores that choice, so the
     * inherited onResume applies it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_with_camera, container, false);

        View nfcMessageView = view.findViewById(R.id.nfcMessageView);
        nfcMessageView.setVisibility(View.GONE);

        View nfcPairingMessageView = view.findViewById(R.id.nfcPairingMessageView);
        boolean useNfcPairingCameraMode = App.mainManager.eventAndDevicePairingEnabled();
        boolean useNfc = useNfcPairingCameraMode == false && App.mainManager.scanNfcEnabled();

        nfcPairingMessageView.setVisibility(useNfcPairingCameraMode ? View.VISIBLE : View.GONE);
        configureNfcManager(useNfc);

        return view;
    }

    /**
     * The typed text is checked as entered, even when empty, and unlike camera reads it is not
     * gated by page visibility.
     */
    private void showManualEntry(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Please enter the barcode:");

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Check",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String barcode = input.getText().toString();
                App.mainManager.checkTicket(barcode, null, null, getActivity());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

        // simulate a tap on the input so it gains focus and the keyboard opens
        Handler handler = new Handler();
        // The touch events are posted 200 ms after show() on a Handler bound to the calling
        // thread's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view passed in here, so the decoder and buttons come from the same
        // layout.
        mydecoderview = (QRCodeReaderView) getView().findViewById(R.id.qrdecoderview);
        mydecoderview.setOnQRCodeReadListener(qrListener);

        setupMainView(view);
    }



    private void setupMainView(View view) {
        Button manualEntryButton = (Button)view.findViewById(R.id.manualEntryButton);
        Button torchButton = (Button)view.findViewById(R.id.torchButton);

        manualEntryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualEntry();
            }
        });

        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTorch();
            }
        });
    }

    /**
     * Switches to torch from any other flash mode, for example off or auto, and switches back to
     * off only from torch. Errors, such as no open camera or a null flash mode, are ignored and
     * the torch stays as it was.
     */
    private void toggleTorch() {
        try {
            Camera.Parameters p = mydecoderview.getCameraManager().getCamera().getParameters();
            p.setFlashMode(p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            mydecoderview.getCameraManager().getCamera().setParameters(p);

        } catch(Exception ex) {

        }
    }

    private void processBarcode(String qrString){
        // Camera reads are dropped while this page is not visible, so a camera still running in
        // the background does not check tickets.
        if (isScanFragmentVisible){

            App.mainManager.checkTicket(qrString, null, null, getActivity());
        }
    }
}
