package nl.elsavan.ptbc.sockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class SasaServerClientTest {

    @Test
    void linesTravelBothWaysUntilTheServerStops() throws Exception {
        int port = Recorder.freePort();
        Recorder serverEvents = new Recorder();
        SasaServer server = serverEvents.listen(port);

        Recorder clientEvents = new Recorder();
        SasaClient client = Recorder.connectWhenListening(port, clientEvents);
        assertEquals("server: Connected", clientEvents.next());
        assertEquals("client: Connected", serverEvents.next());

        client.send("hello server");
        assertEquals("hello server", serverEvents.next());
        server.send("hello client");
        assertEquals("hello client", clientEvents.next());

        server.stopListening();
        assertEquals("server: Disconnected", clientEvents.next());
    }

    @Test
    void errorPaths() throws Exception {
        int port = Recorder.freePort();
        assertThrows(SasaConnectionException.class, () -> new SasaClient().connect("localhost", port));
        assertThrows(SasaCommunicationException.class, () -> new SasaClient().send("too early"));

        // An empty line from a client ends that connection on the server
        Recorder serverEvents = new Recorder();
        SasaServer server = serverEvents.listen(port);
        SasaClient client = Recorder.connectWhenListening(port, new Recorder());
        assertEquals("client: Connected", serverEvents.next());
        client.send("");
        assertEquals("client: Disconnected", serverEvents.next());
        server.stopListening();
        // Once stopListening returns, nothing listens on the port any more
        new ServerSocket(port).close();
    }
}
