// Stand-in for the external Bluetooth LE card reader (a device: the reader the driver in
// com.obvario.bluetooth speaks to), behind Robolectric's Bluetooth shadows, in one mode per reader
// type the driver knows. It offers the reader's GATT services, takes the command frames written to
// its command pipe in 20-byte packets, checks their checksums, runs the mutual authentication with
// its own master key (AES-128, then a session key for every frame) and answers from its own state.
// The first mode answers escape commands (authentication, automatic polling, sleep option) and CCID
// XfrBlock APDUs, and sends a card-present notification on FFF2 while polling is on. The contact
// mode (contactReader, the type Acr3901us1Reader drives) takes notifications only once bonded,
// speaks frames of identifier, length (least significant byte first), data and checksum
// (authentication 70h/71h, then everything inside encrypted 72h/22h frames; APDU 6Fh; escape 6Bh,
// of which it knows the serial number request), and notifies a card put in it on its card status
// pipe. The APDUs are the reader's PC/SC commands (get UID, load key, authenticate, read and write
// binary) run against the simulated MIFARE Classic card of the tests (SimulatedClassicCard), one
// chip command each. Used by tests.
package stubs.reader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CardReaderStandIn {

    private static final UUID CCCD = uuid16(0x2902);
    private static final byte SUCCESS = 0x00;
    private static final byte ERROR_CHECKSUM = 0x01;
    private static final byte ERROR_COMMAND = 0x03;
    private static final byte ERROR_UNAUTHORIZED = 0x04;
    // Error codes of the contact reader, sent in an error reply (reply type with bit 7 set).
    private static final byte ERROR_COMMAND_ID = 0x04;
    private static final byte ERROR_CARD = 0x05;
    private static final byte ERROR_AUTHENTICATION_REQUIRED = 0x06;
    private static final byte ERROR_AUTHENTICATION_FAILED = 0x08;
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_FAILED = {0x63, 0x00};

    private final boolean contact;
    private final String address;
    private final byte[] masterKey;
    private final SecureRandom random = new SecureRandom();
    private final BluetoothGattService[] services;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic response;
    private final BluetoothGattCharacteristic cardStatus;
    private final byte[] serialNumber = "RR000001".getBytes(StandardCharsets.ISO_8859_1);
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] randomA;
    private byte[] sessionKey;
    private boolean polling;
    private SimulatedClassicCard card;
    private byte[] loadedKey;
    private boolean corruptNextReply;

    public CardReaderStandIn(String address, byte[] masterKey) {
        this(address, masterKey, false);
    }

    /** The contact reader mode: bonding, its own frames and its card status pipe (see the top). */
    public static CardReaderStandIn contactReader(String address, byte[] masterKey) {
        return new CardReaderStandIn(address, masterKey, true);
    }

    private CardReaderStandIn(String address, byte[] masterKey, boolean contact) {
        this.contact = contact;
        this.address = address;
        this.masterKey = masterKey.clone();
        BluetoothGattService deviceInfoService = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] info = {"\1\2\3\4\5\6\7\10", "Card reader", new String(serialNumber, StandardCharsets.ISO_8859_1),
                "1.00", "1.00", "", "Stand-in"};
        for (int i = 0; i < info.length; i++) {
            characteristic(deviceInfoService, uuid16(0x2A23 + i), BluetoothGattCharacteristic.PROPERTY_READ,
                    info[i].getBytes(StandardCharsets.ISO_8859_1));
        }
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (contact) {
            BluetoothGattService readerService = new BluetoothGattService(contactUuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command = characteristic(readerService, contactUuid(0xFFF1), BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            response = characteristic(readerService, contactUuid(0xFFF2), notify, null);
            cardStatus = characteristic(readerService, contactUuid(0xFFF3), notify, null);
            characteristic(readerService, contactUuid(0xFFF4), notify, null); // battery status
            services = new BluetoothGattService[] {deviceInfoService, readerService};
        } else {
            BluetoothGattService vendorService = new BluetoothGattService(uuid16(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command = characteristic(vendorService, uuid16(0xFFF1), BluetoothGattCharacteristic.PROPERTY_WRITE, null);
            response = characteristic(vendorService, uuid16(0xFFF2), notify, null);
            cardStatus = null;
            BluetoothGattService batteryService = new BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The battery level always reads 100 and is never notified in this stub, unlike a real
            // reader, whose level follows its charge.
            characteristic(batteryService, uuid16(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ | notify, new byte[] {100});
            services = new BluetoothGattService[] {deviceInfoService, batteryService, vendorService};
        }
    }

    /**
     * Switches the reader on: the next GATT connection to its address reaches it. A contact reader
     * accepts bonding.
     */
    public void attach(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        ShadowBluetoothDevice device = Shadow.extract(manager.getAdapter().getRemoteDevice(address));
        device.setGattConnectionInterceptor(this::connected);
        device.setCreatedBond(contact);
    }

    public boolean isAuthenticated() {
        return sessionKey != null;
    }

    public boolean isPolling() {
        return polling;
    }

    /** The checksum of the next frame the reader sends is spoilt, as by a transmission fault. */
    public void corruptNextReply() {
        corruptNextReply = true;
    }

    /**
     * A card put here stays: the stub has no way to take it out and never sends a card-removed
     * notification, unlike a real reader, which also reports removal.
     */
    public void putCard(SimulatedClassicCard card) {
        this.card = card;
        if (contact) {
            deliver(cardStatus, new byte[] {0x50, 0x03});
        } else if (polling) {
            sendCardPresent();
        }
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.notifyConnection(address);
    }

    /** Sits between the GATT and the app's callback, and takes what is written to the reader. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        /** The app may ask for bonding when it found the reader; the stack then reports the bond. */
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
            if (contact && g.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                // The stub sends this broadcast after every service discovery while bonded,
                // whereas the Android stack sends it when the bond state changes.
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, g.getDevice())
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        /** A contact reader refuses notifications to a device it is not bonded with. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (contact && g.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
                d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                status = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c == command && c.getValue().length <= 20) {
                incoming.write(c.getValue(), 0, c.getValue().length);
            }
            app.onCharacteristicWrite(g, c, status);
            takeFrames();
        }
    }

    /**
     * Outer frame: 05, length (2), payload, XOR of length and payload, 0A; in the contact mode a
     * contact frame (see contactFrame).
     */
    private void takeFrames() {
        byte[] buffer = incoming.toByteArray();
        while (buffer.length >= 3) {
            int frameLength = contact ? contactFrameLength(buffer) : (((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF)) + 5;
            if (buffer.length < frameLength) {
                return;
            }
            byte[] frame = Arrays.copyOf(buffer, frameLength);
            buffer = Arrays.copyOfRange(buffer, frameLength, buffer.length);
            incoming.reset();
            incoming.write(buffer, 0, buffer.length);
            if (contact) {
                takeContactFrame(frame, false);
            } else if (frame[0] == 0x05 && frame[frameLength - 1] == 0x0A
                    && xor(frame, 1, frameLength - 3) == frame[frameLength - 2]) {
                handlePayload(Arrays.copyOfRange(frame, 3, frameLength - 2));
            }
        }
    }

    /**
     * A contact reader command. Before authentication only 70h and 71h are taken; afterwards the
     * commands come inside 72h frames, encrypted with the session key.
     */
    private void takeContactFrame(byte[] frame, boolean decrypted) {
        byte type = frame[0];
        if (frame.length < 4 || xor(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
            sendContactError(type, ERROR_CHECKSUM);
            return;
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        if (type == 0x72 && isAuthenticated() && !decrypted && data.length % 16 == 0) {
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
            takeContactFrame(Arrays.copyOf(inner, Math.min(contactFrameLength(inner), inner.length)), true);
        } else if (type == 0x70) {
            sessionKey = null;
            randomA = new byte[16];
            random.nextBytes(randomA);
            sendContact(0x20, aes(Cipher.ENCRYPT_MODE, masterKey, randomA));
        } else if (type == 0x71 && randomA != null && data.length == 32) {
            // The driver sends AES-CBC-decrypt(RND_B | RND_A); encrypting it gives them back.
            byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, data);
            if (!Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), randomA)) {
                randomA = null;
                sendContactError(type, ERROR_AUTHENTICATION_FAILED);
                return;
            }
            sendContact(0x21, aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOf(randoms, 16)));
            sessionKey = concat(Arrays.copyOf(randomA, 8), Arrays.copyOf(randoms, 8));
        } else if (!decrypted) {
            sendContactError(type, ERROR_AUTHENTICATION_REQUIRED);
        } else if (type == 0x6F) {
            if (card == null) {
                sendContactError(type, ERROR_CARD);
            } else {
                sendContact(0x11, apdu(data));
            }
        } else if (type == 0x6B && data.length >= 2 && data[0] == 0x02) {
            // Get serial number: 82h, its length, the serial number.
            sendContact(0x15, concat(new byte[] {(byte) 0x82, (byte) serialNumber.length}, serialNumber));
        } else {
            sendContactError(type, ERROR_COMMAND_ID);
        }
    }

    /** Inner message: type, length (2), slot, sequence, parameter, checksum, data. */
    private void handlePayload(byte[] payload) {
        byte[] message = isAuthenticated() ? aes(Cipher.DECRYPT_MODE, sessionKey, payload) : payload;
        if (message.length < 7) {
            return;
        }
        int length = ((message[1] & 0xFF) << 8) | (message[2] & 0xFF);
        byte type = message[0];
        byte sequence = message[4];
        byte parameter = message[5];
        if (message.length < 7 + length || xor(message, 0, 7 + length) != 0) {
            sendError(sequence, ERROR_CHECKSUM);
            return;
        }
        byte[] data = Arrays.copyOfRange(message, 7, 7 + length);
        if (type == 0x6B) {
            escape(sequence, data);
        } else if (!isAuthenticated()) {
            sendError(sequence, ERROR_UNAUTHORIZED);
        } else if (type == 0x6F) {
            transmit(sequence, parameter, data);
        } else {
            sendError(sequence, ERROR_COMMAND);
        }
    }

    private void escape(byte sequence, byte[] command) {
        if (command.length < 5 || command[0] != (byte) 0xE0) {
            sendError(sequence, ERROR_COMMAND);
            return;
        }
        byte[] header = {(byte) 0xE1, 0x00, 0x00, command[3], command[4]};
        if (command[3] == 0x45) {
            sessionKey = null;
            randomA = new byte[16];
            random.nextBytes(randomA);
            send(0x83, sequence, SUCCESS, concat(header, aes(Cipher.ENCRYPT_MODE, masterKey, randomA)));
        } else if (command[3] == 0x46 && randomA != null && command.length == 5 + 32) {
            // The driver sends AES-CBC-decrypt(RND_B | RND_A); encrypting it gives them back.
            byte[] randoms = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(command, 5, 37));
            byte[] randomB = Arrays.copyOf(randoms, 16);
            if (!Arrays.equals(Arrays.copyOfRange(randoms, 16, 32), randomA)) {
                randomA = null;
                sendError(sequence, ERROR_UNAUTHORIZED);
                return;
            }
            send(0x83, sequence, SUCCESS, concat(header, aes(Cipher.ENCRYPT_MODE, masterKey, randomB)));
            sessionKey = concat(Arrays.copyOf(randomA, 8), Arrays.copyOf(randomB, 8));
        } else if (!isAuthenticated()) {
            sendError(sequence, ERROR_UNAUTHORIZED);
        } else if (command[3] == 0x40 || command[3] == 0x48) {
            send(0x83, sequence, SUCCESS, header);
            if (command[3] == 0x40 && polling != (command[4] != 0)) {
                polling = command[4] != 0;
                if (polling && card != null) {
                    sendCardPresent();
                }
            }
        } else {
            sendError(sequence, ERROR_COMMAND);
        }
    }

    /** XfrBlock: with no card in the field the command fails (status 0x42: failed, no card). */
    private void transmit(byte sequence, byte chain, byte[] apdu) {
        if (chain != 0) {
            sendError(sequence, ERROR_COMMAND);
        } else if (!polling || card == null) {
            send(0x80, sequence, (byte) 0x42, new byte[0]);
        } else {
            send(0x80, sequence, SUCCESS, apdu(apdu));
        }
    }

    /** The reader's PC/SC commands for a MIFARE Classic card (class FF). */
    private byte[] apdu(byte[] c) {
        if (c.length < 5 || c[0] != (byte) 0xFF) {
            return new byte[] {0x6E, 0x00};
        }
        int block = c[3] & 0xFF;
        int length = c[4] & 0xFF;
        byte[] uid = card.uid();
        switch (c[1]) {
            case (byte) 0xCA:
                return concat(uid, SW_OK);
            case (byte) 0x82:
                // The stub keeps a single key. It ignores the key location given in P1 and P2
                // here, and never reads the key number at the end of the authenticate command. The
                // PC/SC load-key and authenticate commands, by contrast, address numbered key
                // slots.
                loadedKey = Arrays.copyOfRange(c, 5, 11);
                return SW_OK;
            case (byte) 0x86:
                return c.length >= 10 && loadedKey != null && card.exchange(concat(new byte[] {c[8], c[7]},
                        concat(Arrays.copyOfRange(uid, uid.length - 4, uid.length), loadedKey))) != null
                        ? SW_OK : SW_FAILED;
            case (byte) 0xB0:
                if (length == 0 || length % 16 != 0) {
                    return SW_FAILED;
                }
                byte[] read = new byte[0];
                for (int i = 0; i < length / 16; i++) {
                    byte[] answer = card.exchange(new byte[] {0x30, (byte) (block + i)});
                    if (answer == null) {
                        return SW_FAILED;
                    }
                    read = concat(read, answer);
                }
                return concat(read, SW_OK);
            case (byte) 0xD6:
                if (c.length != 5 + length || length == 0 || length % 16 != 0) {
                    return SW_FAILED;
                }
                for (int i = 0; i < length / 16; i++) {
                    if (card.exchange(concat(new byte[] {(byte) 0xA0, (byte) (block + i)},
                            Arrays.copyOfRange(c, 5 + 16 * i, 21 + 16 * i))) == null) {
                        return SW_FAILED;
                    }
                }
                return SW_OK;
            default:
                return new byte[] {0x6A, (byte) 0x81};
        }
    }

    /** The error reply to a command: its reply type with bit 7 set, then the error code. */
    private void sendContactError(byte command, byte error) {
        int reply = command == 0x70 ? 0x20 : command == 0x71 ? 0x21 : command == 0x6F ? 0x11 : command == 0x6B ? 0x15 : 0;
        if (reply != 0) {
            sendContact(0x80 | reply, new byte[] {error});
        }
    }

    /** A contact reader reply, inside an encrypted 22h frame once authenticated. */
    private void sendContact(int type, byte[] data) {
        byte[] frame = contactFrame(type, data);
        if (isAuthenticated()) {
            frame = contactFrame(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey, padded(frame)));
        }
        frame[frame.length - 1] ^= corruptNextReply ? 0x5A : 0;
        corruptNextReply = false;
        deliver(response, frame);
    }

    /** Type, length of what follows (2, least significant byte first), data, XOR of all before. */
    private static byte[] contactFrame(int type, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) type;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = xor(frame, 0, frame.length - 1);
        return frame;
    }

    private static int contactFrameLength(byte[] frame) {
        return ((frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8)) + 3;
    }

    private void sendCardPresent() {
        send(0x50, (byte) 0, (byte) 0x03, new byte[0]);
    }

    /** Error acknowledgement: type 0x51, the error code as parameter. */
    private void sendError(byte sequence, byte error) {
        send(0x51, sequence, error, new byte[0]);
    }

    private void send(int type, byte sequence, byte parameter, byte[] data) {
        byte[] message = new byte[7 + data.length];
        message[0] = (byte) type;
        message[1] = (byte) (data.length >> 8);
        message[2] = (byte) data.length;
        message[4] = sequence;
        message[5] = parameter;
        System.arraycopy(data, 0, message, 7, data.length);
        message[6] = xor(message, 0, message.length);
        if (isAuthenticated()) {
            message = aes(Cipher.ENCRYPT_MODE, sessionKey, padded(message));
        }
        byte[] frame = new byte[message.length + 5];
        frame[0] = 0x05;
        frame[1] = (byte) (message.length >> 8);
        frame[2] = (byte) message.length;
        System.arraycopy(message, 0, frame, 3, message.length);
        frame[frame.length - 2] = (byte) (xor(frame, 1, message.length + 2) ^ (corruptNextReply ? 0x5A : 0));
        frame[frame.length - 1] = 0x0A;
        corruptNextReply = false;
        deliver(response, frame);
    }

    /** Notifies the bytes in 20-byte packets, if the app turned the pipe's notifications on. */
    private void deliver(BluetoothGattCharacteristic pipe, byte[] bytes) {
        BluetoothGattDescriptor cccd = pipe.getDescriptor(CCCD);
        if (!Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] packet = Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length));
            pipe.setValue(packet);
            app.onCharacteristicChanged(gatt, pipe, packet);
        }
    }

    /** Padded with FFh to whole AES blocks. */
    private static byte[] padded(byte[] message) {
        byte[] padded = new byte[(message.length + 15) / 16 * 16];
        Arrays.fill(padded, (byte) 0xFF);
        System.arraycopy(message, 0, padded, 0, message.length);
        return padded;
    }

    private static byte xor(byte[] buffer, int offset, int length) {
        byte result = 0;
        for (int i = offset; i < offset + length; i++) {
            result ^= buffer[i];
        }
        return result;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", value));
    }

    private static UUID contactUuid(int value) {
        return UUID.fromString(String.format("3C4A%04X-4783-3DE5-A983-D348718EF133", value));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID id,
            int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }
}
