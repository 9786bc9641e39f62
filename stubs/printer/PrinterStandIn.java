// Stand-in for a network receipt printer (no device can be had here), run on its own:
//     java stubs/printer/PrinterStandIn.java PORT NAME MAC
// It listens on 127.0.0.1:PORT, prints each chunk of bytes it receives in hex, answers each status
// query (DLE EOT n, ESC v) with one status byte of its own state, and answers the printer search
// on UDP 127.0.0.1:3000 with "IP:<its address>;DEVICENAME:<NAME>;MAC:<MAC>;".
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PrinterStandIn {
    /** DLE EOT answer: bits 1 and 4 always set, no error, online, paper present. */
    private static final int REAL_TIME_STATUS = 0x12;
    /** ESC v answer: paper present. */
    private static final int PAPER_STATUS = 0x00;

    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName("127.0.0.1");
        int port = Integer.parseInt(args[0]);
        String reply = "IP:" + address.getHostAddress() + ";DEVICENAME:" + args[1] + ";MAC:" + args[2] + ";";
        Thread search = new Thread(() -> answerSearches(address, reply));
        search.setDaemon(true);
        search.start();
        try (ServerSocket server = new ServerSocket(port, 5, address)) {
            System.out.println("printer " + args[1] + " listening on " + address.getHostAddress() + ":" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.println("connected: " + client.getRemoteSocketAddress());
                    serve(client.getInputStream(), client.getOutputStream());
                    System.out.println("disconnected");
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }

    private static void serve(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int previous = -1;
        boolean awaitingType = false;
        int n;
        while ((n = in.read(buffer)) > 0) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < n; i++) {
                int b = buffer[i] & 0xFF;
                hex.append(String.format("%02X ", b));
                if (awaitingType) {
                    out.write(REAL_TIME_STATUS);
                    awaitingType = false;
                } else if (previous == 0x10 && b == 0x04) {
                    awaitingType = true;
                } else if (previous == 0x1B && b == 0x76) {
                    out.write(PAPER_STATUS);
                }
                previous = b;
            }
            out.flush();
            System.out.println("received: " + hex.toString().trim());
        }
    }

    private static void answerSearches(InetAddress address, String reply) {
        try (DatagramSocket socket = new DatagramSocket(3000, address)) {
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                System.out.println("search: " + new String(buffer, 0, request.getLength(), StandardCharsets.US_ASCII));
                byte[] answer = reply.getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            }
        } catch (Exception e) {
            System.out.println("search stopped: " + e);
        }
    }
}
