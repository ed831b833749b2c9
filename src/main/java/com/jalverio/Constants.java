package com.jalverio;

/**
 * These are the values of the "error" field in the JSON failure replies built by
 * JalveRioModule.
 */
public class Constants {
    public static final String JSON_ERROR = "json_error";
    public static final String UNKNOWN_HOST = "unknown_host";
    public static final String TIMEOUT = "timeout";
    public static final String UNKNOWN_ERROR = "unknown_error";
    public static final String ERROR_SERVER_NOT_RESPONSE = "server_not_response";
    public static final String ERROR_TOR_NOT_WORKING = "tor_not_working";
}
