package nl.elsavan.ptbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import nl.elsavan.ptbc.sockets.SasaServer;
import nl.elsavan.ptbc.sockets.SasaSocketInformation;

class SaSaCommunicatorTest {
    /** Fills serverEvents with what the server receives, and its status updates as "[State] status" */
    private static SasaServer listen(int port, BlockingQueue<String> serverEvents) {
        SasaServer server = new SasaServer();
        server.subscribe(new SasaSocketInformation() {
            public void receivedData(String data) {
                serverEvents.add(data);
            }

            public void statusUpdate(String sender, String status) {
                serverEvents.add("[State] " + status);
            }
        });
        server.listen(port);
        return server;
    }

    private static String next(BlockingQueue<String> serverEvents) throws InterruptedException {
        return serverEvents.poll(10, TimeUnit.SECONDS);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static List<String> awaitMessages(SaSaCommunicator communicator, int count) throws InterruptedException {
        List<String> messages = communicator.getMessages();
        for (int i = 0; i < 50 && messages.size() < count; i++) {
            Thread.sleep(100);
            messages.addAll(communicator.getMessages());
        }
        return messages;
    }

    @Test
    void sendsReceivesAndReconnectsToANewServer() throws Exception {
        int port = freePort();
        BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
        SasaServer server = listen(port, serverEvents);
        SaSaCommunicator communicator = new SaSaCommunicator("bot", "localhost", port);
        assertEquals("[State] Connected", next(serverEvents));
        assertEquals("bot CONNECTED", next(serverEvents));

        communicator.send("MOVE");
        assertEquals("bot MOVE", next(serverEvents));
        server.send("first");
        server.send("second");
        assertEquals(List.of("first", "second"), awaitMessages(communicator, 2));
        assertEquals(List.of(), communicator.getMessages());

        server.stopListening();
        BlockingQueue<String> newServerEvents = new LinkedBlockingQueue<>();
        server = listen(port, newServerEvents);
        assertEquals("[State] Connected", next(newServerEvents));
        assertEquals("bot CONNECTED", next(newServerEvents));
        // Closed in the receive loop's pause after a connect, the socket is kept but closed
        communicator.close();
        assertFalse(communicator.isConnected());
        server.stopListening();
    }

    @Test
    void closeEndsASilentConnectionAtOnceForGood() throws Exception {
        int port = freePort();
        BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
        SasaServer server = listen(port, serverEvents);
        SaSaCommunicator communicator = new SaSaCommunicator("bot", "localhost", port);
        assertEquals("[State] Connected", next(serverEvents));
        assertEquals("bot CONNECTED", next(serverEvents));
        // Once a line is read, the receive loop waits for the next one
        server.send("ping");
        assertEquals(List.of("ping"), awaitMessages(communicator, 1));

        assertTimeoutPreemptively(Duration.ofSeconds(3), communicator::close);
        assertFalse(communicator.isConnected());
        assertEquals("[State] Disconnected", next(serverEvents));
        assertNull(serverEvents.poll(1, TimeUnit.SECONDS));
        server.stopListening();
    }
}
