/*
 * Runs SasaServerApplication on its own thread, with System.in fed from a pipe and System.out
 * captured in a buffer, so the test can type console lines and read what is printed. It checks
 * that typed lines reach a client, that client lines are printed, and that "/stop" ends the
 * thread. A second test covers how SasaUtil.parseInteger reads the port argument.
 */
package nl.elsavan.ptbc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import nl.elsavan.ptbc.sockets.Recorder;
import nl.elsavan.ptbc.sockets.SasaClient;

class SasaServerApplicationTest {

    @Test
    void typedLinesAreBroadcastAndClientLinesPrintedUntilStop() throws Exception {
        int port = Recorder.freePort();
        // System streams are global, so the originals are saved and put back in finally.
        InputStream originalIn = System.in;
        PrintStream originalOut = System.out;
        PipedOutputStream typed = new PipedOutputStream();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Bytes written to typed on the test thread are read from this pipe by the server
            // thread.
            System.setIn(new PipedInputStream(typed));
            // Auto-flush and UTF-8, so printed output can be read back at once with the same
            // charset.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // The constructor blocks on console input; the join after "/stop" depends on that.
            Thread serverThread = new Thread(() -> new SasaServerApplication(port));
            serverThread.start();

            Recorder clientEvents = new Recorder();
            SasaClient client = Recorder.connectWhenListening(port, clientEvents);
            assertEquals("server: Connected", clientEvents.next());
            // Only a client that the server has taken in gets what is typed
            Recorder.awaitText(() -> printed.toString(StandardCharsets.UTF_8), "[State] client: Connected");

            typed.write("hello all\n".getBytes(StandardCharsets.UTF_8));
            typed.flush();
            // A typed line reaches the connected client unchanged.
            assertEquals("hello all", clientEvents.next());
            client.send("hello server");
            Recorder.awaitText(() -> printed.toString(StandardCharsets.UTF_8), "[Received] hello server");
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains("[Sent] hello all"));

            typed.write("/stop\n".getBytes(StandardCharsets.UTF_8));
            typed.flush();
            // Gives the thread 5 seconds to end after "/stop", then checks that it did.
            serverThread.join(5000);
            assertFalse(serverThread.isAlive());
            assertEquals("server: Disconnected", clientEvents.next());
        } finally {
            System.setIn(originalIn);
            System.setOut(originalOut);
        }
    }

    @Test
    void portArgumentIsParsedOrFallsBackToTheDefault() {
        // Parses the characters after the PORT_ARGUMENT prefix length and returns the given
        // default for non-numeric or null input.
        assertEquals(6000, SasaUtil.parseInteger("-port:6000", SasaUtil.PORT_ARGUMENT.length(), SasaUtil.DEFAULT_PORT));
        assertEquals(SasaUtil.DEFAULT_PORT, SasaUtil.parseInteger("-port:abc", SasaUtil.PORT_ARGUMENT.length(), SasaUtil.DEFAULT_PORT));
        assertEquals(SasaUtil.DEFAULT_PORT, SasaUtil.parseInteger(null, SasaUtil.PORT_ARGUMENT.length(), SasaUtil.DEFAULT_PORT));
    }
}
