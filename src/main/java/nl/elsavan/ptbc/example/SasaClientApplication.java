package nl.elsavan.ptbc.example;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nl.elsavan.ptbc.sockets.SasaClient;
import nl.elsavan.ptbc.sockets.SasaCommunicationException;
import nl.elsavan.ptbc.sockets.SasaConnectionException;
import nl.elsavan.ptbc.sockets.SasaSocketInformation;

/**
 * Swing window that sends the text field contents to the server and lists every sent, received and
 * status message, newest first.
 */
public class SasaClientApplication extends JFrame implements ActionListener, SasaSocketInformation {

    private SasaClient sasaClient;

    private JButton sendButton;
    private JTextField inputField;
    private JLabel receivedData;

    private enum MessageType {
        SENT,
        RECEIVE,
        STATUS,
        ERROR
    }

    /**
     * Accumulated HTML of all messages. Each new message is prepended, so this only grows.
     */
    private String receivedMessage = "";

    public SasaClientApplication(String host, int port) {
        // The window is shown before connecting so the dialogs have a parent. A failed connect
        // shows the error and ends the process.
        try {
            // Set the properties of our window frame
            setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            setSize(500, 500);

            // Add a button to send a message with
            sendButton = new JButton("Send");
            // Both the button and pressing Enter in the field lead to actionPerformed.
            sendButton.addActionListener(this);
            add(sendButton, BorderLayout.PAGE_END);

            // Add a input field for our message
            inputField = new JTextField();
            inputField.addActionListener(this);
            add(inputField, BorderLayout.PAGE_START);

            // Add a label to show all messages that were sent and received
            receivedData = new JLabel();
            receivedData.setVerticalAlignment(SwingConstants.TOP);
            receivedData.setText("Dit is ontvangen text");
            add(receivedData, BorderLayout.CENTER);

            // Show our window
            setVisible(true);

            // Create our Sasa client and subscribe to receive the events it raises
            sasaClient = new SasaClient();
            // Subscribe before connect, because connect already publishes the "Connected" status
            // to receivers.
            sasaClient.subscribe(this);

            // Attempt to connect to the server using the information passed in the constructor
            sasaClient.connect(host, port);

            JOptionPane.showMessageDialog(this, "Connected to " + host + ":" + port, "Connected", JOptionPane.INFORMATION_MESSAGE);
        } catch (SasaConnectionException e) {
            JOptionPane.showMessageDialog(this, e.toString() + " while connecting to " + host + ":" + port, "Connect Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Status and error messages share the red "[State]" style. String.valueOf turns a null message
     * into the text "null" instead of failing. Runs on the Swing event thread only, so messages are
     * added one at a time.
     */
    private void addMessage(MessageType type, String message) {
        String text = escapeHtml(String.valueOf(message));

        // Prepend the message, colored by its type, to the earlier messages
        if (type == MessageType.RECEIVE)
            receivedMessage = String.format("<div style=\"color: blue;\">[Received] %s</div>%s", text, receivedMessage);
        else if (type == MessageType.SENT)
            receivedMessage = String.format("<div style=\"color: green;\">[Sent] %s</div>%s", text, receivedMessage);
        else
            receivedMessage = String.format("<div style=\"color: red;\">[State] %s</div>%s", text, receivedMessage);

        // Update the received Data JLabel and add the <html> tags
        receivedData.setText("<html>" + receivedMessage + "</html>");
        // Update the screen
        this.invalidate();
    }

    /**
     * The label renders HTML, so message text is escaped first. For example "a<b" becomes "a&lt;b"
     * and is shown as text, not markup.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Event raised when the Sasa client received data from the server
     * @param data The data received from the server
     */
    @Override
    public void receivedData(String data) {
        SwingUtilities.invokeLater(() -> addMessage(MessageType.RECEIVE, data));
    }

    @Override
    public void statusUpdate(String sender, String status) {
        SwingUtilities.invokeLater(() -> addMessage(MessageType.STATUS, status));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Check if there is data in the input
        if (inputField.getText().trim().length() > 0) {
            // Whitespace-only input is ignored, but the untrimmed text is what gets sent.
            String messageToSend = inputField.getText();

            try {
                // Attempt to send the message
                sasaClient.send(messageToSend);

                // Empty the input field
                inputField.setText("");

                // The field is cleared only after a successful send, so text that failed to send
                // stays for another try.
                addMessage(MessageType.SENT, messageToSend);
            } catch (SasaCommunicationException ex) {
                addMessage(MessageType.ERROR, ex.getMessage());
            }
        }
    }

    public static void main(String[] args) {
        int port = SasaUtil.DEFAULT_PORT;
        String host = SasaUtil.DEFAULT_HOST;

        // Unknown arguments are ignored and a later argument overrides an earlier one. "-host:" is
        // 6 characters and the argument must be longer than 11, so the host value needs at least 6
        // characters. A shorter one such as "-host:pc1" keeps the default host.
        for (String arg : args)
            // Get the properties for the INET Socket
            if (arg.startsWith(SasaUtil.PORT_ARGUMENT))
                port = SasaUtil.parseInteger(arg, SasaUtil.PORT_ARGUMENT.length(), SasaUtil.DEFAULT_PORT);
            else if (arg.startsWith(SasaUtil.HOST_ARGUMENT) && arg.length() > SasaUtil.HOST_ARGUMENT.length() + 5)
                host = arg.substring(SasaUtil.HOST_ARGUMENT.length());

        // Start the client with found arguments
        new SasaClientApplication(host, port);
    }
}
