/*
 * Stand-in for GCMRegistrar of the old GCM client library (com.google.android.gcm), which no
 * package registry serves. It holds only the call the app makes: the registration id stored on
 * this device, or "" when the device has none (MainActivity then takes its FCM branch).
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }
}
