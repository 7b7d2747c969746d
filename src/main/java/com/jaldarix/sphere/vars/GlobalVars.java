package com.jaldarix.sphere.vars;

/**
 * App-wide settings. The backend's base URLs point at this machine; the start and the tests set
 * them to the port the backend listens on.
 */
public class GlobalVars {
    // XMPP client port
    public static final int XMPP_PORT = 5222;

    // REST API, with its trailing slash
    public static String API_URL = "http://localhost:8080/";
    // Chat socket
    public static String WS_URL = "ws://localhost:8081/";
}
