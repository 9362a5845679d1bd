/*
 * Lists the package name of every package the device's package manager reports as installed, in
 * the order it returns them; the class holds only this static helper and cannot be instantiated.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages installed on the device.
 */
public final class InstalledAppsUtil {
    private InstalledAppsUtil() {
    }

    public static List<String> getInstalledPackages(Context context) {
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }
}
