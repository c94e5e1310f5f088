/*
 * Runs a console server: the constructor starts a SasaServer on the given port, subscribes to its
 * events and then stays in menu(), reading lines from standard input. Each typed line is sent to
 * every connected client until "/stop" stops the listener and ends the loop. Received data and
 * status updates arrive through the callbacks below, which print them, and they can arrive on the
 * server's own threads while the menu waits for input.
 */
package nl.elsavan.ptbc.example;

import java.util.Scanner;

import nl.elsavan.ptbc.sockets.SasaCommunicationException;
import nl.elsavan.ptbc.sockets.SasaServer;
import nl.elsavan.ptbc.sockets.SasaSocketInformation;

public class SasaServerApplication implements SasaSocketInformation {

    private SasaServer sasaServer;


    public SasaServerApplication(int port) {
        // Create our server and subscribe to the events
        sasaServer = new SasaServer();
        // Subscribing before listen lets the first client's Connected status reach this object.
        sasaServer.subscribe(this);

        // Start listening
        sasaServer.listen(port);

        System.out.println("Server listening on port " + port);

        menu();
    }

    private void menu() {
        Scanner s = new Scanner(System.in);

        System.out.println("You can type a message at any time and press enter to send it to the client.");
        System.out.println("Enter /stop to stop this server");

        while (true) {
            String input = s.nextLine();

            // The match is exact, so " /stop" or "/STOP" is sent as an ordinary message.
            if (input.equals("/stop")) {
                sasaServer.stopListening();
                break;
            } else {
                System.out.printf("[Sent] %s%n", input);

                try {
                    // Attempt to send the message
                    sasaServer.send(input);
                } catch (SasaCommunicationException e) {
                    System.err.printf("[ERROR] %s%n", e.getMessage());
                }
            }
        }
    }

    @Override
    public void receivedData(String data) {
        System.out.printf("[Received] %s%n", data);
    }

    @Override
    public void statusUpdate(String sender, String status) {
        System.out.printf("[State] %s: %s%n", sender, status);
    }

    public static void main(String[] args) {
        int port = SasaUtil.DEFAULT_PORT;

        for (String arg : args) {
            // Get the properties for the INET Socket
            if (arg.startsWith(SasaUtil.PORT_ARGUMENT))
                port = SasaUtil.parseInteger(arg, SasaUtil.PORT_ARGUMENT.length(), SasaUtil.DEFAULT_PORT);
        }

        // Start the server with found arguments
        new SasaServerApplication(port);
    }
}
