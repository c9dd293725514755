// Stand-in for the Umipay billing service: the app's billing settings. Kept, never sent anywhere.
package net.umipay.android;

public class GameParamInfo {
	private String appId;
	private String appSecret;
	private boolean sdkCallBack;

	public void setAppId(String appId) { this.appId = appId; }
	public void setAppSecret(String appSecret) { this.appSecret = appSecret; }
	public void setSDKCallBack(boolean sdkCallBack) { this.sdkCallBack = sdkCallBack; }

	// No billing partner is registered here.
	public String getCpId() { return ""; }
}
