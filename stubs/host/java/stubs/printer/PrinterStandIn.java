// Stand-in for the label printer (a device): listens on loopback, answers the ZPL host status
// query (~HS) with its ready state and label length, and keeps every label (^XA ... ^XZ) it is
// sent. Used by tests and runs in place of a network printer.
package stubs.printer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PrinterStandIn implements Closeable {

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final int labelLengthInDots;
    private final boolean ready;
    private final List<String> labels = new ArrayList<>();
    private int statusQueries;
    private int closedConnections;

    public PrinterStandIn(int labelLengthInDots, boolean ready) throws IOException {
        this.labelLengthInDots = labelLengthInDots;
        this.ready = ready;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptConnections, "printer stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** "host:port", as the discovery setting takes it. */
    public String getAddress() {
        return serverSocket.getInetAddress().getHostAddress() + ":" + getPort();
    }

    public synchronized List<String> getLabels() {
        return new ArrayList<>(labels);
    }

    public synchronized int getStatusQueries() {
        return statusQueries;
    }

    public synchronized int getClosedConnections() {
        return closedConnections;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // The socket listens on until the thread blocked in accept has returned.
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> serve(socket), "printer stand-in connection");
                handler.setDaemon(true);
                handler.start();
            }
        } catch (IOException closed) {
            // The stand-in was closed.
        }
    }

    private void serve(Socket socket) {
        StringBuilder received = new StringBuilder();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                received.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
                int query;
                while ((query = received.indexOf("~HS")) >= 0) {
                    received.delete(query, query + 3);
                    synchronized (this) {
                        statusQueries++;
                    }
                    out.write(statusAnswer().getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                int start;
                int end;
                while ((start = received.indexOf("^XA")) >= 0 && (end = received.indexOf("^XZ", start)) >= 0) {
                    synchronized (this) {
                        labels.add(received.substring(start, end + 3));
                    }
                    received.delete(0, end + 3);
                }
            }
        } catch (IOException e) {
            // The connection dropped.
        }
        synchronized (this) {
            closedConnections++;
        }
    }

    /**
     * The three ~HS strings. First: communication settings, paper out, pause, label length,
     * formats in buffer, buffer full, diagnostic mode, partial format, unused, corrupt RAM,
     * under and over temperature. Second: function settings, unused, head open, ribbon out,
     * thermal transfer, print mode, print width mode, label waiting, labels remaining, format
     * while printing, stored graphics. Third: password, static RAM. A printer that is not ready
     * reports itself paused.
     */
    private String statusAnswer() {
        return "\u0002030,0," + (ready ? "0" : "1") + "," + String.format("%04d", labelLengthInDots)
                + ",000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002001,0,0,0,1,2,6,0,00000000,1,000\u0003\r\n"
                + "\u00021234,0\u0003\r\n";
    }
}
