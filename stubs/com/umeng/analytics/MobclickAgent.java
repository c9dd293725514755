// Stand-in for the Umeng analytics service. Here it records and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onError(Context context) {}
	public static void onPause(Context context) {}
	public static void onResume(Context context) {}
}
