// Stand-in for the device-id SDK's callback interface (the SDK is not served by any registry
// here). Only the members that the app calls.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
