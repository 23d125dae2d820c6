package app.ar.classify;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Module records and files. A component record is "name,version,hash,type", records joined by
 * ';', kept in SharedPreferences. Module folders lie under the app's files dir; each folder lists
 * its files, one "name,version,hash" line each, in its index file.
 */
public final class StorageUtils {
    private static final String PREFS = "module_records";
    static final String INDEX_FILE = "filelist";

    public static String coreDir = "modules/core";
    public static String abiDir = "modules/abi";
    public static String updateCoreDir = "modules/update/core";
    public static String updateAbiDir = "modules/update/abi";

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /** Records that do not have four fields with numeric version and type are skipped. */
    public static List<ModuleComponent> parseComponents(String records) {
        List<ModuleComponent> components = new ArrayList<>();
        if (records == null) {
            return components;
        }
        for (String record : records.split(";")) {
            String[] fields = record.split(",");
            if (fields.length != 4) {
                continue;
            }
            try {
                ModuleComponent component = new ModuleComponent();
                component.name = fields[0];
                component.version = Integer.parseInt(fields[1]);
                component.hash = fields[2];
                component.type = Integer.parseInt(fields[3]);
                components.add(component);
            } catch (NumberFormatException e) {
                Logger.logError("StorageUtils", "bad component record: " + record, e);
            }
        }
        return components;
    }

    public static String toComponentString(List<ModuleComponent> components) {
        StringBuilder sb = new StringBuilder();
        for (ModuleComponent c : components) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(c.name).append(',').append(c.version).append(',').append(c.hash).append(',').append(c.type);
        }
        return sb.toString();
    }

    public static List<String> splitLines(String text) {
        if (text == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Text of the file, or of a folder's index file; null when it is absent. */
    public static String readFile(Context context, String relPath) {
        File file = new File(getFilePath(context, relPath));
        if (file.isDirectory()) {
            file = new File(file, INDEX_FILE);
        }
        if (!file.isFile()) {
            return null;
        }
        return new String(Logger.readFileBytes(file), StandardCharsets.UTF_8);
    }

    /** True when a component has the name and version of a blacklisted one. */
    public static boolean hasBadComponent(List<ModuleComponent> components, List<ModuleComponent> badComponents) {
        for (ModuleComponent c : components) {
            for (ModuleComponent bad : badComponents) {
                if (c.name.equals(bad.name) && c.version == bad.version) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ModuleComponent findComponent(String name, int type, List<ModuleComponent> components) {
        for (ModuleComponent c : components) {
            if (c.name.equals(name) && c.type == type) {
                return c;
            }
        }
        return null;
    }

    public static boolean isAbiType(int type) {
        return type >= ModuleConstants.ABI_COUNT;
    }

    public static String getFilePath(Context context, String relPath) {
        return new File(context.getFilesDir(), relPath).getAbsolutePath();
    }

    /** Copies src to dst, making dst's folder; false when src is missing or the copy fails. */
    public static boolean copyFile(String src, String dst) {
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            return false;
        }
        try {
            new File(dst).getParentFile().mkdirs();
            Logger.copyFile(srcFile, new File(dst), false);
            return true;
        } catch (IOException e) {
            Logger.logError("StorageUtils", "copy " + src, e);
            return false;
        }
    }
}
