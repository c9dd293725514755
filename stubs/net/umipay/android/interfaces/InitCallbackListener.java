// Stand-in for the Umipay billing service: told when the SDK has started.
package net.umipay.android.interfaces;

public interface InitCallbackListener {
	void onInitCallback(int code, String msg);
}
