/*
 * Builds a JSON integrity report for the current device. The only public method, buildReportJson,
 * runs four probes: root, hook framework, emulator and debugger. Each probe sits in its own try
 * block, so a probe that throws simply counts as not detected. Weighted points from the probes and
 * the caller's repackaged flag are summed and capped at 100, and coarse OS and memory buckets are
 * attached. The probes test fixed paths, read /proc files, read system properties by reflection
 * and look up packages, sharing only the constant tables.
 */
package com.zenvinor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceIntegrityChecker {
    /**
     * su locations that count only if they exist and this process can execute them; a hit adds 50
     * in isRooted.
     */
    private static final String[] suPaths = {"/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su", "/magisk/.core/bin/su"};
    /**
     * Standard system su locations: an executable one adds only 30, and hasSuBinaryInPath ignores
     * a `which su` result naming one of them.
     */
    private static final String[] suBinPaths = {"/system/bin/su", "/system/xbin/su"};
    /**
     * Magisk paths that count on existence alone, with no execute check; a hit adds 50.
     */
    private static final String[] magiskPaths = {"/data/adb/magisk", "/data/adb/modules", "/data/adb/post-fs-data.d", "/data/adb/service.d", "/sbin/.magisk", "/debug_ramdisk/.magisk", "/cache/.disable_magisk"};
    private static final String[] kernelSuPaths = {"/data/adb/ksu", "/data/adb/ksud", "/data/adb/ap", "/data/adb/apd"};
    /**
     * A package counts as found when getPackageInfo returns for it; any hit adds 30.
     */
    private static final String[] rootPackages = {"com.topjohnwu.magisk", "io.github.huskydg.magisk", "me.weishu.kernelsu", "com.rifsxd.ksunext", "me.bmax.apatch", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su", "com.thirdparty.superuser", "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root"};
    /**
     * Matched as substrings against lowercased /proc/self/maps lines, so entries must stay
     * lowercase to ever match.
     */
    private static final String[] fridaNames = {"frida", "gum-js", "libgadget", "re.frida"};
    private static final String[] hookLibraryNames = {"libriru", "zygisk", "lsposed", "edxposed", "libdobby", "dobby", "whale", "sandhook", "yahfa"};
    /**
     * The presence of any one of these paths marks the device as an emulator.
     */
    private static final String[] emulatorFiles = {"/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe", "/dev/socket/genyd", "/dev/socket/baseband_genyd", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace", "/system/bin/qemu-props", "/data/.bluestacks.prop", "/mnt/windows/BstSharedFolder", "/fstab.nox", "/init.nox.rc", "/ueventd.nox.rc", "/fstab.andy", "/ueventd.andy.rc", "/fstab.ttVM_x86.rc", "/ueventd.ttVM_x86.rc", "/system/bin/ldinit", "/system/bin/ldmountsf"};

    /**
     * Both properties must match; getSystemProperty yields an empty string on failure, so an
     * unreadable property gives false. Its 10 points can never reach the rooted threshold on their
     * own.
     */
    private static boolean isAdbRooted() {
        try {
            if ("1".equals(getSystemProperty("service.adb.root")) && "0".equals(getSystemProperty("ro.secure"))) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns at the first path that exists and is executable; a path whose check throws is
     * skipped instead of ending the scan.
     */
    private static boolean anyPathExecutable(String[] paths) {
        for (String path : paths) {
            try {
                File file = new File(path);
                if (file.exists() && file.canExecute()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static boolean anyPathExists(String[] paths) {
        for (String path : paths) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Three checks run in order and the first positive returns true: an attached or awaited
     * debugger, a debuggable application flag, then a nonzero TracerPid. The flag check makes a
     * debuggable build count as debugged even with no debugger attached.
     */
    private static boolean isDebugged(Context context, boolean debuggerCheckDisabled) {
        if (debuggerCheckDisabled) {
            return false;
        }
        try {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            Integer tracerPid = getTracerPid();
            // A null TracerPid, meaning unreadable, is treated as not traced.
            if (tracerPid != null && tracerPid != 0) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * The file table is checked first, then the ro.kernel.qemu property, which must equal "1"
     * exactly.
     */
    private static boolean hasEmulatorTraces() {
        for (String path : emulatorFiles) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            if ("1".equals(getSystemProperty("ro.kernel.qemu"))) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Weights are root 25, hook 40, emulator 12, debugger 12 and repackaged 40, so the raw maximum
     * is 129. Root + hook + repackaged gives 105, which is reported as 100. Flags keep the fixed
     * order root, hook, emulator, debugger, repackaged.
     */
    public static String buildReportJson(Context context, boolean repackaged, boolean debuggerCheckDisabled) {
        JSONArray flags = new JSONArray();
        boolean rooted = false;
        int score = 0;
        boolean hooked = false;
        boolean emulator = false;
        boolean debugger = false;
        try {
            rooted = isRooted(context);
            if (rooted) {
                score += 25;
                flags.put("root");
            }
        } catch (Throwable ignored) {
        }
        try {
            hooked = hasHookFramework();
            if (hooked) {
                score += 40;
                flags.put("hook");
            }
        } catch (Throwable ignored) {
        }
        try {
            emulator = hasEmulatorTraces();
            if (emulator) {
                score += 12;
                flags.put("emulator");
            }
        } catch (Throwable ignored) {
        }
        try {
            debugger = isDebugged(context, debuggerCheckDisabled);
            if (debugger) {
                score += 12;
                flags.put("debugger");
            }
        } catch (Throwable ignored) {
        }
        if (repackaged) {
            score += 40;
            flags.put("repackaged");
        }
        try {
            JSONObject report = new JSONObject();
            // modelBucket is derived from total memory, not from the device model, and the
            // emulator result forces it to "emulator".
            return report.put("v", 1).put("root", rooted).put("hook", hooked).put("emulator", emulator).put("debugger", debugger).put("repackaged", repackaged).put("score", Math.min(score, 100)).put("flags", flags).put("osBucket", getOsBucket()).put("modelBucket", getMemoryBucket(context, emulator)).toString();
        } catch (Throwable ignored) {
            // Callers receive an empty string, not JSON, when building or serializing the report
            // fails.
            return "";
        }
    }

    /**
     * Checks run in this order: mapped libraries, the Xposed bridge class, thread names, then open
     * descriptor targets. The first positive returns true, and a failing step falls through to the
     * next.
     */
    private static boolean hasHookFramework() {
        // Libraries mapped into this process
        try {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    String lowerLine = line.toLowerCase(Locale.ROOT);
                    for (String name : fridaNames) {
                        if (lowerLine.contains(name)) {
                            return true;
                        }
                    }
                    for (String name : hookLibraryNames) {
                        if (lowerLine.contains(name)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Loading with initialize=false only tests whether the class is present, without
            // running its static initializer; reaching the next line means it was found.
            Class.forName("de.robv.android.xposed.XposedBridge", false, DeviceIntegrityChecker.class.getClassLoader());
            return true;
        } catch (Throwable xposedMissing) {
            // Thread names of this process
            try {
                File[] threads = new File("/proc/self/task").listFiles();
                if (threads != null) {
                    for (File thread : threads) {
                        // A thread whose name cannot be read is skipped.
                        try (BufferedReader reader = new BufferedReader(new FileReader(new File(thread, "comm")))) {
                            String line = reader.readLine();
                            if (line != null) {
                                String threadName = line.trim().toLowerCase(Locale.ROOT);
                                // The whole trimmed, lowercased thread name must equal one of
                                // these names; a substring is not enough.
                                if (threadName.equals("gum-js-loop") || threadName.equals("pool-frida")) {
                                    return true;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Targets of this process's open file descriptors
            try {
                File[] descriptors = new File("/proc/self/fd").listFiles();
                if (descriptors != null) {
                    for (File descriptor : descriptors) {
                        try {
                            // Each fd entry is a symlink; an entry that cannot be read, for
                            // example because the descriptor closed during the scan, is skipped.
                            String target = Os.readlink(descriptor.getAbsolutePath());
                            if (target != null) {
                                String lowerTarget = target.toLowerCase(Locale.ROOT);
                                if (lowerTarget.contains("linjector") || lowerTarget.contains("re.frida") || lowerTarget.contains("frida")) {
                                    return true;
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    return false;
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Scans /proc/net/unix for a line containing "@" together with "magisk" in all-lowercase or
     * all-uppercase; mixed case does not match. The reader is closed after the loop, whether the
     * loop ended normally or by exception.
     */
    private static boolean hasMagiskSocket() {
        BufferedReader reader = null;
        boolean found = false;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/unix"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.contains("@") && (line.contains("magisk") || line.contains("MAGISK"))) {
                    found = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
        }
        return found;
    }

    /**
     * An emulator short-circuits to "emulator"; any failure, including a null context, gives
     * "unknown".
     */
    private static String getMemoryBucket(Context context, boolean isEmulator) {
        if (isEmulator) {
            return "emulator";
        }
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Total memory in whole GiB
            long totalGib = memoryInfo.totalMem / 1073741824;
            // Integer division by 2^30 floors the size: 5.9 GiB becomes 5 and maps to "mid", while
            // 2.9 GiB becomes 2 and maps to "budget".
            return totalGib >= 6 ? "flagship" : totalGib >= 3 ? "mid" : "budget";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * API 35 and above gives "android-15", 34 gives "android-14", 33 gives "android-13", 31 or 32
     * give "android-12", and 30 or below gives "android-11-".
     */
    private static String getOsBucket() {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                return "android-15";
            }
            if (sdk == Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return "android-14";
            }
            if (sdk == Build.VERSION_CODES.TIRAMISU) {
                return "android-13";
            }
            return (sdk == Build.VERSION_CODES.S_V2 || sdk == Build.VERSION_CODES.S) ? "android-12"
                    : sdk <= Build.VERSION_CODES.R ? "android-11-" : "other";
        } catch (Throwable ignored) {
            return "other";
        }
    }

    /**
     * Calls the static SystemProperties.get(String) by reflection, hence the null receiver. A
     * non-String result or any failure yields an empty string, so comparisons against "1" or "0"
     * then fail.
     */
    private static String getSystemProperty(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value instanceof String ? (String) value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Weighted root indicators; a total of 50 or more counts as rooted
    private static boolean isRooted(Context context) {
        // Every probe runs on each call, because the terms are added rather than short-circuited.
        // A single 50-point hit is enough. A root package (30) plus writable /system (10) totals
        // 40, which is not rooted. A KernelSU path (30) plus a root package (30) totals 60, which
        // is rooted.
        int score = (hasSuBinaryInPath() ? 50 : 0) + (anyPathExecutable(suPaths) ? 50 : 0) + (anyPathExecutable(suBinPaths) ? 30 : 0) + (anyPathExists(magiskPaths) ? 50 : 0) + (hasMagiskSocket() ? 50 : 0) + (anyPathExists(kernelSuPaths) ? 30 : 0) + (hasRootPackage(context) ? 30 : 0) + (isSystemMountedWritable() ? 10 : 0);
        if (isAdbRooted()) {
            score += 10;
        }
        return score >= 50;
    }

    /**
     * getPackageInfo throws for a package that is not installed, so only a normal return counts as
     * a hit.
     */
    private static boolean hasRootPackage(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            for (String packageName : rootPackages) {
                try {
                    packageManager.getPackageInfo(packageName, 0);
                    return true;
                } catch (Throwable ignored) {
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Counts only an su found on PATH outside the standard system locations
    private static boolean hasSuBinaryInPath() {
        Process process = null;
        try {
            // Only the first line of output is read, and that line is taken as the resolved path.
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                line = reader.readLine();
            }
            if (line == null) {
                return false;
            }
            String suPath = line.trim();
            // Rejects output that is not an absolute path, or whose text does not contain "su".
            if (!suPath.startsWith("/") || !suPath.contains("su")) {
                return false;
            }
            for (String path : suBinPaths) {
                if (path.equals(suPath)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            // The child process is destroyed in every exit path, including early returns and
            // exceptions.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Each /proc/mounts line holds the device, mount point, filesystem type and options. For
     * example, "/dev/block/dm-0 /system ext4 rw,seclabel 0 0" matches, while an overlay or tmpfs
     * mount on /system does not.
     */
    private static boolean isSystemMountedWritable() {
        BufferedReader reader = null;
        boolean found = false;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] fields = line.split(" ");
                if (fields.length >= 4 && ("/system".equals(fields[1]) || "/vendor".equals(fields[1]))) {
                    // "rw" is tested as a substring anywhere in the options field.
                    if (fields[3].contains("rw") && !fields[2].contains("overlay") && !fields[2].contains("tmpfs")) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
        }
        return found;
    }

    // 0 when no TracerPid line exists, null when it cannot be read or parsed
    private static Integer getTracerPid() {
        BufferedReader reader = null;
        Integer result;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            // The default of 0 is set only after the file opens, so a failure to open leaves the
            // result null.
            result = 0;
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.startsWith("TracerPid:")) {
                    // 10 is the length of "TracerPid:"; the text after it is trimmed and then
                    // parsed.
                    String value = line.substring(10).trim();
                    try {
                        result = Integer.parseInt(value);
                    } catch (NumberFormatException ignored) {
                        result = null;
                    }
                    break;
                }
            }
        } catch (Throwable ignored) {
            result = null;
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ignored) {
            }
        }
        return result;
    }
}
