package com.evdelia.applockmanager;

import android.app.admin.DeviceAdminReceiver;

/**
 * Declares no fields or methods; as the app's device admin (force-lock) it lets AccessService lock
 * the screen.
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {}
