// Replacement for the printer SDK's TcpConnection (com.zebra.sdk.comm, not served by a registry):
// a real TCP socket to the printer, written from the app's callers (PrinterManager and
// ConnectionBuilderInternal).
package com.zebra.sdk.comm;

import com.zebra.sdk.comm.internal.ConnectionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class TcpConnection implements Connection {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 500;

    private final String address;
    private final int port;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Used by ConnectionBuilderInternal; refuses descriptions meant for another connection type.
     */
    private TcpConnection(ConnectionInfo info) {
        if (info.getPrefix() != null && !info.getPrefix().equalsIgnoreCase("TCP")) {
            throw new IllegalArgumentException("Not a TCP connection: " + info.getPrefix());
        }
        this.address = info.getAddress();
        this.port = info.getPort() != null ? info.getPort() : 9100;
    }

    @Override
    public void open() throws ConnectionException {
        if (socket != null) {
            return;
        }
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            newSocket.setSoTimeout(READ_TIMEOUT);
        } catch (IOException | IllegalArgumentException e) {
            try {
                newSocket.close();
            } catch (IOException ignored) {
            }
            throw new ConnectionException("Could not connect to " + this + ": " + e.getMessage());
        }
        socket = newSocket;
    }

    @Override
    public void close() throws ConnectionException {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            socket = null;
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (socket == null) {
            throw new ConnectionException("The connection is not open");
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public byte[] read() throws ConnectionException {
        if (socket == null) {
            throw new ConnectionException("The connection is not open");
        }
        // Returns at most 1024 bytes a call and may wait up to 500 ms, unlike the SDK, whose read
        // returns all available data without blocking.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count = in.read(buffer);
            return count > 0 ? Arrays.copyOf(buffer, count) : new byte[0];
        } catch (SocketTimeoutException e) {
            return new byte[0];
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "TCP:" + address + ":" + port;
    }
}
