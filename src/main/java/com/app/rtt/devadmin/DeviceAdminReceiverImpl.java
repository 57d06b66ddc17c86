package com.app.rtt.devadmin;

import android.app.admin.DeviceAdminReceiver;

/** Device-admin receiver (policies in res/xml/device_admin.xml). */
public class DeviceAdminReceiverImpl extends DeviceAdminReceiver {
}
