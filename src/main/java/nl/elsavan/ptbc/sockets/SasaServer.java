package nl.elsavan.ptbc.sockets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts any number of clients on one port, each read on its own thread. send broadcasts to all
 * of them.
 */
public class SasaServer {
    private ServerSocket serverSocket;
    private Thread serverThread;

    private ArrayList<SasaSocketInformation> receivers = new ArrayList<>();
    // Added to by the accept loop while send and stopListening may go through it
    private CopyOnWriteArrayList<ClientHandler> clientThreads = new CopyOnWriteArrayList<>();


    /**
     * Returns immediately because binding happens on the background thread. A port that cannot be
     * bound is only printed as "Listen failed!" and never thrown to the caller.
     */
    public synchronized void listen(final int port) {
        Runnable serverTask = new Runnable() {
            @Override
            public void run() {
                try {
                    serverSocket = new ServerSocket(port);

                    // Accept incoming clients and give each its own handler thread
                    while (true) {
                        // Blocks until a client connects. Closing serverSocket in stopListening
                        // makes accept throw, which ends this loop with the same message.
                        Socket clientSocket = serverSocket.accept();
                        ClientHandler handler = new ClientHandler(clientSocket);
                        // Handlers are never removed from this list, even after their client
                        // disconnects, so send and stopListening still visit them.
                        clientThreads.add(handler);
                        handler.start();
                    }
                } catch (IOException e) {
                    System.err.println("Listen failed!");
                }
            }
        };
        serverThread = new Thread(serverTask);
        serverThread.start();
    }

    /**
     * Closes the server socket and waits for the accept loop to end before it closes every client
     * connection, so a client accepted while the socket closes is closed too. Each handler's blocked
     * read fails and reports a read error.
     */
    public synchronized void stopListening() {
        try {
            serverSocket.close();
            serverThread.join();
        	
        	for (ClientHandler ct : clientThreads)
        		ct.disconnect();
        } catch (IOException | InterruptedException e) { }
    }

    /**
     * Subscribe to the events this SasaServer raises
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
     * Send a String to already connected clients
     * @param message The message to be send. The message may be zero-length
     * @throws SasaCommunicationException Thrown when the message cannot be send
     */
    public synchronized void send(String message) throws SasaCommunicationException {
        // Iterate over all clientThreads and call send()
        for (ClientHandler cc : clientThreads)
            cc.send(message);
    }

    /**
     * Class with a run() method to keep track of new data coming in from a client. It will send the data to the
     * main application thread.
     */
    private class ClientHandler extends Thread {
        private final Socket clientSocket;

        private final BufferedReader in;
        private final PrintWriter out;

        private ClientHandler(Socket clientSocket) throws IOException {
            this.clientSocket = clientSocket;

            // Create the input reader BufferedReader (stream reader will do)
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            // No autoflush here, so send must flush after each println.
            out = new PrintWriter(clientSocket.getOutputStream());
        }

        /**
         * Send a String to the client
         * @param message The message to be send. The message may be zero-length
         * @throws SasaCommunicationException Thrown when the message cannot be send
         */
        public void send(String message) throws SasaCommunicationException {
            try {
                out.println(message);
                out.flush();
            } catch (Exception e) {
                throw new SasaCommunicationException(e.getMessage());
            }
        }

        public void run() {
            try {
            	publishState("client", "Connected");
            	
            	// An empty line ends the connection just like end of stream and reports
            	// "Disconnected".
            	String line;
            	
            	// Read data from the inputStream and let the publishMessage(String) method handle it.
                while ((line = in.readLine()) != null && line.length() > 0)
                    publishMessage(line);
                
                publishState("client", "Disconnected");

                in.close();
                out.close();
                clientSocket.close();
            } catch (Exception e) {
                publishState("client", "Read error: " + e.getMessage());
                disconnect();
            }
        }
        
        public void disconnect() {
        	try {
        		out.close();
                clientSocket.close();
        	}
            catch (IOException e) { }
        }
    }
}
