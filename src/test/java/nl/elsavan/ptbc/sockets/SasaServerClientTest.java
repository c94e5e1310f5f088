/*
 * Exercises SasaServer and SasaClient directly over loopback, with Recorder collecting each side's
 * events. The tests check lines in both directions with status updates, broadcasting while raw
 * sockets connect and close, and the error cases for connect, send, empty lines and disconnect.
 */
package nl.elsavan.ptbc.sockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SasaServerClientTest {

    @Test
    void linesTravelBothWaysUntilTheServerStops() throws Exception {
        int port = Recorder.freePort();
        Recorder serverEvents = new Recorder();
        SasaServer server = serverEvents.listen(port);

        Recorder clientEvents = new Recorder();
        SasaClient client = Recorder.connectWhenListening(port, clientEvents);
        // Each side reports the other one as sender of its status updates.
        assertEquals("server: Connected", clientEvents.next());
        assertEquals("client: Connected", serverEvents.next());

        client.send("hello server");
        assertEquals("hello server", serverEvents.next());
        server.send("hello client");
        assertEquals("hello client", clientEvents.next());

        server.stopListening();
        // Stopping the server is reported to the client as a disconnect.
        assertEquals("server: Disconnected", clientEvents.next());
    }

    @Test
    void broadcastsWhileClientsConnect() throws Exception {
        int port = Recorder.freePort();
        SasaServer server = new Recorder().listen(port);
        // One registered client gives the broadcasts a real receiver.
        Recorder.connectWhenListening(port, new Recorder());
        Thread connecting = new Thread(() -> {
            for (int i = 0; i < 100; i++)
                try (Socket socket = new Socket("localhost", port)) { } catch (IOException e) { }
        });
        connecting.start();
        while (connecting.isAlive())
            server.send("to all");
        server.stopListening();
    }

    @Test
    void errorPaths() throws Exception {
        int port = Recorder.freePort();
        // Nothing listens on the fresh port yet, so connect throws SasaConnectionException, and
        // send before any connect throws SasaCommunicationException.
        assertThrows(SasaConnectionException.class, () -> new SasaClient().connect("localhost", port));
        assertThrows(SasaCommunicationException.class, () -> new SasaClient().send("too early"));

        // An empty line from a client ends that connection on the server
        Recorder serverEvents = new Recorder();
        SasaServer server = serverEvents.listen(port);
        SasaClient client = Recorder.connectWhenListening(port, new Recorder());
        assertEquals("client: Connected", serverEvents.next());
        client.send("");
        assertEquals("client: Disconnected", serverEvents.next());
        client.disconnect();
        // Once disconnected, the client refuses to send.
        assertThrows(SasaCommunicationException.class, () -> client.send("after disconnect"));
        server.stopListening();
        // Once stopListening returns, nothing listens on the port any more
        new ServerSocket(port).close();
    }
}
