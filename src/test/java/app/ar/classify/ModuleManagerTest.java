/*
 * Tests ModuleManager using files under the app's files folder and strings saved through
 * StorageUtils. isLoadValid compares the stored component list, entries of name, version, hash and
 * type joined by ';', with index files in the core and ABI folders and with a list of bad
 * components. rollback removes the core folder and resets the stored load source. updateModule
 * copies newer components from the update folder over the core folder and stores the merged list,
 * but only when the SDK version matches, no component is marked bad and every listed file can be
 * copied.
 */
package app.ar.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ModuleManager manager = new ModuleManager(ctx);
    private final String abiDir = StorageUtils.abiDir + "/"
            + ModuleConstants.ABI_DIRS[AbiManager.getInstance(ctx).getAbiIndex()];
    /**
     * The native library's type field is ABI_COUNT plus the device's ABI index. This value ends
     * the libloc.so entries below.
     */
    private final int abiType = ModuleConstants.ABI_COUNT + AbiManager.getInstance(ctx).getAbiIndex();

    /**
     * Parent folders are created first so the write succeeds for paths nested in module folders.
     */
    private File write(String rel, String text) throws IOException {
        File f = new File(ctx.getFilesDir(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    public void validatesStoredComponentsAgainstModuleFolders() throws IOException {
        assertFalse(manager.isLoadValid());
        StorageUtils.putString(ctx, "SP_TFLSDK_MODULE_INFO", "core.jar,3,abc,0;libloc.so,3,def," + abiType);
        // A stored list alone is not enough while neither folder has an index file to confirm it.
        assertFalse(manager.isLoadValid());
        write(StorageUtils.coreDir + "/" + StorageUtils.INDEX_FILE, "core.jar,3,abc\n");
        assertFalse(manager.isLoadValid());
        write(abiDir + "/" + StorageUtils.INDEX_FILE, "libloc.so,3,def\n");
        // Only once both the core and ABI index files list the same names, versions and hashes
        // does the load count as valid.
        assertTrue(manager.isLoadValid());

        // Marking libloc.so version 3 as bad makes the load invalid again, even though the files
        // still match.
        StorageUtils.putString(ctx, "SP_bad_TFLSDK_info", "libloc.so,3,,0");
        assertFalse(manager.isLoadValid());

        manager.rollback();
        assertFalse(new File(ctx.getFilesDir(), StorageUtils.coreDir).exists());
        // After rollback the load source is stored as "0".
        assertEquals("0", StorageUtils.getString(ctx, "SP_TFLSDK_LAST_MODULE_LOAD_FROM", ""));
    }

    @Test
    public void installsUpdatedComponentsOnlyWhenAllCopy() throws IOException {
        List<ModuleComponent> local = StorageUtils.parseComponents("core.jar,3,abc,0;libloc.so,3,def," + abiType);
        List<ModuleComponent> remote = StorageUtils.parseComponents("core.jar,4,xyz,0");
        File installed = write(StorageUtils.coreDir + "/core.jar", "old");
        write(StorageUtils.updateCoreDir + "/core.jar", "new");
        // No SDK version is stored for the update yet, so the update is refused.
        assertFalse(manager.updateModule(ctx, remote, local));

        StorageUtils.putString(ctx, "SP_UPDATE_TFLSDK_MODULE_SDK_VER", ModuleConstants.SDK_VERSION);
        StorageUtils.putString(ctx, "SP_bad_TFLSDK_info", "core.jar,4,,0");
        // core.jar version 4 is marked bad, so the update is refused.
        assertFalse(manager.updateModule(ctx, remote, local));
        StorageUtils.putString(ctx, "SP_bad_TFLSDK_info", "");
        // gone.jar has no file in the update folder, so the copy fails. The temporary tmp_core.jar
        // must be removed and the installed core.jar left with its old content.
        assertFalse(manager.updateModule(ctx, StorageUtils.parseComponents("core.jar,4,xyz,0;gone.jar,1,q,0"), local));
        assertFalse(new File(ctx.getFilesDir(), StorageUtils.coreDir + "/tmp_core.jar").exists());
        assertEquals("old", new String(Files.readAllBytes(installed.toPath())));

        assertTrue(manager.updateModule(ctx, remote, local));
        assertEquals("new", new String(Files.readAllBytes(installed.toPath())));
        // The stored list takes core.jar version 4 from the remote list and keeps the local
        // libloc.so entry.
        assertEquals("core.jar,4,xyz,0;libloc.so,3,def," + abiType,
                StorageUtils.getString(ctx, "SP_TFLSDK_MODULE_INFO", ""));
    }
}
