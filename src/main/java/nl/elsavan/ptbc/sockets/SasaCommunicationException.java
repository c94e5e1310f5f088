/*
 * Checked error that the client and server send methods throw when writing fails.
 */
package nl.elsavan.ptbc.sockets;

public class SasaCommunicationException extends Exception {
    public SasaCommunicationException() {
        super();
    }

    public SasaCommunicationException(String message) {
        super(message);
    }
}
