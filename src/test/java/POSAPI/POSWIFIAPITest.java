/*
 * Tests POSWIFIAPI against a local FakeNetworkPrinter. The tests cover large writes, status reads,
 * reopening after the local socket closes, read timeouts that release the socket, the port 9100
 * path, and one-byte reads against concurrent waiting. They also cover range checks and the UDP
 * printer search with a duplicate reply. The search test points requests at loopback through a
 * system property, which is cleared after every test so it cannot affect later ones.
 */
package POSAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selvilor.SearchPortInfo;
import selvilor.SocketSDK;
import testsupport.FakeNetworkPrinter;

@RunWith(RobolectricTestRunner.class)
public class POSWIFIAPITest {

    @After
    public void clearSearchAddress() {
        System.clearProperty(POSWIFIAPI.SEARCH_ADDRESS_PROPERTY);
    }

    @Test
    public void opensWritesReadsWithATimeoutReopensAndCloses() throws Exception {
        try (FakeNetworkPrinter printer = new FakeNetworkPrinter()) {
            POSWIFIAPI api = new POSWIFIAPI();
            assertEquals(POSWIFIAPI.POS_SUCCESS, api.OpenDevice("127.0.0.1", printer.port()));

            byte[] data = new byte[10000];
            Arrays.fill(data, (byte) 'A');
            // All 10000 bytes must arrive in order.
            assertEquals(10000, api.WriteBuffer(data, 0, data.length, 5000));
            assertArrayEquals(data, printer.awaitBytes(data.length));

            byte[] query = {0x10, 0x04, 0x01};
            assertEquals(3, api.WriteBuffer(query, 0, 3, 5000));
            byte[] status = new byte[4];
            // The fake is expected to answer the three-byte query with the status byte 0x12.
            assertEquals(1, api.ReadBuffer(status, 0, 1, 5000));
            assertEquals(0x12, status[0]);

            // The local socket is gone: the next write opens the link again first.
            api.mSocketSDK.socket.close();
            assertEquals(2, api.WriteBuffer(new byte[] {0x1B, 0x40}, 0, 2, 5000));
            // 10000 + 3 + 2 = 10005 bytes arrive in total across both links. connections() being 2
            // confirms the write opened a new link.
            assertEquals(10005, printer.awaitBytes(10005).length);
            assertEquals(2, printer.connections());

            printer.answerQueries = false;
            long start = System.currentTimeMillis();
            // With no answer coming, the read waits the full 1000 ms before returning 0.
            assertEquals(0, api.ReadBuffer(status, 0, 1, 1000));
            assertEquals(true, System.currentTimeMillis() - start >= 1000);
            // The timed-out read let go of the socket: the next query goes out and is answered.
            printer.answerQueries = true;
            // The write runs on another thread with a 10 s limit, so a socket still held by the
            // timed-out read fails the test instead of hanging it.
            assertEquals(3, (int) CompletableFuture.supplyAsync(() -> api.WriteBuffer(query, 0, 3, 5000)).get(10, TimeUnit.SECONDS));
            assertEquals(1, api.ReadBuffer(status, 0, 1, 5000));
            // A separate SocketSDK can still connect, so the fake keeps accepting new connections.
            assertTrue(new SocketSDK("127.0.0.1", printer.port()).createSocket("127.0.0.1", printer.port()));

            assertEquals(POSWIFIAPI.POS_SUCCESS, api.CloseDevice());
        }
    }

    @Test
    public void printerPort9100WritesThroughTheNonBlockingChannelAndReads() throws Exception {
        // Port 9100 itself selects the path in the test name, so the fake must be able to bind
        // that fixed port.
        try (FakeNetworkPrinter printer = new FakeNetworkPrinter(9100)) {
            POSWIFIAPI api = new POSWIFIAPI();
            assertEquals(POSWIFIAPI.POS_SUCCESS, api.OpenDevice("127.0.0.1", 9100));
            byte[] data = new byte[6000];
            Arrays.fill(data, (byte) 'B');
            assertEquals(6000, api.WriteBuffer(data, 0, data.length, 5000));
            assertArrayEquals(data, printer.awaitBytes(data.length));
            assertEquals(3, api.WriteBuffer(new byte[] {0x10, 0x04, 0x01}, 0, 3, 5000));
            byte[] status = new byte[1];
            assertEquals(1, api.ReadBuffer(status, 0, 1, 5000));
            assertEquals(0x12, status[0]);
            assertEquals(POSWIFIAPI.POS_SUCCESS, api.CloseDevice());
        }
    }

