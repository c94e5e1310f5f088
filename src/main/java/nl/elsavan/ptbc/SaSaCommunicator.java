/*
 * A client for a line-based TCP server: the constructor starts a background thread running
 * receive, which connects whenever no socket is open and otherwise reads lines into a blocking
 * queue that callers empty with getMessages. Outgoing text goes through send, which prefixes each
 * line with the client name. The socket, reader and writer are shared between that thread and
 * callers, and close ends the loop by clearing the volatile receiving flag and closing the socket.
 */
package nl.elsavan.ptbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Wraps the communication with SaSaServer in a more flexible way.
 * Automatically tries to reconnect on (initial) disconnect.
 */
@SuppressWarnings("SameParameterValue")
public class SaSaCommunicator {
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 5000;
    private final String name;
    private Socket socket = null;
    private PrintWriter writer;
    private BufferedReader reader;
    private final BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    private volatile boolean receiving;

    public SaSaCommunicator(String name, String host, int port) {
        System.out.println("SaSaCommunicator connecting to " + host + ":" + port);
        this.name = name;
        new Thread(() -> receive(host, port)).start();
        // A fixed wait that gives the receive thread time for its first connect attempt; nothing
        // checks the outcome, so the client may still be unconnected when this returns.
        sleep(2000);
    }

    public SaSaCommunicator(String name) {
        this(name, DEFAULT_HOST, DEFAULT_PORT);
    }

    public final List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        // drainTo removes everything queued so far, so each message is returned once; an empty
        // queue gives an empty list.
        messageQueue.drainTo(messages);
        return messages;
    }

    public final boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    private void receive(String host, int port) {
        System.out.println("Start receiving for " + name);
        receiving = true;
        while (receiving) {
            try {
                if (socket == null || socket.isClosed()) {
                    connect(host, port);
                    // Runs after every connect attempt, failed or not, so a server that is down is
                    // retried every two seconds rather than in a busy loop.
                    sleep(2000);
                } else {
                    String message = reader.readLine();
                    // readLine gives null at end of stream; nulling the socket makes the next pass
                    // reconnect.
                    if (message == null) {
                        System.err.println("SaSa Connection dropped");
                        socket.close();
                        socket = null;
                    } else {
                        messageQueue.put(message);
                    }
                }
            } catch (IOException e) {
                // A read failure drops the socket and the loop reconnects on its next pass; only
                // receiving being false ends it.
                System.err.println("SaSaServer problem, exiting gracefully");
                try {
                    socket.close();
                } catch (IOException ignored) { }
                socket = null;
            } catch (InterruptedException e) {
                System.err.println("MessageQueue problem, losing messages, exiting gracefully");
            }
        }
    }

    public void connect(String host, int port) {
        if (isConnected()) {
            System.err.println("Connection is already opened");
        } else {
            System.out.printf("Client %s connecting to %s:%d\n", name, host, port);
            try {
                socket = new Socket(host, port);
                writer = new PrintWriter(socket.getOutputStream(), true);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                // Sent on every new connection, so the server first sees the line "<name>
                // CONNECTED".
                send("CONNECTED");
            } catch (IOException e) {
                System.err.println("Error connecting to SaSaServer");
            }
        }
    }

    public void send(String message) {
        if (socket == null || socket.isClosed()) {
            System.err.println("Cannot send message " + message);
        } else {
            writer.println(name + " " + message);
            // PrintWriter never throws on write, so checkError is the only sign of a failed write.
            if (writer.checkError()) {
                close();
                System.err.println("error writing to socket");
            }
        }
    }

    public final void close() {
        try {
            // Cleared before the check, so even a call with no open socket stops the receive loop
            // from reconnecting.
            receiving = false;
            if (socket == null || socket.isClosed()) {
                System.err.println("Connection is already closed");
            } else {
                // The socket goes first: that ends the receive thread's blocked readLine, which
                // holds the reader's lock until then.
                socket.close();
                reader.close();
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // helpers to reduce try/catch boilerplate
    public void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
