package com.evletix.http;

/**
 * Wire protocols of the market server.
 */
public class HttpProtocol {

    /**
     * VERSION_2: an HTTP POST whose body is the params object with the action name under "action".
     */
    public enum ProtocolVersion {
        /**
         * This is the only version. HttpRequest adds the "action" member only for it.
         */
        VERSION_2
    }
}
