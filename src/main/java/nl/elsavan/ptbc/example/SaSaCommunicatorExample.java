package nl.elsavan.ptbc.example;

import java.util.Scanner;

import nl.elsavan.ptbc.SaSaCommunicator;

/**
 * Sends each line of standard input through a SaSaCommunicator, named by the first argument, to the
 * server on the default host and port, and prints every message the server sent.
 */
public class SaSaCommunicatorExample {

    public static void main(String[] args) {
        SaSaCommunicator communicator = new SaSaCommunicator(args[0]);
        Scanner s = new Scanner(System.in);

        while (s.hasNextLine()) {
            communicator.send(s.nextLine());
            printMessages(communicator);
        }

        // End of input
        printMessages(communicator);
        communicator.close();
    }

    private static void printMessages(SaSaCommunicator communicator) {
        for (String message : communicator.getMessages())
            System.out.println(message);
    }
}
