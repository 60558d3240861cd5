// Stand-in for the device-id SDK (not served by any registry here). Only the members that the
// app calls. This device has no OAID provider, so getOAID reports an error; getGUID gives a random
// UUID kept in SharedPreferences, as the SDK's own fallback does.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceID {
    private static final String PREFS = "oaid_stub";
    private static final String KEY_GUID = "guid";

    private DeviceID() {
    }

    public static void getOAID(Context context, IGetter getter) {
        getter.onOAIDGetError(new UnsupportedOperationException("OAID not supported on this device"));
    }

    public static synchronized String getGUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String guid = prefs.getString(KEY_GUID, null);
        if (guid == null || guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GUID, guid).apply();
        }
        return guid;
    }
}
