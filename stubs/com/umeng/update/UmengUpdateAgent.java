// Stand-in for the Umeng update service. Here it checks nothing and downloads nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {}
}
