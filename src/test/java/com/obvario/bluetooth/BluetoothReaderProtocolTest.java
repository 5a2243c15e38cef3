package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.reader.CardReaderStandIn;

/**
 * The reader protocol under the app: framing and checksums, the mutual authentication, and the
 * reader's error replies, against the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderProtocolTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final byte[] KEY = "ACR1255U-J1 Auth".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};
    private static final byte[] UID = {0x04, 0x1A, 0x2B, 0x3C};

    private final CardReaderStandIn standIn = new CardReaderStandIn(ADDRESS, KEY);
    private final List<String> events = new ArrayList<>();
    private BluetoothReader reader;

    @Before
    public void connect() {
        Context context = RuntimeEnvironment.getApplication();
        standIn.attach(context);
        final BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
        final BluetoothReaderManager manager = new BluetoothReaderManager();
        manager.setOnReaderDetectionListener(r -> reader = r);
        callback.setOnConnectionStateChangeListener((gatt, state, newState) -> manager.detectReader(gatt, callback));
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager.getAdapter().getRemoteDevice(ADDRESS).connectGatt(context, false, callback);

        assertTrue(reader instanceof Acr1255uj1Reader);
        reader.setOnAuthenticationCompleteListener((r, error) -> events.add("auth " + error));
        reader.setOnResponseApduAvailableListener((r, apdu, error) -> events.add("apdu " + hex(apdu) + " " + error));
        reader.setOnEscapeResponseAvailableListener((r, response, error) -> events.add("escape " + hex(response) + " " + error));
        reader.setOnEnableNotificationCompleteListener((r, result) -> events.add("notifications " + result));
        assertTrue(reader.enableNotification(true));
        assertEquals("[notifications 0]", events.toString());
        events.clear();
    }

    @Test
    public void authenticationWithTheReaderKeyOnly() {
        byte[] wrongKey = Arrays.copyOf(KEY, 16);
        wrongKey[15] ^= 1;
        assertTrue(reader.authenticate(wrongKey));
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        reader.transmitApdu(GET_UID);
        // Refused by the reader: authentication failed, then the commands are unauthorised (6).
        assertEquals("[auth 8, escape null 6, apdu null 6]", events.toString());
        assertFalse(standIn.isAuthenticated());

        events.clear();
        assertTrue(reader.authenticate(KEY));
        assertEquals("[auth 0]", events.toString());
        assertTrue(standIn.isAuthenticated());
        standIn.putCard(new SimulatedClassicCard(UID, 0x08, false));
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        reader.transmitApdu(GET_UID);
        assertEquals("[auth 0, escape E1 00 00 40 01 0, apdu 04 1A 2B 3C 90 00 0]", events.toString());
    }

    @Test
    public void framesWithABadChecksumAreDroppedAndLongFramesGoInPackets() {
        authenticateAndPoll();
        SimulatedClassicCard card = new SimulatedClassicCard(UID, 0x08, false);
        byte[] data = new byte[48];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        standIn.putCard(card);
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x82, 0, 0, 6, -1, -1, -1, -1, -1, -1});
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x86, 0, 0, 5, 1, 0, 4, 0x60, 0});
        byte[] write = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xD6, 0, 4, 48}, 53);
        System.arraycopy(data, 0, write, 5, 48);
        reader.transmitApdu(write);
        assertArrayEquals(Arrays.copyOfRange(data, 16, 32), card.block(5));

        events.clear();
        standIn.corruptNextReply();
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0xB0, 0, 4, 48});
        assertEquals("[]", events.toString());
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0xB0, 0, 4, 48});
        assertEquals("[apdu " + hex(data) + " 90 00 0]", events.toString());
    }

    @Test
    public void errorReplies() {
        authenticateAndPoll();
        reader.transmitApdu(GET_UID);
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x77, 0});
        standIn.putCard(new SimulatedClassicCard(UID, 0x08, false));
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x86, 0, 0, 5, 1, 0, 4, 0x60, 0});
        // No card: the command failed (1007); unknown escape command: invalid (3); a refused
        // card operation comes back as the card's status word.
        assertEquals("[apdu null 1007, escape null 3, apdu 63 00 0]", events.toString());
    }

    @Test
    public void shortEscapeReplyDuringAuthenticationFailsIt() {
        reader.mAuthState = 1;
        reader.handleEscapeResponse(new byte[] {(byte) 0xE1, 0, 0}, 0);
        assertEquals("[auth 8]", events.toString());
        assertEquals(0, reader.mAuthState);
    }

    private void authenticateAndPoll() {
        reader.authenticate(KEY);
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        assertTrue(standIn.isPolling());
        events.clear();
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(builder.length() > 0 ? " " : "").append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
