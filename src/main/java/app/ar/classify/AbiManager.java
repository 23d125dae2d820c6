package app.ar.classify;

import android.content.Context;
import android.os.Build;

/**
 * Picks the module ABI folder for this device.
 */
public final class AbiManager {
    private static AbiManager instance;
    private final int abiIndex;

    private AbiManager() {
        int index = 0;
        for (int i = 0; i < ModuleConstants.ABI_DIRS.length; i++) {
            if (ModuleConstants.ABI_DIRS[i].equals(Build.SUPPORTED_ABIS[0])) {
                index = i;
            }
        }
        abiIndex = index;
    }

    public static synchronized AbiManager getInstance(Context context) {
        if (instance == null) {
            instance = new AbiManager();
        }
        return instance;
    }

    /** Index into ModuleConstants.ABI_DIRS of the device's first ABI; 0 when it has no folder. */
    public int getAbiIndex() {
        return abiIndex;
    }
}
