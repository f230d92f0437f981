/*
 * Holds one installed app's name, icon, type, lock status and package data; items sort by app
 * name.
 */
package com.evdelia.applockmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

public class AppItem implements Comparable<AppItem>{
    String packageName;
    String appName;
    Drawable icon;
    public int versionCode;
    String iconResourceName;
    String filePath;
    String appType;
    String versionName;
    String lockStatus;

    ApplicationInfo applicationInfo;
    PackageInfo packageInfo;

    @Override
    public int compareTo(AppItem another) {
        // Uses String.compareTo, so the order is case-sensitive and appName must be non-null.
        return this.appName.compareTo(another.appName);
    }
}
