package app.ar.classify;

/**
 * Module folder names and the module SDK version.
 */
public final class ModuleConstants {
    public static final String[] ABI_DIRS = {"armeabi-v7a", "arm64-v8a", "x86", "x86_64"};
    public static final int ABI_COUNT = ABI_DIRS.length;
    public static final String SDK_VERSION = "1.8.7.0";
}
