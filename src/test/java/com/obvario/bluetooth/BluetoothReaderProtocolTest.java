/*
 * Drives the app's reader classes along the same path the app uses. connectGatt hands the callback
 * to the manager, the manager detects the reader type, and each test then sends commands and
 * checks the listener events. Every listener appends a short text to events, so an assertion on
 * events.toString() checks both what arrived and in what order. connect clears the list, so each
 * test sees only its own events. The second reader type is tested by replacing standIn and
 * connecting again to its own address.
 */
package com.obvario.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.reader.CardReaderStandIn;

/**
 * The reader protocol under the app: framing and checksums, the mutual authentication, and the
 * reader's error replies, against the reader stand-in (in its contact reader mode for the second
 * reader type).
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderProtocolTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String CONTACT_ADDRESS = "00:11:22:33:44:66";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * The wrong keys in the tests are this key with one bit flipped.
     */
    private static final byte[] KEY = "ACR1255U-J1 Auth".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] GET_UID = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};
    private static final byte[] UID = {0x04, 0x1A, 0x2B, 0x3C};

    private CardReaderStandIn standIn = new CardReaderStandIn(ADDRESS, KEY);
    private final List<String> events = new ArrayList<>();
    /**
     * One callback serves every connection; connect points its state listener at a fresh manager
     * each time.
     */
    private final BluetoothReaderGattCallback callback = new BluetoothReaderGattCallback();
    private BluetoothGatt gatt;
    private BluetoothReader reader;

    @Before
    public void connectTheFirstReader() {
        connect(ADDRESS);
        assertTrue(reader instanceof Acr1255uj1Reader);
    }

    /** Connects to the stand-in as the app does, bonds with a contact reader, turns notifications on. */
    private void connect(String address) {
        Context context = RuntimeEnvironment.getApplication();
        standIn.attach(context);
        final BluetoothReaderManager manager = new BluetoothReaderManager();
        manager.setOnReaderDetectionListener(r -> reader = r);
        callback.setOnConnectionStateChangeListener((g, state, newState) -> manager.detectReader(g, callback));
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(context, false, callback);

        // The contact reader is bonded before anything else is sent to it.
        if (reader instanceof Acr3901us1Reader) {
            assertTrue(((Acr3901us1Reader) reader).startBonding());
        }
        reader.setOnAuthenticationCompleteListener((r, error) -> events.add("auth " + error));
        // Each text holds the kind of event, the bytes in hex and the error code. An empty reply
        // leaves two spaces, as in "apdu  6".
        reader.setOnResponseApduAvailableListener((r, apdu, error) -> events.add("apdu " + Utilities.dumpHex(apdu, "", " ") + " " + error));
        reader.setOnEscapeResponseAvailableListener((r, response, error) -> events.add("escape " + Utilities.dumpHex(response, "", " ") + " " + error));
        reader.setOnCardStatusChangeListener((r, status) -> events.add("card " + status));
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
        // Sent after the failed authentication to show that both kinds of command are refused.
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        reader.transmitApdu(GET_UID);
        // Refused by the reader: authentication failed, then the commands are unauthorised (6).
        assertEquals("[auth 8, escape  6, apdu  6]", events.toString());
        assertFalse(standIn.isAuthenticated());

        events.clear();
        assertTrue(reader.authenticate(KEY));
        assertEquals("[auth 0]", events.toString());
        assertTrue(standIn.isAuthenticated());
        standIn.putCard(new SimulatedClassicCard(UID, 0x08, false));
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        reader.transmitApdu(GET_UID);
        // The card event comes after the escape reply even though the card was placed earlier. The
        // card status is reported only once that escape command has started polling, which
        // authenticateAndPoll also checks.
        assertEquals("[auth 0, escape E1 00 00 40 01 0, card 2, apdu 04 1A 2B 3C 90 00 0]", events.toString());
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
        // The third APDU writes 48 bytes starting at block 4, filling blocks 4 to 6, so block 5
        // holds data bytes 16 to 31, as the assertion checks.
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x82, 0, 0, 6, -1, -1, -1, -1, -1, -1});
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x86, 0, 0, 5, 1, 0, 4, 0x60, 0});
        // copyOf extends the 5-byte header to 53 bytes so the 48 data bytes can be copied in after
        // it.
        byte[] write = Arrays.copyOf(new byte[] {(byte) 0xFF, (byte) 0xD6, 0, 4, 48}, 53);
        System.arraycopy(data, 0, write, 5, 48);
        reader.transmitApdu(write);
        assertArrayEquals(Arrays.copyOfRange(data, 16, 32), card.block(5));

        events.clear();
        standIn.corruptNextReply();
        // The corrupted reply is dropped silently: no error event, nothing at all.
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0xB0, 0, 4, 48});
        assertEquals("[]", events.toString());
        // The repeated read gets all 48 bytes plus 90 00 in one event, so the long reply was put
        // back together from its packets.
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0xB0, 0, 4, 48});
        assertEquals("[apdu " + Utilities.dumpHex(data, "", " ") + " 90 00 0]", events.toString());
    }

    @Test
    public void errorReplies() {
        authenticateAndPoll();
        // Sent before any card is placed.
        reader.transmitApdu(GET_UID);
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x77, 0});
        standIn.putCard(new SimulatedClassicCard(UID, 0x08, false));
        reader.transmitApdu(new byte[] {(byte) 0xFF, (byte) 0x86, 0, 0, 5, 1, 0, 4, 0x60, 0});
        // No card: the command failed (1007); unknown escape command: invalid (3); a refused
        // card operation comes back as the card's status word.
        assertEquals("[apdu  1007, escape  3, card 2, apdu 63 00 0]", events.toString());
    }

    @Test
    public void shortEscapeReplyDuringAuthenticationFailsIt() {
        // The stand-in's answers are held back (its response pipe notifies no more); the test
        // answers the authentication request itself, with the 3-byte escape reply E1 00 00: the
        // 83h message of sequence 0 in the outer frame 05, length, message, check, 0A.
        BluetoothGattCharacteristic pipe = reader.mResponseCharacteristic;
        pipe.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        assertTrue(reader.authenticate(KEY));
        pipe.setValue(Utilities.stringToBytes("05000A" + "83000300000061E10000" + "0A0A"));
        // Called directly, as the Bluetooth stack would call it for a notification.
        callback.onCharacteristicChanged(gatt, pipe);
        assertEquals("[auth 8]", events.toString());

        // That authentication is over: the next one runs.
        pipe.getDescriptor(CCCD).setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertTrue(reader.authenticate(KEY));
        assertEquals("[auth 8, auth 0]", events.toString());
    }

    @Test
    public void notificationsTurnOffAndOnAgainAndAuthenticationWaitsForThem() {
        // The first event, notifications 0, comes from turning them off; connect had already
        // cleared the one from turning them on.
        assertTrue(reader.enableNotification(false));
        // Refused while the notifications are off, and it is not left pending.
        assertFalse(reader.authenticate(KEY));
        assertTrue(reader.enableNotification(true));
        assertTrue(reader.authenticate(KEY));
        assertEquals("[notifications 0, notifications 0, auth 0]", events.toString());
    }

    @Test
    public void contactReaderTakesOnlyItsKeyAndDropsFramesWithABadChecksum() {
        standIn = CardReaderStandIn.contactReader(CONTACT_ADDRESS, KEY);
        connect(CONTACT_ADDRESS);
        assertTrue(reader instanceof Acr3901us1Reader);
        byte[] wrongKey = Arrays.copyOf(KEY, 16);
        // Flips a bit of the first byte, where the other test flipped a bit of the last byte.
        wrongKey[0] ^= 1;
        assertTrue(reader.authenticate(wrongKey));
        reader.transmitApdu(GET_UID);
        // The driver's own failure (8); then the reader wants authentication (6).
        assertEquals("[auth 8, apdu  6]", events.toString());
        assertFalse(standIn.isAuthenticated());

        events.clear();
        assertTrue(reader.authenticate(KEY));
        standIn.putCard(new SimulatedClassicCard(UID, 0x08, false));
        reader.transmitEscapeCommand(new byte[] {0x02, 0x00});
        // Only the next reply is corrupted, so the first GET_UID gets no event and the second one
        // does.
        standIn.corruptNextReply();
        reader.transmitApdu(GET_UID);
        reader.transmitApdu(GET_UID);
        // Card present (2), the serial number "RR000001", and of the two APDU answers only the one
        // with a good checksum.
        assertEquals("[auth 0, card 2, escape 82 08 52 52 30 30 30 30 30 31 0, apdu 04 1A 2B 3C 90 00 0]",
                events.toString());
    }

    /**
     * The authentication result is not checked here; the polling check after the escape command
     * shows that the reader accepted both.
     */
    private void authenticateAndPoll() {
        reader.authenticate(KEY);
        reader.transmitEscapeCommand(new byte[] {(byte) 0xE0, 0, 0, 0x40, 0x01});
        assertTrue(standIn.isPolling());
        events.clear();
    }
}
