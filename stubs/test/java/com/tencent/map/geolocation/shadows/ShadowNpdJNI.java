// Stand-in for the native offline-road (NPD) engine behind NpdJNI (no native library ships):
// keeps the callback it is given, asks it once for each new block, and keeps the answers and
// the cancelled blocks.
package com.tencent.map.geolocation.shadows;

import com.tencent.map.geolocation.npd.NpdJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NpdJNI.class)
public class ShadowNpdJNI {
    private static volatile NpdJNI.NpdCallback callback;
    /** Blocks asked for and not cancelled. */
    public static final Set<Integer> blocks = ConcurrentHashMap.newKeySet();
    public static final Set<Integer> cancelledBlocks = ConcurrentHashMap.newKeySet();
    public static final List<byte[]> responses = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void NpdSetCallback(NpdJNI.NpdCallback npdCallback) {
        callback = npdCallback;
    }

    @Implementation
    protected static void NpdRemoveCallback() {
        callback = null;
    }

    @Implementation
    protected static void NpdOnlineSetResponse(byte[] response) {
        responses.add(response);
    }

    @Implementation
    protected static void NpdOnlineCancelBlock(int regionNumber) {
        blocks.remove(regionNumber);
        cancelledBlocks.add(regionNumber);
    }

    /** The engine's request for a block it has not asked for yet. */
    static void requestBlock(int regionNumber, byte[] request) {
        NpdJNI.NpdCallback npdCallback = callback;
        if (npdCallback != null && blocks.add(regionNumber)) {
            npdCallback.netRequest(regionNumber, request);
        }
    }

    public static void reset() {
        callback = null;
        blocks.clear();
        cancelledBlocks.clear();
        responses.clear();
    }
}
