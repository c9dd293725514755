package com.torbevia.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * An id for this device that stays the same across runs: the first one made is kept in the
 * preferences.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	private String deviceid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		deviceid = prefs.getString(PREFS_DEVICE_ID, null);
		if (deviceid == null) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceid = (androidId != null && !androidId.equals("")) ? androidId : UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, deviceid).commit();
		}
	}

	public String getDeviceid() {
		return deviceid;
	}
}
