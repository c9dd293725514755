// Stand-in for the Umeng social-share service. Here it signs no one in and posts nothing:
// sign-in completes with an empty Bundle (no "uid") and every share completes with NOT_SHARED.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	// Status code given to share listeners: nothing was posted.
	public static final int NOT_SHARED = 40000;

	private final Config config = new Config();

	public void setShareContent(String content) {}

	public void setShareMedia(UMImage image) {}

	public Config getConfig() {
		return config;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		listener.onComplete(new Bundle(), platform);
	}

	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, NOT_SHARED, new SocializeEntity());
	}

	// Platform settings; they are accepted and ignored.
	public static class Config {
		private final WXHandler handler = new WXHandler();

		public WXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
			return handler;
		}

		public WXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			return handler;
		}
	}

	public static class WXHandler {
		public void setWXTitle(String title) {}
		public void setCircleTitle(String title) {}
	}
}
