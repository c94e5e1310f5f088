package nl.elsavan.ptbc.sockets;

/**
 * Received data and disconnect events arrive on the socket reading threads, not on the thread that
 * subscribed. The sender is "server" or "client".
 */
public interface SasaSocketInformation {
	/**
	 * The data that is received from the SasaClient or SasaServer
	 * @param data The data received
	 */
    void receivedData(String data);
    
    /**
     * A status update from the SasaClient or SasaServer
     * @param sender The sender of the status update
     * @param status The status of the SasaClient or SasaServer
     */
    void statusUpdate(String sender, String status);
}
