package com.seldalio.utils;

import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

/**
 * Picks the base URL that server calls are built from, out of the app's list (R.array.base_urls).
 * After a connection failure the next one is used, and after the last the first again.
 */
public class BaseUrlDecider {

    private static BaseUrlDecider instance;
    private final String[] baseUrls;
    private int current = 0;

    private BaseUrlDecider(String[] baseUrls) {
        this.baseUrls = baseUrls;
    }

    public static synchronized BaseUrlDecider getInstance() {
        if (instance == null)
            instance = new BaseUrlDecider(SeldalioSharedApplication.getInstance().getResources()
                    .getStringArray(R.array.base_urls));
        return instance;
    }

    public synchronized void moveNext() {
        current = (current + 1) % baseUrls.length;
    }

    public synchronized String getBaseUrl() {
        return baseUrls[current];
    }
}
