package nl.elsavan.ptbc.sockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Test receiver that records received data as is and status updates as "sender: status".
 */
public class Recorder implements SasaSocketInformation {
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    public void receivedData(String data) {
        events.add(data);
    }

    @Override
    public void statusUpdate(String sender, String status) {
        events.add(sender + ": " + status);
    }

    /**
     * The next event, or null when none arrives within 5 seconds
     */
    public String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * A SasaServer that reports to this recorder, listening on port
     */
    public SasaServer listen(int port) {
        SasaServer server = new SasaServer();
        server.subscribe(this);
        server.listen(port);
        return server;
    }

    /**
     * Waits up to 5 seconds for the text to contain expected, and fails with the text when it does not
     */
    public static void awaitText(Supplier<String> text, String expected) throws InterruptedException {
        for (int i = 0; i < 50 && !text.get().contains(expected); i++)
            Thread.sleep(100);
        if (!text.get().contains(expected))
            throw new AssertionError("No \"" + expected + "\" in: " + text.get());
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Connects a new client once the server binds the port, because SasaServer.listen binds in the background
     */
    public static SasaClient connectWhenListening(int port, SasaSocketInformation receiver) throws Exception {
        SasaClient client = new SasaClient();
        client.subscribe(receiver);
        for (int attempt = 0; ; attempt++) {
            try {
                client.connect("localhost", port);
                return client;
            } catch (SasaConnectionException e) {
                if (attempt == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }
}
