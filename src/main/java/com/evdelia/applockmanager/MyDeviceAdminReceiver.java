package com.evdelia.applockmanager;

/**
 * Declares no fields or methods.
 */
public class MyDeviceAdminReceiver {}
