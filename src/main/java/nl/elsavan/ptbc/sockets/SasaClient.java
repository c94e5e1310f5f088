package nl.elsavan.ptbc.sockets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashSet;

/**
 * SasaClient class used to connect to a server
 */
public class SasaClient {
    private Socket clientSocket;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * A set, so subscribing the same receiver twice has no effect. Notification order is not
     * fixed.
     */
    private final HashSet<SasaSocketInformation> receivers = new HashSet<>();

    /**
     * Connects the client to a server
     * @param host The hostname or IP address to connect to
     * @param port The port to connect to
     * @throws SasaConnectionException If any problem occurs while connecting, a SasaConnectionException is thrown
     */
    public synchronized void connect(String host, int port) throws SasaConnectionException {

    	// Closes any earlier connection first, so one client object never holds two sockets.
    	reset();

        try {
            clientSocket = new Socket(host, port);
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            // Start a thread for the reading of incoming data. We don't want to block the application while waiting for new data
            Thread readThread = new Thread(new ClientReceiveData(in));
            // After this, received data and the final status callbacks run on this read thread,
            // not on the caller's thread.
            readThread.start();

            // Publish a state update to the main application thread
            publishState("server", "Connected");
        } catch (IOException e) {
            throw new SasaConnectionException(e.getMessage());
        }
    }
    
    /**
     * Any failure is swallowed, including when no connection was ever made and the fields are
     * still null.
     */
    public synchronized void disconnect() {
        try {
        	out.close();
            clientSocket.close();
        } catch (Exception e) { }
    }
    
    private void reset() {
    	disconnect();
    	
        clientSocket = null;
        out = null;
        in = null;
    }

    /**
     * Subscribe to the events this SasaClient raises
     * @param receiver The receiver of the client events
     */
    public void subscribe(SasaSocketInformation receiver) {
        receivers.add(receiver);
    }

    /**
     * Publish a message that was received from the remote end
     * @param message The message that was received from the remote end
     */
    private void publishMessage(String message) {
        for (SasaSocketInformation r : receivers)
            r.receivedData(message);
    }

    /**
     * Publish a state update to all registered receivers
     * @param sender The sender that triggered the status update
     * @param state The state of the remote end
     */
    private void publishState(String sender, String state) {
        for (SasaSocketInformation r : receivers)
            r.statusUpdate(sender, state);
    }

    /**
     * Send a String to the server
     * @param message The message to be send. The message may be zero-length
     * @throws SasaCommunicationException Thrown when the message cannot be send
     */
    public synchronized void send(String message) throws SasaCommunicationException {
        // Before connect, out is null and the failure surfaces as SasaCommunicationException.
        try {
            out.println(message);
            out.flush();
        } catch (Exception e) {
            throw new SasaCommunicationException(e.getMessage());
        }
        // PrintWriter keeps write errors to itself, such as a closed or broken connection.
        if (out.checkError())
            throw new SasaCommunicationException("Cannot write to the server");
    }

    /**
     * Class with a run() method to keep track of new data coming in from the server. It will send the data to the
     * main application thread.
     */
    private class ClientReceiveData implements Runnable {
        private final BufferedReader in;

        private ClientReceiveData(BufferedReader in) {
            this.in = in;
        }

        @Override
        public void run() {
            // Closing the socket through disconnect makes readLine throw, which is reported as a
            // read error instead.
            try {
                String inputLine;

                // readLine returns null once the server closes the stream. That ends the loop and
                // reports "Disconnected".
                while ((inputLine = in.readLine()) != null) {
                    publishMessage(inputLine);
                }

                publishState("server", "Disconnected");
            } catch (Exception e) {
                publishState("server", "Read error: " + e.getMessage());
            }

        }
    }
}
