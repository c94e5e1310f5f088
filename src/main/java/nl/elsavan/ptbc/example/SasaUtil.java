package nl.elsavan.ptbc.example;

public class SasaUtil {
    public static final int DEFAULT_PORT = 50000;
    public static final String DEFAULT_HOST = "localhost";

    public static final String PORT_ARGUMENT = "-port:";
    public static final String HOST_ARGUMENT = "-host:";

    /**
     * Parses a string to an integer
     * @param string Original string, including header
     * @param fromPosition Position to start reading as integer
     * @param defaultValue Default value to return if the string could not be parsed
     * @return The parsed integer or the defaultValue when the parsing failed
     */
    public static int parseInteger(String string, int fromPosition, int defaultValue) {
        try {
            // A position of 0 or less parses the whole string. Any failure, including a null
            // string or a position past the end, returns the default. "-port:6000" from position 6
            // gives 6000, and "-port:abc" gives defaultValue.
            return Integer.parseInt(fromPosition > 0 ? string.substring(fromPosition) : string);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
