/*
 * Groups two custom permission name strings, each prefixed with the app package, as constants
 * under a nested permission class.
 */
package com.evdelia.applockmanager;

public final class Manifest {
    public static final class permission {
        public static final String APKPROVIDERPERMISSION = "com.evdelia.applockmanager.APKPROVIDERPERMISSION";
        public static final String C2D_MESSAGE = "com.evdelia.applockmanager.permission.C2D_MESSAGE";
    }
}
