/*
 * Native entry points for passing route-data replies, cancelling a region's block, and registering
 * the callback native code uses to request data.
 */
package com.tencent.map.geolocation.npd;

public class NpdJNI {
    public static native void NpdOnlineCancelBlock(int regionNumber);

    public static native void NpdOnlineSetResponse(byte[] response);

    public static native void NpdSetCallback(NpdCallback callback);

    public static native void NpdRemoveCallback();

    public interface NpdCallback {
        void netRequest(int regionNumber, byte[] data);
    }
}