    @Test
    public void readsNoMoreThanAskedForAndNothingWhileAnotherReadWaits() throws Exception {
        try (FakeNetworkPrinter printer = new FakeNetworkPrinter()) {
            POSWIFIAPI api = new POSWIFIAPI();
            assertEquals(POSWIFIAPI.POS_SUCCESS, api.OpenDevice("127.0.0.1", printer.port()));
            // Two queries, two answers: each one-byte read takes one of them.
            assertEquals(6, api.WriteBuffer(new byte[] {0x10, 0x04, 0x01, 0x10, 0x04, 0x02}, 0, 6, 5000));
            printer.awaitBytes(6);
            // The pause lets both answers arrive. Each one-byte read then takes only its own byte
            // and leaves the second answer for the next read.
            Thread.sleep(300);
            byte[] status = new byte[2];
            assertEquals(1, api.ReadBuffer(status, 0, 1, 5000));
            assertEquals(1, api.ReadBuffer(status, 1, 1, 5000));
            assertArrayEquals(new byte[] {0x12, 0x12}, status);

            printer.answerQueries = false;
            // With no answers, this background read waits up to 2000 ms.
            Thread waiting = new Thread(() -> api.ReadBuffer(new byte[1], 0, 1, 2000));
            waiting.start();
            Thread.sleep(500);
            // A read started while the other one waits returns 0.
            assertEquals(0, api.ReadBuffer(status, 0, 1, 2000));
            // Joining first keeps CloseDevice from running while the background read is still
            // waiting.
            waiting.join();
            api.CloseDevice();
        }
    }

    @Test
    public void failsWhenNothingListensOrTheRangeIsBad() throws Exception {
        // Nothing listens on CLOSED_PORT, so opening fails.
        assertEquals(POSWIFIAPI.ERR_PROCESSING, new POSWIFIAPI().OpenDevice("127.0.0.1", FakeNetworkPrinter.CLOSED_PORT));

        try (FakeNetworkPrinter printer = new FakeNetworkPrinter()) {
            POSWIFIAPI api = new POSWIFIAPI();
            assertEquals(POSWIFIAPI.POS_SUCCESS, api.OpenDevice("127.0.0.1", printer.port()));
            // Start 2 plus 4 bytes runs past the 4-byte array, so the write returns 0, as it does
            // for a null buffer.
            assertEquals(0, api.WriteBuffer(new byte[4], 2, 4, 1000));
            assertEquals(0, api.WriteBuffer(null, 0, 4, 1000));
            api.CloseDevice();
        }
    }

    @Test
    public void searchFindsEachPrinterOnceAcrossBothRequests() throws Exception {
        System.setProperty(POSWIFIAPI.SEARCH_ADDRESS_PROPERTY, "127.0.0.1");
        // The responder binds UDP port 3000 on loopback, the port where this test expects the
        // search requests to arrive.
        try (DatagramSocket responder = new DatagramSocket(3000, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try {
                    // There are two rounds, one for each request. Kitchen answers in both rounds,
                    // so the search must count it only once.
                    for (String[] replies : new String[][] {
                            {"IP:127.0.0.5;DEVICENAME:Front;MAC:00-11-22-33-44-55;", "IP:127.0.0.6;DEVICENAME:Kitchen;MAC:00-11-22-33-44-66;"},
                            {"IP:127.0.0.6;DEVICENAME:Kitchen;MAC:00-11-22-33-44-66;"}}) {
                        // Only the sender's address is used to reply; the request's contents are
                        // not checked.
                        DatagramPacket request = new DatagramPacket(new byte[64], 64);
                        responder.receive(request);
                        for (String reply : replies) {
                            byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
                            responder.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
                        }
                    }
                } catch (Exception e) {
                    // The test ended.
                }
            });
            thread.start();

            SearchPortInfo[] found = new SearchPortInfo[5];
            for (int i = 0; i < found.length; i++) {
                found[i] = new SearchPortInfo();
            }
            // There are five slots but only two distinct printers, so the count is 2. The slots
            // are filled in the order the replies arrived.
            assertEquals(2, new POSWIFIAPI().WIFISearchPort(found, found.length));
            assertEquals("127.0.0.5", found[0].GetIPAddress());
            assertEquals("Front", found[0].GetPrtName());
            assertEquals("00-11-22-33-44-66", found[1].GetMACAddress());
            assertEquals("Kitchen", found[1].GetPrtName());
        }
    }
}
