// Stand-in for the Umeng social-share service: the share targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QZONE, TENCENT, SINA, WEIXIN, WEIXIN_CIRCLE, RENREN
}
