/*
 * Deletes the core and ABI module folders under the app's storage path through Logger.deleteFile.
 */
package app.ar.classify;

import android.content.Context;

import java.io.File;

/**
 * Removes the installed module folders.
 */
public final class ModuleCleaner {
    public static void clean(Context context) {
        Logger.deleteFile(new File(StorageUtils.getFilePath(context, StorageUtils.coreDir)));
        Logger.deleteFile(new File(StorageUtils.getFilePath(context, StorageUtils.abiDir)));
    }
}
