/*
 * Writes verbose-level Android log lines under one fixed tag, and skips null messages.
 */
package com.torbevia.tinydungeon2.all;

import android.util.Log;

public class LogUtil {

	/**
	 * 输出调试日志,以"MoeDEMO"标识;内容为null时不输出.
	 * @param content 要输出的日志内容
	 */
    public static final void log(String content){
    	if(null!=content)
    	Log.v("MoeDEMO", content);
    }
}
