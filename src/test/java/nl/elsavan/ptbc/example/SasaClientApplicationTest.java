/*
 * Drives the SasaClientApplication Swing window against a real SasaServer. The test dismisses the
 * constructor's connect dialog, then sends through the button and Enter, checks that
 * whitespace-only input is skipped, and checks that a received line reaches the label on the event
 * thread.
 */
package nl.elsavan.ptbc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import nl.elsavan.ptbc.sockets.Recorder;
import nl.elsavan.ptbc.sockets.SasaServer;

class SasaClientApplicationTest {

    @Test
    void sendsTheFieldAndListsSentAndReceivedMessages() throws Exception {
        int port = Recorder.freePort();
        Recorder serverEvents = new Recorder();
        SasaServer server = serverEvents.listen(port);
        // A failed connect would exit the JVM, so the window starts only once the server listens
        Recorder.connectWhenListening(port, new Recorder()).disconnect();
        assertEquals("client: Connected", serverEvents.next());
        assertEquals("client: Disconnected", serverEvents.next());

        // The constructor waits until its "Connected" dialog is dismissed
        CompletableFuture<SasaClientApplication> started = CompletableFuture.supplyAsync(() -> new SasaClientApplication("localhost", port));
        JDialog dialog = null;
        // Looks for a visible JDialog up to 50 times at 100 ms; if none shows up, dialog stays
        // null and dialog::dispose fails with a NullPointerException.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible())
                    dialog = (JDialog) window;
        }
        SwingUtilities.invokeAndWait(dialog::dispose);
        // Waits up to 5 seconds for the constructor to return once the dialog is gone.
        SasaClientApplication frame = started.get(5, TimeUnit.SECONDS);
        try {
            // This second "client: Connected" comes from the application's own connection.
            assertEquals("client: Connected", serverEvents.next());
            JTextField field = find(frame, JTextField.class);
            JButton button = find(frame, JButton.class);
            JLabel label = find(frame, JLabel.class);
            // Only text that the label is given on the Swing event thread counts
            StringBuffer textOnEventThread = new StringBuffer();
            // Appends come from the event thread and reads from the test thread, so a synchronized
            // StringBuffer is used.
            label.addPropertyChangeListener("text", e -> { if (SwingUtilities.isEventDispatchThread()) textOnEventThread.append(e.getNewValue()); });

            // Swing components are changed only on the event thread, so the text and the click go
            // through invokeAndWait.
            SwingUtilities.invokeAndWait(() -> { field.setText("hello server"); button.doClick(); });
            assertEquals("hello server", serverEvents.next());
            assertTrue(label.getText().contains("[Sent] hello server"));

            // Whitespace-only input is not sent; Enter in the field sends like the button
            SwingUtilities.invokeAndWait(() -> { field.setText("   "); field.postActionEvent(); });
            SwingUtilities.invokeAndWait(() -> { field.setText("by enter"); field.postActionEvent(); });
            // The server's next line is "by enter", so the whitespace-only line was not sent.
            assertEquals("by enter", serverEvents.next());

            server.send("hello client");
            Recorder.awaitText(textOnEventThread::toString, "[Received] hello client");
        } finally {
            // In finally, so the port and the window are released even when an assertion fails.
            server.stopListening();
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Searches only the content pane's direct children and returns the first match.
     */
    private static <T extends Component> T find(SasaClientApplication frame, Class<T> type) {
        for (Component component : frame.getContentPane().getComponents())
            if (type.isInstance(component))
                return type.cast(component);
        throw new AssertionError("No " + type.getSimpleName());
    }
}
