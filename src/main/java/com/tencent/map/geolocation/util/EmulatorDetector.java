/*
 * Decides whether the app is running on an emulator by matching android.os.Build properties
 * against known emulator values. detect first logs a dump of those properties, then returns the
 * result of checkDeviceInfo alone. The helpers that probe files, QEMU driver text and interface
 * addresses do not feed into that result. Every probe works without shared mutable state, since
 * all fields are constants.
 */
package com.tencent.map.geolocation.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.ar.classify.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 模拟器检测工具类
 */
public class EmulatorDetector {
    private static final String TAG = "EmulatorDetector";
    /**
     * File paths whose presence is tested by checkFiles, grouped by emulator family so the log
     * line can name the type that matched.
     */
    private static final String[] GENY_FILES = {
        "/dev/socket/genyd",
        "/dev/socket/baseband_genyd"
    };
    private static final String[] ANDY_FILES = {
        "fstab.andy",
        "ueventd.andy.rc"
    };
    private static final String[] NOX_FILES = {
        "fstab.nox",
        "init.nox.rc",
        "ueventd.nox.rc",
        "/system/bin/nox-prop",
        "/system/bin/nox-vbox-sf"
    };
    private static final String[] PIPES = {
        "/dev/socket/qemud",
        "/dev/qemu_pipe"
    };
    /**
     * Substrings searched for in the text of /proc/tty/drivers and /proc/cpuinfo.
     */
    private static final String[] QEMU_DRIVERS = {
        "goldfish"
    };
    /**
     * Address that checkIp looks for on an interface line of the netcfg output.
     */
    private static final String IP = "10.0.2.15";

    /**
     * Returns true when checkDeviceInfo matches, and false otherwise.
     */
    public static boolean detect() {
        Logger.log(Log.DEBUG, TAG, getDeviceInfo(), null);

        boolean re = false;
        if (checkDeviceInfo()) {
            re = true;
        }

        Logger.log(Log.DEBUG, TAG, "detect re: " + re, null);
        return re;
    }

    /**
     * Returns true if any single Build field matches. For example, a MODEL containing "MuMu" is
     * enough on its own, and so is a CPU_ABI containing "x86". The nox checks lowercase the field
     * first, so "NOX" and "Nox" also match. The other tests are case-sensitive.
     */
    private static boolean checkDeviceInfo() {
        boolean re = false;

        if (Build.FINGERPRINT.startsWith("generic")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.toLowerCase().contains("droid4x")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MODEL.contains("MuMu")
            || Build.MANUFACTURER.contains("Genymotion")
            || Build.HARDWARE.equals("goldfish")
            || Build.HARDWARE.equals("vbox86")
            || Build.PRODUCT.equals("sdk")
            || Build.PRODUCT.equals("google_sdk")
            || Build.PRODUCT.equals("sdk_x86")
            || Build.PRODUCT.equals("vbox86p")
            || Build.CPU_ABI.contains("x86")
            || Build.BOARD.toLowerCase().contains("nox")
            || Build.BOOTLOADER.toLowerCase().contains("nox")
            || Build.HARDWARE.toLowerCase().contains("nox")
            || Build.PRODUCT.toLowerCase().contains("nox")
            || Build.SERIAL.toLowerCase().contains("nox")) {
            re = true;
        }

        // The generic BRAND and DEVICE case needs both fields to match. A device whose brand alone
        // starts with "generic" is not flagged here.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            re = true;
        } else if ("google_sdk".equals(Build.PRODUCT)) {
            re = true;
        }

        return re;
    }

    /**
     * Returns true on the first path in targets that exists, logging the given type, and false if
     * none exist or targets is empty.
     */
    private static boolean checkFiles(String[] targets, String type) {
        for (String path : targets) {
            File file = new File(path);
            if (file.exists()) {
                Logger.log(Log.INFO, TAG, "Check " + type + " is detected", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads up to the first 1024 bytes of each of the two proc files and reports a match if any
     * QEMU_DRIVERS entry appears in that text. Files that are missing or unreadable are skipped.
     */
    private static boolean checkQEmuDrivers() {
        File drivers_file = new File("/proc/tty/drivers");
        File cpu_file = new File("/proc/cpuinfo");
        File[] files = {drivers_file, cpu_file};

        for (File file : files) {
            if (file.exists() && file.canRead()) {
                byte[] data = new byte[1024];

                try {
                    InputStream inputStream = new FileInputStream(file);
                    inputStream.read(data);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String driver_data = new String(data);
                for (String known_qemu_driver : QEMU_DRIVERS) {
                    if (driver_data.contains(known_qemu_driver)) {
                        Logger.log(Log.DEBUG, TAG, "Check QEmuDrivers is detected", null);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs /system/bin/netcfg with stderr merged into stdout, collects the output, and splits it
     * into lines. It returns true only when a single line names wlan0, tunl0 or eth0 and also
     * contains IP.
     */
    private static boolean checkIp() {
        boolean re = false;

        String ipStr = "";
        String[] args = {"/system/bin/netcfg"};
        StringBuilder sb = new StringBuilder();
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            builder.directory(new File("/system/bin/"));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            InputStream in = process.getInputStream();
            byte[] re1 = new byte[1024];
            while (in.read(re1) != -1) {
                sb.append(new String(re1));
            }
            in.close();

        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        ipStr = sb.toString();

        if (!TextUtils.isEmpty(ipStr)) {
            String[] arrStr = ipStr.split("\n");
            for (String info : arrStr) {
                if ((info.contains("wlan0") || info.contains("tunl0") || info.contains("eth0")) && info.contains(IP)) {
                    re = true;
                    break;
                }
            }
        }

        return re;
    }

    /**
     * Builds one line per Build field as a tab, the label, another tab and the value. Lines end in
     * CRLF, except the last one (FINGERPRINT), which has no line ending.
     */
    private static String getDeviceInfo() {
        // 获取手机信息
        StringBuilder phoneInfo = new StringBuilder();
        phoneInfo.append("\tBuild.PRODUCT: ").append("\t").append(Build.PRODUCT).append("\r\n");
        phoneInfo.append("\tBuild.MANUFACTURER: ").append("\t").append(Build.MANUFACTURER).append("\r\n");
        phoneInfo.append("\tBuild.BRAND: ").append("\t").append(Build.BRAND).append("\r\n");
        phoneInfo.append("\tBuild.DEVICE: ").append("\t").append(Build.DEVICE).append("\r\n");
        phoneInfo.append("\tBuild.MODEL: ").append("\t").append(Build.MODEL).append("\r\n");
        phoneInfo.append("\tBuild.HARDWARE: ").append("\t").append(Build.HARDWARE).append("\r\n");
        phoneInfo.append("\tBuild.CPU_ABI: ").append("\t").append(Build.CPU_ABI).append("\r\n");
        phoneInfo.append("\tBuild.FINGERPRINT: ").append("\t").append(Build.FINGERPRINT);

        return phoneInfo.toString();
    }
}
