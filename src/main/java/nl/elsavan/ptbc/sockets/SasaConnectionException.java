/*
 * Checked error that SasaClient.connect throws when opening the socket or its streams fails.
 */
package nl.elsavan.ptbc.sockets;

public class SasaConnectionException extends Exception {
    public SasaConnectionException() {
        super();
    }

    public SasaConnectionException(String message) {
        super(message);
    }
}
