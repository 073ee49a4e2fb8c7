package com.seldalio.seldalioShared;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The app's Application. Its settings (the advance-booking limit and the SSL hostname verifier)
 * are kept in its SharedPreferences.
 */
public class SeldalioSharedApplication extends Application {

    public enum HOST_VERIFIER { BROWSER_COMPAT, STRICT }

    public static final String SETTINGS = "seldalio_settings";
    /** Minutes that a booking must lie ahead; 0 when unset. */
    public static final String ADVANCE_TIME_LIMIT = "advance_time_limit";
    /** The name of a HOST_VERIFIER; BROWSER_COMPAT when unset. */
    public static final String SSL_HOST_VERIFIER = "ssl_host_verifier";

    private static SeldalioSharedApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SeldalioSharedApplication getInstance() {
        return instance;
    }

    private SharedPreferences settings() {
        return getSharedPreferences(SETTINGS, MODE_PRIVATE);
    }

    public int advanceTimeLimit() {
        return settings().getInt(ADVANCE_TIME_LIMIT, 0);
    }

    public HOST_VERIFIER getSSLHostVerifier() {
        return HOST_VERIFIER.valueOf(settings().getString(SSL_HOST_VERIFIER, HOST_VERIFIER.BROWSER_COMPAT.name()));
    }

    /**
     * Dials the taxi company. The caller must hold CALL_PHONE.
     */
    public void callTaxiCompany() {
        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.taxi_company_number)));
        call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(call);
    }
}
