/*
 * Judges whether the device appears rooted by running several independent heuristics, and reports
 * true as soon as any one of them fires. isRooted chains them with short-circuit ||, so a later
 * check runs only if every earlier one found nothing. An exception raised while probing a single
 * path, package or permission is logged and treated as "not found". The package and permission
 * checks need a Context from ContextProvider and return false when it is null.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.logging.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class RootDetector {

    /**
     * Any single existing entry counts as root. Entries ending in "/" are directories, which
     * File.exists also matches.
     */
    private static final String[] rootFiles = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su",
        "/su/bin",
        "/system/xbin/daemonsu",
        "/system/etc/init.d/99SuperSUDaemon",
        "/dev/com.koushikdutta.superuser.daemon/",
        "/system/etc/.has_su_daemon",
        "/system/etc/.installed_su_daemon",
        "/dev/.mount_rw/"
    };

    /**
     * A package counts as present when getPackageInfo succeeds for it.
     */
    private static final String[] rootPackages = {
        "com.devadvance.rootcloak",
        "com.devadvance.rootcloakplus",
        "com.koushikdutta.superuser",
        "com.thirdparty.superuser",
        "eu.chainfire.supersu",
        "com.noshufou.android.su",
        "com.yellowes.su",
        "com.topjohnwu.magisk",
        "com.kingroot.kinguser",
        "com.kingo.root",
        "com.alephzain.framaroot"
    };

    private static final String[] dangerousPermissions = {
        "android.permission.WRITE_SECURE_SETTINGS"
    };

    /**
     * Turned into the first element of the command in checkSuBinary by StringDecoder.decode.
     */
    private static final byte[] encodedProbe = {
        0x0f, 0x6a, 0x71, 0x65, 0x65, 0x55, 0x4d, 0x36,
        0x70, 0x74, 0x78, 0x5e, 0x0f, 0x6e, 0x60, 0x7f,
        0x72, 0x58
    };

    /**
     * Returns on the first property that matches, and skips properties that read as null. For
     * example, ro.secure "1" moves on to the next property, while "0" returns true.
     */
    private static boolean checkBuildProperties() {
        try {
            String[] props = {"ro.debuggable", "ro.secure", "ro.build.type"};
            for (String prop : props) {
                String value = SystemPropertyReader.get(prop);
                if (value == null) continue;

                if (prop.equals("ro.debuggable") && "1".equals(value)) {
                    Logger2.debug("RootUtils", "Device is debuggable");
                    return true;
                }
                if (prop.equals("ro.secure") && "0".equals(value)) {
                    Logger2.debug("RootUtils", "Device is not secure");
                    return true;
                }
                if (prop.equals("ro.build.type") && "userdebug".equals(value)) {
                    Logger2.debug("RootUtils", "Build type is userdebug");
                    return true;
                }
            }
        } catch (Exception e) {
            androidx.appcompat.widget.c_2.r(e, new StringBuilder("Error checking build properties: "), "RootUtils");
        }
        return false;
    }

    /**
     * Asks whether this app's own package holds any of the listed permissions. A grant counts as a
     * root signal.
     */
    private static boolean checkDangerousPermissions() {
        Context ctx = ContextProvider.getContext();
        if (ctx == null) {
            Logger2.warn("RootUtils", "Context is null, cannot check dangerous permissions");
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        for (String perm : dangerousPermissions) {
            try {
                if (pm.checkPermission(perm, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    Logger2.debug("RootUtils", "Dangerous permission granted: " + perm);
                    return true;
                }
            } catch (Exception e) {
                androidx.appcompat.widget.c_2.r(e,
                        new StringBuilder("Error checking permission ").append(perm).append(": "), "RootUtils");
            }
        }
        return false;
    }

    /**
     * File.canWrite reflects this process's own access, so a path counts only if the app itself
     * can write there.
     */
    private static boolean checkWritablePaths() {
        String[] checkPaths = {
            "/system", "/system/bin", "/system/sbin", "/system/xbin",
            "/vendor/bin", "/sbin", "/cache", "/data", "/dev"
        };
        for (String path : checkPaths) {
            try {
                File file = new File(path);
                if (file.exists() && file.canWrite()) {
                    Logger2.debug("RootUtils", "Writable system path found: " + path);
                    return true;
                }
            } catch (Exception e) {
                androidx.appcompat.widget.c_2.r(e,
                        new StringBuilder("Error checking path ").append(path).append(": "), "RootUtils");
            }
        }
        return false;
    }

    private static boolean checkRootFiles() {
        for (String path : rootFiles) {
            try {
                if (new File(path).exists()) {
                    Logger2.debug("RootUtils", "Root file found: " + path);
                    return true;
                }
            } catch (SecurityException se) {
                Logger2.warn("RootUtils", "Security exception checking root file " + path + ": " + se.getMessage());
            } catch (Exception e) {
                androidx.appcompat.widget.c_2.r(e,
                        new StringBuilder("Error checking root file ").append(path).append(": "), "RootUtils");
            }
        }
        return false;
    }

    private static boolean checkRootPackages() {
        Context ctx = ContextProvider.getContext();
        if (ctx == null) {
            Logger2.warn("RootUtils", "Context null, cannot check root packages");
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : rootPackages) {
            try {
                // An absent package throws NameNotFoundException, so reaching the next line means
                // it is installed.
                pm.getPackageInfo(pkg, 0);
                Logger2.debug("RootUtils", "Root package found: " + pkg);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
                androidx.appcompat.widget.c_2.r(e,
                        new StringBuilder("Error checking package ").append(pkg).append(": "), "RootUtils");
            }
        }
        return false;
    }

    private static boolean checkSuBinary() {
        // The decoded probe is run with "su" as its argument. Any non-empty first line of output
        // counts as finding the binary.
        String[] cmd = {StringDecoder.decode(encodedProbe), "su"};
        Process process = null;
        try {
            process = ProcessRunner.exec(cmd);
            if (process != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                    // Only the first line is read and the process is not waited on; the finally
                    // block ends it either way.
                    String line = reader.readLine();
                    if (!TextUtils.isEmpty(line)) {
                        Logger2.debug("RootUtils", "SU binary found at: " + line);
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            Logger2.debug("RootUtils", "SU binary not found: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Logger2.warn("RootUtils", "Error checking SU binary: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit path, including the early return true, so no child process is
            // left behind.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    androidx.appcompat.widget.c_2.r(e, new StringBuilder("Error destroying process: "), "RootUtils");
                }
            }
        }
    }

    private static boolean hasTestKeys() {
        String tags = Build.TAGS;
        // Null tags count as no test keys.
        return tags != null && tags.contains("test-keys");
    }

    /**
     * Cheap checks run first: a build signed with test keys returns before any file or package
     * lookup or any process is spawned.
     */
    public static boolean isRooted() {
        return hasTestKeys() ||
               checkRootFiles() ||
               checkSuBinary() ||
               checkRootPackages() ||
               checkDangerousPermissions() ||
               checkBuildProperties() ||
               checkWritablePaths();
    }
}
