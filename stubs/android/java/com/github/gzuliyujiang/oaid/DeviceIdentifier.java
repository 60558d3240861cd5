// Stand-in for the device-id SDK's registration entry (the SDK is not served by any registry
// here). Only the members that the app calls.
package com.github.gzuliyujiang.oaid;

import android.app.Application;

public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    /** The real SDK binds to the vendor's id service here; this device has none. */
    public static void register(Application application) {
    }
}
