/*
 * Keeps a Bluetooth LE link to an external NFC card reader and offers it to the app as a blocking
 * APDU channel. onCreate builds the GATT callback and reader manager, then connects to the address
 * stored in preferences. On connection the manager detects the reader type; setListener wires its
 * callbacks, activateReader bonds or enables notifications, and authenticate runs one second
 * later. Authentication completion starts auto-polling and, after two seconds, sends the
 * sleep-time escape command. When the reader reports card status 2, tagDetected gives a tag worker
 * to the delegate, and transmitApduSync shares the response and countDownLatch fields with the
 * response listener. onResume and onPause must be paired: they register and unregister the bond
 * receiver and reconnect or disconnect.
 */
package com.syvidex.nuentry.nfcexternal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obvario.bluetooth.Acr1255uj1Reader;
import com.obvario.bluetooth.Acr3901us1Reader;
import com.obvario.bluetooth.BluetoothReader;
import com.obvario.bluetooth.BluetoothReaderGattCallback;
import com.obvario.bluetooth.BluetoothReaderManager;
import com.syvidex.nuentry.App;
import com.syvidex.nuentry.nfc.NfcDelegate;
import com.syvidex.nuentry.nfcexternal.workers.ExternalNfcTagClassicEV1;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExternalNfcReader {

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String DEFAULT_3901_MASTER_KEY = "FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF";
    private static final String DEFAULT_1255_MASTER_KEY = "ACR1255U-J1 Auth";
    private static final String DEFAULT_3901_APDU_COMMAND = "80 84 00 00 08";
    private static final String DEFAULT_1255_APDU_COMMAND = "FF B0 00 04 01";
    private static final String DEFAULT_3901_ESCAPE_COMMAND = "02";
    private static final String DEFAULT_1255_ESCAPE_COMMAND = "E0 00 00 18 00";

    /**
     * Escape commands sent by startPolling and stopPolling; the two arrays differ only in their
     * last byte.
     */
    private static final byte[] AUTO_POLLING_START = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x01};
    private static final byte[] AUTO_POLLING_STOP = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x00};

    private static final String DEVICE_INFO_SYSTEM_ID = "systemId";

    private static final String DEVICE_INFO_MODEL_NUM_STRING = "modelNum";

    private static final String DEVICE_INFO_SERIAL_NUM_STRING = "serialNum";

    private static final String DEVICE_INFO_FW_REV_STRING = "fwRev";

    private static final String DEVICE_INFO_HW_REV_STRING = "hwRev";

    private static final String DEVICE_INFO_MANUFACTURER_NAME_STRING = "manufacturerName";

    private static final String BATTERY_LEVEL_2_STRING = "batteryLv2";

    private static final String BATTERY_LEVEL_STRING = "batteryLv";

    private static final String BATTERY_STATUS_2_STRING = "batteryStatus2";

    private static final String BATTERY_STATUS_STRING = "batteryStatus";

    private static final String SLOT_STATUS_2_STRING = "cardStatus2";

    private static final String SLOT_STATUS_STRING = "cardStatus";

    private static final String ESCAPE_RESPONSE = "escapeResponse";

    private static final String ESCAPE_COMMAND = "escapeCommand";

    private static final String ATR_STRING = "atr";

    private static final String RESPONSE_APDU = "responseApdu";

    private static final String APDU_COMMAND = "apduCommand";

    private static final String AUTHENTICATION_KEY = "authenticatinKey";

    String[] apduCommands = new String[]{"FF 82 00 00 06 F1 FF FF FF FF FF", "FF 86 00 00 05 01 00 04 60 00",
            "FF D6 00 07 10 F1 FF FF FF FF FF FF 07 80 69 FF FF FF FF FF FF"};
    private int commandIndex = 0;
    private ProgressDialog mProgressDialog;
    private String mDeviceName;
    private String mDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothReaderGattCallback mGattCallback;
    /**
     * Written by updateConnectionState and by the GATT error branch. It is 0 after a failure or
     * teardown, 1 while connectGatt is pending and 3 once a disconnect is requested; any other
     * newState from the callback is stored as it comes. onResume reconnects only on 0 or 3.
     */
    private int mConnectState = 0;

    private BluetoothReaderManager mBluetoothReaderManager;
    private BluetoothReader mBluetoothReader;
    /**
     * Recreated with count 1 by each transmitApdu, and counted down by responseReceived so
     * transmitApduSync can stop waiting. Only one outstanding command is tracked, because a new
     * transmit replaces the latch.
     */
    private CountDownLatch countDownLatch;
    /**
     * Last result written by responseReceived, null when the reader reported an error.
     * transmitApduSync reads it after await returns.
     */
    private byte[] response;

    public static final String TAG = ExternalNfcReader.class.getSimpleName();

    /**
     * Reacts to bond-state broadcasts only when the detected reader is an Acr3901us1Reader, the
     * type on which activateReader starts bonding. Once bonded it enables notifications. It shows
     * a progress dialog while bonding and dismisses it for any other bond state.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (mBluetoothReader instanceof Acr3901us1Reader) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    Log.i(TAG, "ACTION_BOND_STATE_CHANGED");
                    if (mBluetoothReaderManager == null) {
                        Log.w(TAG, "Unable to initialize BluetoothReaderManager.");
                        return;
                    }

                    final BluetoothManager bluetoothManager = (BluetoothManager) context
                            .getSystemService(Context.BLUETOOTH_SERVICE);
                    if (bluetoothManager == null) {
                        Log.w(TAG, "Unable to initialize BluetoothManager.");
                        return;
                    }

                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                    if (bluetoothAdapter == null) {
                        Log.w(TAG, "Unable to initialize BluetoothAdapter.");
                        return;
                    }

                    // Looks up the device by the address read from preferences, not from the
                    // intent. A bond change of any device therefore triggers this check of the
                    // configured reader.
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    if (device != null) {
                        final int bondState = device.getBondState();
                        Log.i(TAG, "BroadcastReceiver - getBondState. state = " + getBondingStatusString(bondState));

                        if (bondState == BluetoothDevice.BOND_BONDED && mBluetoothReader != null) {
                            mBluetoothReader.enableNotification(true);
                        }

                        if (bondState == BluetoothDevice.BOND_BONDING) {
                            // Kept in mProgressDialog so a later broadcast or onResume can dismiss
                            // it.
                            mProgressDialog = ProgressDialog.show(
                                    context,
                                    "ACR3901U-S1",
                                    "Bonding...");
                        } else {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Works on mBluetoothReader, which onReaderDetection sets to the same reader just before
     * calling this. Only the response-APDU, card-status-change and authentication-complete
     * listeners drive behaviour; the battery-level listener only logs and the rest are empty.
     */
    private void setListener(BluetoothReader reader) {
        if (mBluetoothReader instanceof Acr1255uj1Reader) {
            ((Acr1255uj1Reader) mBluetoothReader)
                    .setOnBatteryLevelChangeListener(new Acr1255uj1Reader.OnBatteryLevelChangeListener() {
                        @Override
                        public void onBatteryLevelChange(
                                BluetoothReader bluetoothReader, final int batteryLevel) {
                            Log.i(TAG, "mBatteryLevelListener data: " + batteryLevel);
                        }
                    });
        }
        mBluetoothReader.setOnCardStatusChangeListener(new BluetoothReader.OnCardStatusChangeListener() {
            @Override
            public void onCardStatusChange(BluetoothReader bluetoothReader, final int sta) {
                Log.i(TAG, "mCardStatusListener sta: " + sta);
                Log.e("EXNFC", Integer.toString(sta));
                // Status 2 is the value getCardStatusString names "Present.". tagDetected is
                // posted with zero delay so it runs on the main handler's looper rather than on
                // the thread delivering this callback.
                if (sta == 2) {
                    App.getInstance().mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tagDetected();
                        }
                    }, 0);
                }
            }
        });
        mBluetoothReader.setOnAuthenticationCompleteListener(new BluetoothReader.OnAuthenticationCompleteListener() {
            @Override
            public void onAuthenticationComplete(BluetoothReader bluetoothReader, final int errorCode) {
                // The error code is only logged, so polling starts whether authentication
                // succeeded or failed.
                if (errorCode == 0) {
                    Log.e("EXNFC", "success");
                } else
                    Log.e("EXNFC", "failure");
                // Auto-polling starts at once and the sleep-time escape command follows 2000 ms
                // later, so the two escape commands are spaced apart.
                App.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPolling();
                    }
                }, 0);
                App.getInstance().mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setReaderSleepingTime();
                    }
                }, 2000);
            }
        });
        mBluetoothReader.setOnAtrAvailableListener(new BluetoothReader.OnAtrAvailableListener() {
            @Override
            public void onAtrAvailable(BluetoothReader bluetoothReader, final byte[] atr,
                                       final int errorCode) {
            }
        });
        mBluetoothReader.setOnCardPowerOffCompleteListener(new BluetoothReader.OnCardPowerOffCompleteListener() {
            @Override
            public void onCardPowerOffComplete(BluetoothReader bluetoothReader,
                                               final int result) {
            }
        });
        mBluetoothReader.setOnResponseApduAvailableListener(new BluetoothReader.OnResponseApduAvailableListener() {
            @Override
            public void onResponseApduAvailable(BluetoothReader bluetoothReader,
                                                final byte[] apdu, final int errorCode) {
                // A reader error code or a trailing 63 00 both reach responseReceived as null, so
                // transmitApduSync returns null for either. Otherwise the whole APDU, status bytes
                // included, is passed on.
                if (errorOccurred(apdu, errorCode))
                    responseReceived(null);
                else
                    responseReceived(apdu);
            }
        });
        mBluetoothReader.setOnEscapeResponseAvailableListener(new BluetoothReader.OnEscapeResponseAvailableListener() {
            @Override
            public void onEscapeResponseAvailable(BluetoothReader bluetoothReader,
                                                  final byte[] response, final int errorCode) {
            }
        });
        if (mBluetoothReader instanceof Acr3901us1Reader) {
            ((Acr3901us1Reader) mBluetoothReader)
                    .setOnBatteryStatusAvailableListener(new Acr3901us1Reader.OnBatteryStatusAvailableListener() {
                        @Override
                        public void onBatteryStatusAvailable(BluetoothReader bluetoothReader,
                                                             final int batteryStatus, final int errorCode) {
                        }
                    });
        }
        mBluetoothReader.setOnCardStatusAvailableListener(new BluetoothReader.OnCardStatusAvailableListener() {
            @Override
            public void onCardStatusAvailable(BluetoothReader bluetoothReader,
                                              final int cardStatus, final int errorCode) {
            }
        });
        mBluetoothReader.setOnEnableNotificationCompleteListener(new BluetoothReader.OnEnableNotificationCompleteListener() {
            @Override
            public void onEnableNotificationComplete(BluetoothReader bluetoothReader,
                                                     final int result) {
            }
        });
    }

    /**
     * Sent as an escape command, only while a reader is present.
     */
    private void setReaderSleepingTime() {
        byte cmd[] = new byte[]{(byte) 0xE0, (byte) 0x00, (byte) 0x00, (byte) 0x48, (byte) 0x04};
        if (mBluetoothReader != null)
            mBluetoothReader.transmitEscapeCommand(cmd);
    }

    /**
     * Uses the DEFAULT_1255_MASTER_KEY text for whatever reader type was detected, converting its
     * UTF-8 bytes through the Utils hex helpers. Any exception, such as an unsupported encoding,
     * is swallowed; then no authentication starts and, with it, no polling.
     */
    public void authenticate() {
        if (mBluetoothReader != null) {
            try {
                byte[] masterKey = Utils.getStringinHexBytes(Utils.toHexString(DEFAULT_1255_MASTER_KEY.getBytes("UTF-8")));
                mBluetoothReader.authenticate(masterKey);
            } catch (Exception e) {
            }
        }
    }

    /**
     * No-op until a reader is detected, and again after a disconnect clears mBluetoothReader.
     */
    public void startPolling() {
        if (mBluetoothReader != null) {
            mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_START);
        }
    }

    /**
     * Same guard as startPolling; the stop command differs only in its final byte.
     */
    public void stopPolling() {
        if (mBluetoothReader != null) {
            mBluetoothReader.transmitEscapeCommand(AUTO_POLLING_STOP);
        }
    }

    /**
     * A fresh latch is created before sending so the response to this command counts down the new
     * latch. The latch exists even when the send returns false. If no response callback follows, a
     * synchronous caller waits the full timeout.
     */
    public void transmitApdu(byte apdu[]) {
        if (mBluetoothReader != null) {
            countDownLatch = new CountDownLatch(1);
            if (mBluetoothReader.transmitApdu(apdu) == false)
                Log.e(TAG, "apdu failure");
        }
    }

    /**
     * Acr3901us1Reader starts bonding, and its result arrives through mBroadcastReceiver, which
     * then enables notifications. Acr1255uj1Reader enables notifications directly. The casts use
     * mBluetoothReader, which must already equal reader.
     */
    private void activateReader(BluetoothReader reader) {
        if (reader != null) {
            if (reader instanceof Acr3901us1Reader) {
                ((Acr3901us1Reader) mBluetoothReader).startBonding();
            } else if (mBluetoothReader instanceof Acr1255uj1Reader) {
                mBluetoothReader.enableNotification(true);
            }
        }
    }

    /**
     * Builds the connect, detect, activate and authenticate chain once, then starts the first
     * connection. The address is read here only, so a changed preference takes effect on the next
     * onCreate.
     */
    public void onCreate(final Context activity) {
        // Variable initialization
        mDeviceName = "Device name";
        mDeviceAddress = App.getPreferences().getPrefExternalNfcAddress();

        /*
         * GATT callback for the BLE connection to the reader; its listener
         * tracks the GATT connection state.
         */
        mGattCallback = new BluetoothReaderGattCallback();

        // Register listener of GATT connection state
        mGattCallback
                .setOnConnectionStateChangeListener(new BluetoothReaderGattCallback.OnConnectionStateChangeListener() {
                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int state,
                                                        final int newState) {
                        // GATT callbacks are moved onto the main thread, so state updates and GATT
                        // teardown run there.
                        App.getInstance().runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (state == BluetoothGatt.GATT_SUCCESS) {
                                    updateConnectionState(newState);
                                    // newState 2 leads to reader-type detection on this gatt.
                                    // newState 0 drops the reader and closes the GATT, which turns
                                    // later commands into no-ops and leaves connectReader nothing
                                    // old to clear.
                                    if (newState == 2) {
                                        /*
                                         * Detect Reader Type
                                         */
                                        if (mBluetoothReaderManager != null)
                                            mBluetoothReaderManager.detectReader(gatt, mGattCallback);
                                    } else if (newState == 0) {
                                        mBluetoothReader = null;
                                        if (mBluetoothGatt != null) {
                                            mBluetoothGatt.close();
                                            mBluetoothGatt = null;
                                        }
                                    }
                                } else {
                                    // Error occurs
                                    mConnectState = 0;
                                }
                            }
                        });
                    }
                });

        /*
         * Instantiate BluetoothReaderManager.
         */
        mBluetoothReaderManager = new BluetoothReaderManager();

        // Set listener for detecting reader
        mBluetoothReaderManager
                .setOnReaderDetectionListener(new BluetoothReaderManager.OnReaderDetectionListener() {
                    @Override
                    public void onReaderDetection(BluetoothReader reader) {
                        if (reader instanceof Acr3901us1Reader) {
                            Log.v(TAG, "On Acr3901us1Reader Detected.");
                        } else if (reader instanceof Acr1255uj1Reader) {
                            Log.v(TAG, "On Acr1255uj1Reader Detected.");
                        }
                        // Reader detected
                        mBluetoothReader = reader;
                        setListener(reader);

                        /*
                         * Activate the reader: bonding for ACR3901U-S1,
                         * notifications for ACR1255U-J1.
                         */
                        activateReader(reader);

                        // Authentication runs 1000 ms after activation. For the bonding reader
                        // this delay is not tied to bonding finishing.
                        App.getInstance().mainHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                authenticate();
                            }
                        }, 1000);
                    }
                });

        // Connects at once; the pending-or-error result is not used here.
        connectReader(activity);

    }


    /**
     * Registers the bond receiver each time it is called, so onPause must unregister it before the
     * next onResume registers it again.
     */
    public void onResume(final Context activity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        activity.registerReceiver(mBroadcastReceiver, intentFilter);

        // Reconnect after onPause disconnected the reader.
        if (mConnectState == 0 || mConnectState == 3) {
            // Reconnects only from state 0 or 3, the values disconnectReader leaves after onPause.
            // A pending connect in state 1 is not restarted.
            connectReader(activity);
        }

        // Clears a bonding dialog still showing from before the pause.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Only requests the disconnect. The GATT is closed later, when the callback reports newState
     * 0.
     */
    public void onPause(Activity activity) {
        activity.unregisterReceiver(mBroadcastReceiver);
        disconnectReader();
    }

    /**
     * Connect to bluetooth device
     *
     * @return true: pending, false: error
     */
    private boolean connectReader(Context activity) {
        // Any Throwable from the Bluetooth calls is printed and reported as false.
        boolean result = false;

        try {
            /*
             * Connect to the GATT server on the Bluetooth LE device
             */
            final BluetoothManager bluetoothManager = (BluetoothManager) activity
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.w(TAG, "Unable to initialize BluetoothManager.");
                updateConnectionState(0);
            } else {
                final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
                    updateConnectionState(0);
                } else {
                    // The previous GATT is disconnected and closed before connecting again, so
                    // mBluetoothGatt holds at most one connection.
                    if (mBluetoothGatt != null) {
                        Log.i(TAG, "Clear old GATT connection");
                        mBluetoothGatt.disconnect();
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                    }

                    // getRemoteDevice throws on a malformed address, and the catch turns that into
                    // a false result.
                    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    if (device == null) {
                        Log.w(TAG, "Device not found. Unable to connect.");
                    } else {
                        // State 1 marks the connect as pending until the GATT callback reports
                        // back.
                        updateConnectionState(1);

                        // We want to directly connect to the device, so we are
                        // setting the autoConnect parameter to false.
                        mBluetoothGatt = device.connectGatt(activity, false, mGattCallback);

                        result = true;
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Disconnect current bluetooth device
     */
    private void disconnectReader() {
        // With no GATT the state goes straight to 0. Otherwise 3 is recorded and the connection
        // callback completes the teardown.
        if (mBluetoothGatt == null) {
            updateConnectionState(0);
        } else {
            updateConnectionState(3);
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Values 0 to 100 become text such as 85 -> "85%". Anything outside the range, such as -1 or
     * 101, yields "Unknown.".
     */
    private String getBatteryLevelString(int batteryLevel) {
        String batteryLevelString = "Unknown.";

        if (batteryLevel >= 0 && batteryLevel <= 100) {
            batteryLevelString = String.valueOf(batteryLevel) + '%';
        }

        return batteryLevelString;
    }

    /**
     * 0, 254 and 255 have their own text. Every other value, for example 30, is reported as low.
     */
    private String getBatteryStatusString(int batteryStatus) {
        String batteryStatusString = null;

        if (batteryStatus == 0) {
            batteryStatusString = "No battery.";
        } else if (batteryStatus == 254) {
            batteryStatusString = "The battery is full.";
        } else if (batteryStatus == 255) {
            batteryStatusString = "The USB is plugged.";
        } else {
            batteryStatusString = "The battery is low.";
        }

        return batteryStatusString;
    }

    private String getBondingStatusString(int bondingStatus) {
        String bondingStatusString = "BOND UNKNOWN.";

        if (bondingStatus == BluetoothDevice.BOND_BONDED) {
            bondingStatusString = "BOND BONDED";
        } else if (bondingStatus == BluetoothDevice.BOND_NONE) {
            bondingStatusString = "BOND NONE";
        } else if (bondingStatus == BluetoothDevice.BOND_BONDING) {
            bondingStatusString = "BOND BONDING";
        }

        return bondingStatusString;
    }

    /**
     * Only 1, 2, 3 and 255 are named; every other value keeps the unknown text.
     */
    private String getCardStatusString(int cardStatus) {
        String cardStatusString = "The card status is unknown.";

        if (cardStatus == 1) {
            cardStatusString = "Absent.";
        } else if (cardStatus == 2) {
            cardStatusString = "Present.";
        } else if (cardStatus == 3) {
            cardStatusString = "Powered.";
        } else if (cardStatus == 255) {
            cardStatusString = "Power saving mode.";
        }

        return cardStatusString;
    }

    /**
     * Code 0 maps to an empty string, so a success adds no text. Unlisted codes, such as 9 or
     * 1003, give "Unknown error.".
     */
    private String getErrorString(int errorCode) {
        String errorMessage = "Unknown error.";

        if (errorCode == 0) {
            errorMessage = "";
        } else if (errorCode == 1) {
            errorMessage = "The checksum is invalid.";
        } else if (errorCode == 6) {
            errorMessage = "Authentication is required.";
        } else if (errorCode == 4) {
            errorMessage = "The command ID is unknown.";
        } else if (errorCode == 5) {
            errorMessage = "The card operation failed.";
        } else if (errorCode == 2) {
            errorMessage = "The data length is invalid.";
        } else if (errorCode == 3) {
            errorMessage = "The command is invalid.";
        } else if (errorCode == 8) {
            errorMessage = "Authentication is failed.";
        } else if (errorCode == 7) {
            errorMessage = "The battery is low.";
        } else if (errorCode == 1000) {
            errorMessage = "Error characteristic is not found.";
        } else if (errorCode == 1001) {
            errorMessage = "Write command to reader is failed.";
        } else if (errorCode == 1002) {
            errorMessage = "Timeout.";
        } else if (errorCode == 1005) {
            errorMessage = "Undefined error.";
        } else if (errorCode == 1006) {
            errorMessage = "Received data error.";
        } else if (errorCode == 1007) {
            errorMessage = "The command failed.";
        }

        return errorMessage;
    }

    /**
     * With code 0, a null or empty response gives "" and any other bytes are hex-encoded by Utils.
     * A nonzero code returns the error text in place of the bytes.
     */
    private String getResponseString(byte[] response, int errorCode) {
        String responseString = "";

        if (errorCode == 0) {
            if (response != null) {
                if (response.length > 0) {
                    responseString = Utils.toHexString(response);
                }
            }
        } else {
            responseString = getErrorString(errorCode);
        }

        return responseString;
    }

    /**
     * The only setter of mConnectState apart from the GATT error branch in onCreate.
     */
    private void updateConnectionState(int connectionState) {
        mConnectState = connectionState;
    }

    /**
     * Blocks the calling thread for up to 2000 ms until responseReceived counts the latch down. If
     * no response arrives in time, await just returns and null is returned. A reader error or a
     * 63 00 status comes back as null.
     */
    public byte[] transmitApduSync(byte apdu[]) {
        // Cleared first, so both a timeout and a reader error leave null as the result.
        response = null;
        transmitApdu(apdu);
        try {
            // Returns on countdown or after 2000 ms, whichever comes first. A timeout shows only
            // as response still being null, since the await result is not used.
            countDownLatch.await(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * The response is stored before the countdown, so the thread released from await sees this
     * value.
     */
    private void responseReceived(byte[] apdu) {
        response = apdu;
        countDownLatch.countDown();
    }

    /**
     * True for any nonzero code. With code 0, a response of at least two bytes ending in 0x63 0x00
     * also counts as an error. For example, 12 34 90 00 passes and 12 34 63 00 fails.
     */
    private boolean errorOccurred(byte[] apdu, int errorCode) {
        boolean e;
        e = !(errorCode == 0);
        if (!e && apdu.length >= 2 && apdu[apdu.length - 2] == 0x63 && apdu[apdu.length - 1] == 0x00)
            e = true;
        return e;
    }

    /**
     * Held weakly so this reader does not keep the delegate alive; once the delegate is collected,
     * tagDetected does nothing.
     */
    private WeakReference<NfcDelegate> nfcDelegateWeak;

    public void setNfcDelegate(NfcDelegate nfcDelegate) {
        nfcDelegateWeak = new WeakReference<>(nfcDelegate);
    }


    /**
     * Builds a new tag worker for each detection, passing this reader and the company key as read
     * at that moment.
     */
    public void tagDetected() {
        if (nfcDelegateWeak != null) {
            NfcDelegate delegate = nfcDelegateWeak.get();
            if (delegate != null) {
                String companyKey = App.mainManager.getCompanyKey();
                ExternalNfcTagClassicEV1 tag = new ExternalNfcTagClassicEV1(this, companyKey);
                delegate.tagDetected(tag);
            }
        }
    }


}
