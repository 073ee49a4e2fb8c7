package com.seldalio.conf;

/**
 * Constants shared by the app's server calls.
 */
public class SeldalioDefs {

    public static final int CONN_TIMEOUT_MILLISECS = 15000;
    public static final int SHORT_SO_TIMEOUT_MILLISECS = 20000;
    public static final int LONG_SO_TIMEOUT_MILLISECS = 60000;
}
