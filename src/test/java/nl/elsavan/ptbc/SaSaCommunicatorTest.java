/*
 * Tests SaSaCommunicator against a real SasaServer on a free local port. Before each test, a
 * communicator named "bot" connects, and the server's received lines and status updates go into a
 * blocking queue that server callbacks fill and the test thread drains. The tests cover sending
 * and receiving, reconnecting to a new server on the same port, and close ending a quiet
 * connection or pending reconnects.
 */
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nl.elsavan.ptbc.sockets.SasaServer;
import nl.elsavan.ptbc.sockets.SasaSocketInformation;

class SaSaCommunicatorTest {
    /**
     * A blocking queue, so the test thread can wait for events that the server's own threads add.
     */
    private final BlockingQueue<String> serverEvents = new LinkedBlockingQueue<>();
    private int port;
    private SasaServer server;
    private SaSaCommunicator communicator;

    @BeforeEach
    void connectToAServer() throws Exception {
        // Port 0 makes the OS pick a free port, and the socket is closed at once so the server can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = listen(serverEvents);
        communicator = new SaSaCommunicator("bot", "localhost", port);
        // The server must report the connection first, and then the communicator's first line, its
        // name followed by CONNECTED.
        assertEquals("[State] Connected", next(serverEvents));
        assertEquals("bot CONNECTED", next(serverEvents));
    }

    @AfterEach
    void stopServer() {
        // Tests that replace the server assign this field, so this stops the latest server.
        server.stopListening();
    }

    /** Fills events with what the server receives, and its status updates as "[State] status" */
    private SasaServer listen(BlockingQueue<String> events) {
        SasaServer server = new SasaServer();
        server.subscribe(new SasaSocketInformation() {
            public void receivedData(String data) {
                events.add(data);
            }

            public void statusUpdate(String sender, String status) {
                events.add("[State] " + status);
            }
        });
        // Every server in a test binds the same port, which lets the communicator reconnect to a
        // replacement.
        server.listen(port);
        return server;
    }

    private static String next(BlockingQueue<String> events) throws InterruptedException {
        // A missing event gives null after 10 seconds, so the calling assertEquals fails instead
        // of hanging.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Requires getMessages to return a mutable list, because later batches are appended to the
     * first one.
     */
    private List<String> awaitMessages(int count) throws InterruptedException {
        List<String> messages = communicator.getMessages();
        // Polls up to 50 times at 100 ms, about 5 seconds, and stops early once count messages
        // have arrived.
        for (int i = 0; i < 50 && messages.size() < count; i++) {
            Thread.sleep(100);
            messages.addAll(communicator.getMessages());
        }
        return messages;
    }

    @Test
    void sendsReceivesAndReconnectsToANewServer() throws Exception {
        communicator.send("MOVE");
        // The server sees each sent line with the communicator's name in front, so "MOVE" arrives
        // as "bot MOVE".
        assertEquals("bot MOVE", next(serverEvents));
        server.send("first");
        server.send("second");
        assertEquals(List.of("first", "second"), awaitMessages(2));
        // A second call returns nothing, so getMessages hands over each received message only
        // once.
        assertEquals(List.of(), communicator.getMessages());

        server.stopListening();
        BlockingQueue<String> newServerEvents = new LinkedBlockingQueue<>();
        server = listen(newServerEvents);
        // With no call from the test, the communicator connects to the new server and announces
        // itself again.
        assertEquals("[State] Connected", next(newServerEvents));
        assertEquals("bot CONNECTED", next(newServerEvents));
        // Closed in the receive loop's pause after a connect, the socket is kept but closed
        communicator.close();
        assertFalse(communicator.isConnected());
    }

    @Test
    void closeEndsASilentConnectionAtOnceForGood() throws Exception {
        // Once a line is read, the receive loop waits for the next one
        server.send("ping");
        assertEquals(List.of("ping"), awaitMessages(1));

        // Runs close on another thread and fails if it takes longer than 3 seconds, even though
        // the receive loop is blocked.
        assertTimeoutPreemptively(Duration.ofSeconds(3), communicator::close);
        assertFalse(communicator.isConnected());
        assertEquals("[State] Disconnected", next(serverEvents));
        // No event within a further second shows that close did not lead to a reconnect.
        assertNull(serverEvents.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void closeWhileDisconnectedEndsTheReconnects() throws Exception {
        server.stopListening();
        // Waits up to 5 seconds for the communicator to notice that the server has gone.
        for (int i = 0; i < 50 && communicator.isConnected(); i++)
            Thread.sleep(100);
        communicator.close();
        BlockingQueue<String> newServerEvents = new LinkedBlockingQueue<>();
        server = listen(newServerEvents);
        // A server on the same port that sees nothing for 3 seconds shows that close stopped the
        // reconnect attempts.
        assertNull(newServerEvents.poll(3, TimeUnit.SECONDS));
    }
}
