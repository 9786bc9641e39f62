package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A printer on 127.0.0.1 for tests: it keeps every byte it receives and answers each status
 * query (DLE EOT n, ESC v) with one status byte: online, no error, paper present.
 */
public class FakeNetworkPrinter implements AutoCloseable {
    /**
     * A port on 127.0.0.1 where nothing listens, outside the ephemeral range: a port just freed by
     * a closed printer was seen to accept a connection again.
     */
    public static final int CLOSED_PORT = 1;
    private static final byte STATUS = 0x12;
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Thread thread;
    /**
     * When this is false, queries are still recorded but get no reply.
     */
    public volatile boolean answerQueries = true;
    private volatile int connections;

    public FakeNetworkPrinter() throws IOException {
        this(0);
    }

    public FakeNetworkPrinter(int port) throws IOException {
        // Port 0 picks a free port. Binding to loopback only keeps the printer unreachable from
        // outside the host.
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::serve);
        // A daemon thread lets the JVM exit even if a printer is never closed.
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public int connections() {
        return connections;
    }

    private void serve() {
        // Clients are served one at a time; after one leaves, the loop accepts the next until
        // close.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // Only the serving thread writes this count.
                connections++;
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A read of -1 at end of stream ends this client.
                while ((n = in.read(buffer)) > 0) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                        // This wakes awaitBytes as soon as new bytes are stored.
                        received.notifyAll();
                    }
                    // Each query pair found in this read gets its own status byte, so two queries
                    // in one write get two answers.
                    for (int i = 0; answerQueries && i + 1 < n; i++) {
                        if ((buffer[i] == 0x10 && buffer[i + 1] == 0x04) || (buffer[i] == 0x1B && buffer[i + 1] == 0x76)) {
                            out.write(STATUS);
                            out.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // The client went away, or the printer was closed.
            }
        }
    }

    /** Waits up to 5 seconds until at least count bytes have arrived, and returns all of them. */
    public byte[] awaitBytes(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        synchronized (received) {
            while (received.size() < count && System.currentTimeMillis() < deadline) {
                // The bounded wait rechecks the deadline even when no bytes arrive.
                received.wait(100);
            }
            // After the timeout, whatever arrived is returned even if short, so the caller's
            // comparison shows the shortfall.
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the server makes accept throw, which ends the serving loop.
        server.close();
    }
}
